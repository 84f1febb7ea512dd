/*
 * Exposes the values of a reference property on another resource as a read-only virtual
 * collection, routed at the url template (the collection) and at the template followed by an id
 * (one instance). Both handlers read the single referencer LDAP entry through the routing
 * context's sub-resource, then let the mapper filter, sort and page the referenced values found in
 * it. When the mapper is in name-and-JSON mode, a query filter is split into parts pushed into the
 * LDAP search on the referenced resource and parts evaluated locally on each JSON map. Sort keys
 * are prefixed with the url template path to be collected on the referencer's type, then stripped
 * again for local sorting.
 */
package org.braledex.opendj.rest2ldap;

import static org.braledex.http.routing.RoutingMode.EQUALS;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.resource.RouteMatchers.requestUriMatcher;
import static org.braledex.opendj.ldap.Filter.alwaysFalse;
import static org.braledex.opendj.ldap.Filter.present;
import static org.braledex.opendj.rest2ldap.JsonFilteredResources.FIELD_CONTENT_ID_PTR;
import static org.braledex.opendj.rest2ldap.JsonFilteredResources.FIELD_CONTENT_TARGET_PTR;
import static org.braledex.opendj.rest2ldap.QueryFilterAnalysisVisitor.visit;
import static org.braledex.opendj.rest2ldap.QueryOperators.noFiltering;
import static org.braledex.opendj.rest2ldap.QueryOperators.queryOperators;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_UNSUPPORTED_REQUEST_AGAINST_COLLECTION;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_VIRTUAL_SUBRESOURCE_REFERENCER_ONLY_ONE_EXPECTED;
import static org.braledex.opendj.rest2ldap.Tracing.traceResourceReference;
import static org.braledex.opendj.rest2ldap.Tracing.traceSingleJsonRefResource;
import static org.braledex.opendj.rest2ldap.Utils.idFrom;
import static org.braledex.opendj.rest2ldap.Utils.resourceNotFoundException;
import static org.braledex.util.query.JsonValueFilterVisitor.jsonValueFilterVisitor;
import static org.braledex.util.query.QueryFilter.alwaysTrue;
import static org.braledex.util.query.QueryFilter.equalTo;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.braledex.api.models.ApiDescription;
import org.braledex.http.ApiProducer;
import org.braledex.json.JsonPointer;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Response;
import org.braledex.json.resource.Router;
import org.braledex.json.resource.SortKey;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.services.context.Context;
import org.braledex.util.query.QueryFilter;

/**
 * A virtual sub-resource whose values are derived from a reference on another resource.
 */
final class ReferenceSubResource extends SubResource {

    /**
     * Decides whether name-and-JSON mode applies, converts an id equality into an LDAP filter on
     * the referencer, and performs the filtered read of referenced values from a referencer entry.
     */
    private final SpecResourceReferencePropertyMapper mapper;
    private final Resource referencedResource;
    /**
     * The url template as a JSON pointer; used both as the only attribute path requested from the
     * referencer entry and as the prefix added to sort keys.
     */
    private final JsonPointer urlTemplatePath;

    /**
     * Creates a virtual sub-resource whose values are derived from a reference on another resource
     * using the {@code mapper} property mapper.
     *
     * @param referencedResource
     *            The resource on which the reference resides (referenced from its perspective).
     * @param mapper
     *            The property mapper that handles the reference.
     * @param urlTemplate
     *            The url template that reads values back from {@code referencedResource} in JSON.
     */
    ReferenceSubResource(final Resource referencedResource, final SpecResourceReferencePropertyMapper mapper,
                         final String urlTemplate) {
        super(referencedResource.getResourceId());
        this.mapper = mapper;
        this.referencedResource = referencedResource;
        setUrlTemplate(urlTemplate);
        // Must come after setUrlTemplate, since the pointer is built from the template that call
        // just stored.
        this.urlTemplatePath = JsonPointer.ptr(getUrlTemplate());
    }

    @Override
    public String toString() {
        return "Reference:" + getUrlTemplate();
    }

