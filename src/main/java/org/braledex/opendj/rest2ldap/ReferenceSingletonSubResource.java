/*
 * Serves reads of the single resource that a parent entry references, routed only for a URI
 * exactly equal to the template. On a read, the parent sub-resource looks up its entry, and the
 * reference mapper reads the referenced resource from that entry. A missing entry or reference
 * becomes a not-found error naming the template.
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
import org.braledex.services.context.Context;

/**
 * Exposes the single LDAP entry referenced by the parent resource as a read-only singleton sub-resource, reachable
 * at its URL template.
 */
final class ReferenceSingletonSubResource extends SubResource {

    private final SpecResourceReferencePropertyMapper mapper;
    private final Resource referencedResource;
    private final JsonPointer urlTemplatePath;

    /** Creates a new reference singleton sub-resource. */
    ReferenceSingletonSubResource(final Resource referencedResource,
            final SpecResourceReferencePropertyMapper mapper, final String urlTemplate) {
        super(referencedResource.getResourceId());
        this.mapper = mapper;
        this.referencedResource = referencedResource;
        setUrlTemplate(urlTemplate);
        // The pointer is derived after setUrlTemplate, because it reads the stored template.
        this.urlTemplatePath = JsonPointer.ptr(getUrlTemplate());
    }

    @Override
    public String toString() {
        return "Singleton Reference:" + getUrlTemplate();
    }

    /** The entry request handler. */
    private final class InstanceHandler extends AbstractRequestHandler {

        @Override
        public Single<ResourceResponse> handleRead(final Context context, final ReadRequest request) {
            final RoutingContext routingContext = context.getParent()
                                                         .asContext(RoutingContext.class);
            final SubResource parent = routingContext.getSubResource();
            // The parent's entry is searched with the template path as the only listed pointer.
            // mapper.read then maps that entry to the referenced resource at the root pointer,
            // limited to the requested fields. An empty result is turned into a lazily built
            // not-found error.
            return parent.searchSingleEntry(context.getParent(), List.of(urlTemplatePath), List.of())
                         .flatMapMaybe(referencerEntry -> mapper.read(context,
                                                                      referencedResource,
                                                                      JsonPointer.rootPtr(),
                                                                      request.getFields(),
                                                                      referencerEntry))
                         .switchIfEmpty(
                                 Single.error(
                                         () -> Utils.resourceNotFoundException(getUrlTemplate())))
                         .map(Utils::resourceResponse);
        }
    }

    @Override
    Router addRoutesTo(final Router router) {
        // EQUALS matching means only the exact template URI reaches this handler.
        router.addRoute(RouteMatchers.requestUriMatcher(RoutingMode.EQUALS, getUrlTemplate()),
                readOnly(new InstanceHandler()));
        return router;
    }

    @Override
    boolean isCollection() {
        return false;
    }
}
