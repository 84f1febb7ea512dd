/*
 * Serves a reverse reference as a single read-only resource instead of a collection. A read first
 * finds the parent entry through the RoutingContext of the enclosing resource. The mapper then
 * converts the referenced entry into JSON, and the read fails with not found when there is none.
 */
package org.braledex.opendj.rest2ldap;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import org.braledex.http.routing.RoutingMode;
import org.braledex.json.JsonPointer;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.RouteMatchers;
import org.braledex.json.resource.Router;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.services.context.Context;

/** A reverse reference resolved as a singleton, rather than a collection. */
final class ReverseReferenceSingletonSubResource extends SubResource {

    private final SpecReverseResourceReferencePropertyMapper mapper;
    private final JsonPointer urlTemplatePath;

    ReverseReferenceSingletonSubResource(Resource resource, SpecReverseResourceReferencePropertyMapper mapper, String urlTemplate) {
        super(resource.getResourceId());
        this.resource = resource;
        this.mapper = mapper;
        setUrlTemplate(urlTemplate);
        // The template becomes a JSON pointer, which is the field requested from the parent entry
        // on every read.
        this.urlTemplatePath = JsonPointer.ptr(getUrlTemplate());
    }

    @Override
    public String toString() {
        return "Singleton Reverse Reference:" + getUrlTemplate();
    }

    @Override
    Router addRoutesTo(Router router) {
        // EQUALS matching means only the exact template URI reaches this handler. readOnly limits
        // the handler to reads.
        router.addRoute(RouteMatchers.requestUriMatcher(RoutingMode.EQUALS, getUrlTemplate()), readOnly(new InstanceHandler()));
        return router;
    }

    @Override
    boolean isCollection() {
        return false;
    }

    private final class InstanceHandler extends AbstractRequestHandler {

        @Override
        public Single<ResourceResponse> handleRead(final Context context, final ReadRequest request) {
            // The RoutingContext sits on the parent context, which belongs to the enclosing
            // resource.
            RoutingContext routingContext = context.getParent().asContext(RoutingContext.class);
            // An empty result, meaning the parent has no referenced entry, becomes a not-found
            // error. The id field is always added to the requested fields.
            return routingContext.getSubResource()
                    .searchSingleEntry(context.getParent(), List.of(urlTemplatePath), List.of())
                    .flatMapMaybe((SearchResultEntry referencedEntry) ->
                            mapper.read(context, resource, JsonPointer.rootPtr(), ReferenceSubResource.addIdField(request.getFields()), referencedEntry))
                    .switchIfEmpty(Single.error(() -> Utils.resourceNotFoundException(getUrlTemplate())))
                    .map(Utils::resourceResponse);
        }
    }
}