    @Override
    Router addRoutesTo(final Router router) {
        final String urlTemplate = getUrlTemplate();
        // The exact template is the collection and template/{id} an instance; both are wrapped
        // read-only.
        router.addRoute(requestUriMatcher(EQUALS, urlTemplate), readOnly(new CollectionHandler()));
        router.addRoute(requestUriMatcher(EQUALS, urlTemplate + "/{id}"), readOnly(new InstanceHandler()));
        return router;
    }

    @Override
    boolean isCollection() {
        return true;
    }

    private final class CollectionHandler extends AbstractRequestHandler {
        @Override
        protected Throwable handleRequest(Context context, Request request) {
            // Any request this handler does not override, such as a read or patch on the
            // collection itself, is rejected as a bad request.
            return new BadRequestException(ERR_UNSUPPORTED_REQUEST_AGAINST_COLLECTION.get().toString());
        }

        @Override
        public Single<ResourceResponse> handleCreate(final Context context, final CreateRequest request) {
            // Create gets NotSupportedException rather than the generic bad-request answer.
            return Single.error(new NotSupportedException());
        }

        @Override
        public Flowable<Response> handleQuery(final Context context, final QueryRequest request) {
            // Deferring means tracing, operator building and sort key collection run per
            // subscription, and a BadRequestException thrown by collectSortKeys reaches the
            // subscriber as an error signal.
            return Flowable.defer(() -> {
                traceResourceReference(context, getUrlTemplate(), request, dnFrom(context));
                // In name-and-JSON mode the query filter is split between LDAP and local JSON
                // evaluation; otherwise the whole filter becomes one LDAP filter on the referenced
                // resource.
                final boolean queryJson = mapper.isNameAndJson();
                final QueryResponseBuilder queryResponseBuilder = new QueryResponseBuilder(request);
                // No JSON filtering is set at this level; the name-and-JSON path adds its own per
                // sub-filter, and sort keys are collected for local sorting, not server-side.
                final QueryOperators queryOperators = queryOperators(
                        request,
                        noFiltering(),
                        rest2Ldap.getOptions().get(Rest2Ldap.LOCAL_SORT_MAX_ENTRIES),
                        collectSortKeys(
                                context,
                                request.getSortKeys(),
                                queryJson,
                                urlTemplatePath,
                                resource,
                                false),
                        false,
                        queryResponseBuilder,
                        false);
                final Flowable<Map<String, Object>> referencedResources = queryJson
                        ? readReferencedResourcesForNameAndJson(context, request, queryOperators)
                        : readReferencedResources(
                                context,
                                request.getFields(),
                                referencedResource.toLdapFilter(context, request.getQueryFilter()),
                                queryOperators,
                                null,
                                false);
                // Each map becomes a resource response; fromSupplier delays toQueryResponse until
                // every resource has been emitted, so the builder has seen them before the closing
                // QueryResponse is produced.
                return referencedResources.map(Utils::resourceResponse)
                        .cast(Response.class)
                        .compose(resp -> traceSingleJsonRefResource(context, getUrlTemplate(), request, resp))
                        .concatWith(Flowable.fromSupplier(queryResponseBuilder::toQueryResponse));
            });
        }

        private Flowable<Map<String, Object>> readReferencedResourcesForNameAndJson(
                final Context context,
                final QueryRequest request,
                final QueryOperators queryOperators) {
            // For filter parts about the target: the part becomes the LDAP filter on the
            // referenced resource, the mapper is asked to read the target, and nothing is filtered
            // locally.
            final Function<QueryFilter<JsonPointer>, Flowable<Map<String, Object>>> readTarget =
                    queryFilter ->
                            readReferencedResources(
                                    context,
                                    request.getFields(),
                                    referencedResource.toLdapFilter(context, queryFilter),
                                    queryOperators.withFilterJson(noFiltering()),
                                    null,
                                    true);
            // For other filter parts: the LDAP filter matches everything and the part is instead
            // checked against each resulting JSON map by filterJson, without reading the target.
            final Function<QueryFilter<JsonPointer>, Flowable<Map<String, Object>>> readNonTarget =
                    queryFilter ->
                            readReferencedResources(
                                    context,
                                    request.getFields(),
                                    referencedResource.toLdapFilter(context, alwaysTrue()),
                                    queryOperators.withFilterJson(filterJson(queryFilter)),
                                    null,
                                    false);
            // The filter is optimized before being split, so the visitor sees the simplified tree.
            final QueryFilter<JsonPointer> optimizedFilter = request.getQueryFilter().accept(
                    new QueryFilterOptimizerVisitor(), null);
            // The visitor picks readTarget or readNonTarget per sub-filter, taking into account
            // which extended match operators the referenced resource supports.
            return visit(new ReadSeparatelyTargetAndNonTargetVisitor(readTarget, readNonTarget,
                    referencedResource.supportedExtendedMatchFilterOperators()), optimizedFilter);
        }

        @Override
        public ApiDescription api(ApiProducer<ApiDescription> producer) {
            return resource.collectionApi(isReadOnly);
        }
    }

    /**
     * Wraps each map in a JsonValue and evaluates the filter on it with the JSON value visitor, so
     * a map is kept only when the filter holds for it.
     */
    static Predicate<Map<String, Object>> filterJson(QueryFilter<JsonPointer> queryFilter) {
        return json -> queryFilter.accept(jsonValueFilterVisitor(), json(json));
    }

    private final class InstanceHandler extends AbstractRequestHandler {

        @Override
        public Single<ResourceResponse> handleRead(final Context context, final ReadRequest request) {
            final String referenceeId = idFrom(context);

            // In name-and-JSON mode the id is matched only through the matched-values filter on
            // the referencer, so the referenced search is unconstrained; otherwise an equality on
            // the content id also narrows the referenced search.
            final QueryFilter<JsonPointer> queryFilter = mapper.isNameAndJson()
                    ? alwaysTrue()
                    : equalTo(FIELD_CONTENT_ID_PTR, referenceeId);
            // The id equality is turned into a filter on the referencer; when that yields
            // alwaysFalse the chain becomes empty and ends as resource-not-found.
            return mapper.toLdapFilter(context, referencedResource, JsonPointer.rootPtr(), FIELD_CONTENT_ID_PTR,
                            new ComparisonQueryFilter(FilterType.EQUAL_TO, referenceeId))
                    .flatMap(this::emptyIfReferenceCouldNotBeRead)
                    .flatMap(readReferenceMatchValuesFilter ->
                            readReferencedResources(context, request.getFields(),
                                                    referencedResource.toLdapFilter(context, queryFilter),
                                                    QueryOperators.NO_QUERY_OPERATORS,
                                                    readReferenceMatchValuesFilter,
                                                    false)
                                    .map(Utils::resourceResponse)
                                    .reduce((r1, r2) -> {
                                        // Reduce calls this only when a second response arrives,
                                        // so two or more matches fail, one match is the result,
                                        // and none leaves the chain empty.
                                        throw new InternalServerErrorException(
                                                ERR_VIRTUAL_SUBRESOURCE_REFERENCER_ONLY_ONE_EXPECTED.get().toString());
                                    }))
                    .switchIfEmpty(Single.error(() -> resourceNotFoundException(referenceeId)));
        }

        private Maybe<Filter> emptyIfReferenceCouldNotBeRead(Filter matchReadReferenceFilter) {
            // Compares by reference against the filter returned by alwaysFalse(), not by
            // structural equality.
            return matchReadReferenceFilter == alwaysFalse()
                    ? Maybe.empty()
                    : Maybe.just(matchReadReferenceFilter);
        }
    }

    /**
     * Reads the referenced resources.
     *
     * @param context
     *            The context of this resource operation.
     * @param requestedFields
     *            The JSON pointers of the request fields.
     * @param ldapFilter
     *            The LDAP filter to apply on the LDAP search operation
     *            in order to get resources referenced by {@code this} reference.
     * @param queryOperators
     *            The {@link QueryOperators} to apply result post-processing related to query operations.
     * @param optionalReadReferenceMatchValuesFilter
     *            An optional LDAP filter used as matched values filter when reading the referencer.
     * @param needToReadTarget
     *            Indicates whether the target needs to be read.
     * @return The referenced resources.
     */
    private Flowable<Map<String, Object>> readReferencedResources(final Context context,
                                                 final Collection<JsonPointer> requestedFields,
                                                 final Single<Filter> ldapFilter,
                                                 final QueryOperators queryOperators,
                                                 final Filter optionalReadReferenceMatchValuesFilter,
                                                 final boolean needToReadTarget) {
        // The parent context must carry a RoutingContext: its sub-resource performs the referencer
        // search and its type supplies the etag attribute.
        final RoutingContext routingContext = context.getParent().asContext(RoutingContext.class);
        AttributeDescription etagAttribute = routingContext.getType().getEtagAttribute();
        // With a match-values filter, a presence filter on the etag attribute is added so etag
        // values are also returned alongside the matched reference values; without one, no
        // matched-values filtering is applied.
        final List<Filter> matchedValuesFilters =
                optionalReadReferenceMatchValuesFilter != null
            ? List.of(optionalReadReferenceMatchValuesFilter, present(etagAttribute.toString()))
            : List.of();
        // Reads exactly one referencer entry, requesting only the attribute behind the url
        // template path.
        final Single<SearchResultEntry> referencerEntry =
                routingContext.getSubResource().searchSingleEntry(context.getParent(),
                                                                  List.of(urlTemplatePath),
                                                                  matchedValuesFilters);
        // The mapper turns the referencer entry into referenced resource maps, always with the id
        // field requested so responses can be built from them.
        return referencerEntry.flatMapPublisher(e -> mapper.filteredRead(
                        context,
                        JsonPointer.rootPtr(),
                        addIdField(requestedFields),
                        ldapFilter,
                        queryOperators,
                        e,
                        needToReadTarget));
    }

    /**
     * Ensures the id field is among the requested fields without touching the input: empty yields
     * ID_FIELDS, [/name] yields a new list [/name, id], and a list already holding the id is
     * returned as is.
     */
    static Collection<JsonPointer> addIdField(final Collection<JsonPointer> fields) {
        if (fields.isEmpty()) {
            return JsonFilteredResources.ID_FIELDS;
        }
        if (fields.contains(FIELD_CONTENT_ID_PTR)) {
            return fields;
        }
        final List<JsonPointer> copy = new ArrayList<>(fields);
        copy.add(FIELD_CONTENT_ID_PTR);
        return copy;
    }

    /**
     * Mutates the given list by appending the id tiebreaker, so the caller's list must be
     * modifiable; for example [-/name] becomes [-/name, +id], giving entries with equal names a
     * stable order.
     */
    static QueryOperators.SortKeys collectSortKeys(
            final Context context,
            final List<SortKey> sortKeys,
            final boolean queryJson,
            final JsonPointer urlTemplatePath,
            final Resource resource,
            final boolean sortServerSide) throws BadRequestException {
        if (sortKeys.isEmpty()) {
            return QueryOperators.SortKeys.NO_SORT_KEYS;
        }

        // Add the id field as a tiebreaker sort key
        if (sortKeys.stream()
                .map(SortKey::getField)
                .noneMatch(FIELD_CONTENT_ID_PTR::equals)) {
            sortKeys.add(SortKey.ascendingOrder(FIELD_CONTENT_ID_PTR));
        }

        // Name-and-JSON mode needs keys rewritten onto the referencer's url template path;
        // otherwise keys are collected directly against the resource.
        return queryJson
                ? rewriteAndCollectSortKeys(context, sortKeys, urlTemplatePath, sortServerSide)
                : QueryOperators.SortKeys.collectSortKeys(context, sortKeys, resource, sortServerSide);
    }

    /**
     * Prepends the urlTemplatePath to each sort key, and gets the sort keys for the referencee
     * and for the {@code .targets} field.
     *
     * @param context
     *            Passed to {@link QueryOperators.SortKeys#collectSortKeys(Context, List, Resource, boolean)}.
     * @param requestSortKeys
     *            the sort keys in the request
     * @param urlTemplatePath
     *            The path of the url template, prepended to each sort key for the search on the referencer
     * @param sortServerSide
     *            Passed to {@link QueryOperators.SortKeys#collectSortKeys(Context, List, Resource, boolean)}.
     * @return the sort keys collected on the referencer, with the local and target sort keys
     */
    private static QueryOperators.SortKeys rewriteAndCollectSortKeys(final Context context, final List<SortKey> requestSortKeys,
                                                                    final JsonPointer urlTemplatePath,
                                                                    final boolean sortServerSide) throws BadRequestException {
        // Guards direct calls; through collectSortKeys the list is never empty here.
        if (requestSortKeys.isEmpty()) {
            return QueryOperators.SortKeys.NO_SORT_KEYS;
        }

        // Get server sort keys on the referencer
        QueryOperators.SortKeys sortKeys = QueryOperators.SortKeys.collectSortKeys(context,
                                       prependPrefix(requestSortKeys, urlTemplatePath),
                                       context.getParent().asContext(RoutingContext.class).getType(),
                                                                                   sortServerSide);
        // Revert the prefixing operation
        List<LocalSortKey> jsonLocalSortKeys = sortKeys.localSortKeys().stream()
                .map(localSortKey -> removePrefix(localSortKey, urlTemplatePath))
                .collect(Collectors.toList());

        // Sort keys pointing to the targets field
        List<JsonPointer> sortKeysOnTargetField = requestSortKeys.stream()
                .map(SortKey::getField)
                .filter(FIELD_CONTENT_TARGET_PTR::isPrefixOf)
                .collect(Collectors.toList());

        // The result carries the referencer sort keys plus the unprefixed local keys and the raw
        // request fields that lie under the targets field.
        return sortKeys.withLocalAndTargetSortKeys(jsonLocalSortKeys, sortKeysOnTargetField);
    }

    private static List<SortKey> prependPrefix(List<SortKey> sortKeys, JsonPointer prefixToPrepend) {
        // Keeps the original order and each key's direction; only the field pointer is rewritten.
        final List<SortKey> rewrittenSortKeys = new ArrayList<>(sortKeys.size());
        for (final SortKey sortKey : sortKeys) {
            final JsonPointer field = prependPrefix(sortKey.getField(), prefixToPrepend);
            rewrittenSortKeys.add(sortKey.isAscendingOrder()
                                    ? SortKey.ascendingOrder(field)
                                    : SortKey.descendingOrder(field));
        }
        return rewrittenSortKeys;
    }

    private static JsonPointer prependPrefix(JsonPointer path, JsonPointer prefixToPrepend) {
        // Idempotent: with prefix /members, /name becomes /members/name while /members/x is
        // returned unchanged.
        return prefixToPrepend.isPrefixOf(path) ? path : prefixToPrepend.concat(path);
    }

    private static LocalSortKey removePrefix(final LocalSortKey localSortKey, final JsonPointer prefixToRemove) {
        // Only the field changes; reverse order and matching rule are carried over.
        return new LocalSortKey(removePrefix(localSortKey.getFieldPointer(), prefixToRemove),
                                localSortKey.isReverseOrder(),
                                localSortKey.getMatchingRule());
    }

    static JsonPointer removePrefix(JsonPointer path, JsonPointer prefixToRemove) {
        // Keeps the trailing tokens after the prefix: /members/name (size 2) with prefix /members
        // (size 1) keeps the last 1 token, giving /name; paths without the prefix are unchanged.
        return prefixToRemove.isPrefixOf(path) ? path.relativePointer(path.size() - prefixToRemove.size()) : path;
    }
}
