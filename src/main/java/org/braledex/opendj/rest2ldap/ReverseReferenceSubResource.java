/*
 * Exposes, as a read-only virtual collection, the resources found through the mapper for the LDAP
 * entry of the parent resource. Routes go at the URL template for collection queries and at
 * template plus "/{id}" for single reads. Both handlers first resolve the parent entry's DN
 * through the routing context, then build an LDAP filter and query operators and stream results
 * from the mapper's filteredRead. Collection queries take a name-only or a name-and-json path
 * depending on the mapper. Instance reads match on the JSON "_id" and expect at most one result.
 */
package org.braledex.opendj.rest2ldap;

import static org.braledex.http.routing.RoutingMode.EQUALS;
import static org.braledex.json.JsonPointer.rootPtr;
import static org.braledex.json.resource.RouteMatchers.requestUriMatcher;
import static org.braledex.opendj.rest2ldap.JsonFilteredResources.FIELD_CONTENT_ID_PTR;
import static org.braledex.opendj.rest2ldap.QueryOperators.NO_QUERY_OPERATORS;
import static org.braledex.opendj.rest2ldap.QueryOperators.noFiltering;
import static org.braledex.opendj.rest2ldap.QueryOperators.queryOperators;
import static org.braledex.opendj.rest2ldap.ReferenceSubResource.addIdField;
import static org.braledex.opendj.rest2ldap.ReferenceSubResource.collectSortKeys;
import static org.braledex.opendj.rest2ldap.ReferenceSubResource.filterJson;
import static org.braledex.opendj.rest2ldap.Rest2Ldap.LOCAL_SORT_MAX_ENTRIES;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_UNSUPPORTED_REQUEST_AGAINST_COLLECTION;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_VIRTUAL_SUBRESOURCE_REFERENCER_ONLY_ONE_EXPECTED;
import static org.braledex.opendj.rest2ldap.SpecReverseResourceReferencePropertyMapper.QueryType.QUERY_FILTER_ON_TARGET_FIELD;
import static org.braledex.opendj.rest2ldap.SpecReverseResourceReferencePropertyMapper.QueryType.QUERY_FILTER_WITH_NAME_AND_JSON_QUERY_MATCHING_RULE;
import static org.braledex.opendj.rest2ldap.SpecReverseResourceReferencePropertyMapper.QueryType.READ;
import static org.braledex.opendj.rest2ldap.Tracing.traceMultipleJsonResult;
import static org.braledex.opendj.rest2ldap.Tracing.traceResourceReference;
import static org.braledex.opendj.rest2ldap.Utils.idFrom;
import static org.braledex.opendj.rest2ldap.Utils.resourceNotFoundException;
import static org.braledex.util.query.QueryFilter.equalTo;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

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
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.rest2ldap.SpecReverseResourceReferencePropertyMapper.QueryType;
import org.braledex.services.context.Context;
import org.braledex.util.query.QueryFilter;

/**
 * A sub resource implementation backed by a {@link SpecReverseResourceReferencePropertyMapper}.
 */
final class ReverseReferenceSubResource extends SubResource {
    /**
     * The referenced resource: it translates JSON query filters to LDAP filters, lists its
     * supported extended match operators and describes the collection API.
     */
    private final Resource resource;
    private final SpecReverseResourceReferencePropertyMapper mapper;
    /**
     * The URL template parsed once as a JSON pointer, so that sort key collection can resolve keys
     * relative to this sub resource.
     */
    private final JsonPointer urlTemplatePath;

    /**
     * Creates a new virtual sub resource collection located at the given URL template, and backed by the provided
     * {@link SpecReverseResourceReferencePropertyMapper}.
     *
     * @param resource
     *         resource that this sub resource is attached to
     * @param mapper
     *         the property mapper used to access this sub resource content from the parent resource
     * @param urlTemplate
     *         the url template for this sub-resource
     */
    ReverseReferenceSubResource(final Resource resource, final SpecReverseResourceReferencePropertyMapper mapper,
                                String urlTemplate) {
        // Identifies this sub resource by the attached resource's id, so the parent and the
        // virtual collection share one resource id.
        super(resource.getResourceId());
        this.resource = resource;
        this.mapper = mapper;
        setUrlTemplate(urlTemplate);
        // setUrlTemplate runs first, so both the string and pointer forms come from the same
        // template value.
        this.urlTemplatePath = JsonPointer.ptr(urlTemplate);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prefixes the template so this kind of sub resource can be told apart from others in
        // logs.
        return "ReverseReference:" + getUrlTemplate();
    }

    /** {@inheritDoc} */
    @Override
    Router addRoutesTo(final Router router) {
        final String urlTemplate = getUrlTemplate();
        // Exact-match route for the collection itself; readOnly wraps the handler so that only
        // read-type operations reach it.
        router.addRoute(requestUriMatcher(EQUALS, urlTemplate), readOnly(new CollectionHandler()));
        // Instance route; the "{id}" segment is later read back from the context by idFrom in
        // InstanceHandler.handleRead.
        router.addRoute(requestUriMatcher(EQUALS, urlTemplate + "/{id}"), readOnly(new InstanceHandler()));
        return router;
    }

    @Override
    boolean isCollection() {
        // Always reports a collection, because results are a variable set of referencing resources
        // rather than one value.
        return true;
    }

    /**
     * Finds the DN of the parent resource's entry by asking the parent context's routed sub
     * resource to search for its single entry with empty lists, keeping only the entry name. A
     * failing search ends the returned Single with that error, which then reaches every query or
     * read built on it.
     */
    private Single<Dn> getReferencedEntryDn(Context context) {
        return context.getParent().asContext(RoutingContext.class).getSubResource()
                      .searchSingleEntry(context.getParent(), List.of(), List.of())
                      .map(Entry::getName);
    }

    /**
     * Waits for the asynchronously built LDAP filter, then streams the mapper's filtered read from
     * the root pointer, relative to the referenced entry's DN. The requested fields go through
     * addIdField first, and queryType tells the mapper whether this is a plain read or one of two
     * query styles.
     */
    private Flowable<Map<String, Object>> readReferencedResources(Context context,
                                                                 Collection<JsonPointer> fields,
                                                                 Single<Filter> ldapFilter,
                                                                 Dn referencedEntryDn,
                                                                 QueryOperators queryOperators,
                                                                 QueryType queryType) {
        return ldapFilter.flatMapPublisher(filter -> mapper.filteredRead(context, rootPtr(),
                                                                         addIdField(fields),
                                                                         filter,
                                                                         referencedEntryDn,
                                                                         queryOperators,
                                                                         queryType));
    }

    /** Handler for collection requests. */
    private final class CollectionHandler extends AbstractRequestHandler {

        @Override
        protected Throwable handleRequest(final Context context, final Request request) {
            // Fallback for operations this handler does not override: each one fails with a bad
            // request, since the collection only supports queries.
            return new BadRequestException(
                    ERR_UNSUPPORTED_REQUEST_AGAINST_COLLECTION.get().toString());
        }

        @Override
        public Single<ResourceResponse> handleCreate(final Context context, final CreateRequest request) {
            // Creating through the virtual collection is rejected outright, even though readOnly
            // already limits the operations that reach this handler.
            return Single.error(new NotSupportedException());
        }

        @Override
        public Flowable<Response> handleQuery(final Context context,
                                              final QueryRequest request) {
            // Deferred so that tracing, sort key collection and response building run again on
            // each subscription instead of once when the Flowable is built.
            return Flowable.defer(() -> {
                traceResourceReference(context, getUrlTemplate(), request, dnFrom(context));
                boolean queryNameAndJson = mapper.isNameAndJson();
                // Sort keys depend on the name-and-json mode and on whether the mapper says
                // server-side sorting is possible for this request.
                QueryOperators.SortKeys sortKeys = collectSortKeys(context,
                                                                   request.getSortKeys(),
                                                                   queryNameAndJson,
                                                                   urlTemplatePath,
                                                                   resource,
                                                                   mapper.isServerSideSortingPossible(request));
                // for name-and-json queries, paging and sorting are only done server side when server side
                // sorting is requested, or when paging is requested without any sort keys
                boolean canPageOrSortServerSide = !queryNameAndJson
                                                  || sortKeys.isServerSideSortingRequested()
                                                  || request.pagingRequested() && request.getSortKeys().isEmpty();
                // One builder shared between the operators, which record paging state in it, and
                // the final QueryResponse appended after the results.
                QueryResponseBuilder queryResponseBuilder = new QueryResponseBuilder(request);
                // In name-and-json mode the request filter is also applied locally to JSON content
                // through filterJson; in name-only mode no local filtering is needed because the
                // whole filter goes to LDAP. Local sorting is bounded by the
                // LOCAL_SORT_MAX_ENTRIES option.
                QueryOperators queryOperators = queryOperators(request,
                                                               queryNameAndJson ? filterJson(request.getQueryFilter())
                                                                                : noFiltering(),
                                                               rest2Ldap.getOptions().get(LOCAL_SORT_MAX_ENTRIES),
                                                               sortKeys,
                                                               canPageOrSortServerSide,
                                                               queryResponseBuilder,
                                                               true);
                Flowable<Map<String, Object>> readResourcesPublisher;
                if (queryNameAndJson) {
                    readResourcesPublisher = readReferencedResourcesForNameAndJson(context, request, queryOperators);
                } else {
                    readResourcesPublisher = readReferencedResourcesForNameOnly(context, request, queryOperators);
                }
                // Each result map becomes a resource response and is traced. fromSupplier builds
                // the QueryResponse lazily, so it is created only after every result has passed
                // and the builder holds its final paging state.
                return readResourcesPublisher.map(Utils::resourceResponse)
                                             .cast(Response.class)
                                             .compose(responses -> traceMultipleJsonResult(context, resource, responses))
                                             .concatWith(Flowable.fromSupplier(queryResponseBuilder::toQueryResponse));
            });
        }

        /**
         * Splits the filter into parts that LDAP can evaluate directly on the target field and
         * parts that need the name-and-json matching rule plus local JSON filtering, and reads
         * each part through its own function.
         */
        private Flowable<Map<String, Object>> readReferencedResourcesForNameAndJson(Context context,
                                                                                    QueryRequest request,
                                                                                    QueryOperators queryOperators) {
            // The filter can be translated as is to LDAP on the target field
            Function<QueryFilter<JsonPointer>, Flowable<Map<String, Object>>> readTargetFn = queryFilter ->
                    getReferencedEntryDn(context)
                            .flatMapPublisher(referencedEntryDn -> readReferencedResources(context,
                                                                                           request.getFields(),
                                                                                           resource.toLdapFilter(context, queryFilter),
                                                                                           referencedEntryDn,
                                                                                           queryOperators.withFilterJson(noFiltering()),
                                                                                           QUERY_FILTER_ON_TARGET_FIELD));
            // The filter cannot be translated as is to LDAP (to be run only on the name attributes)
            Function<QueryFilter<JsonPointer>, Flowable<Map<String, Object>>> readNonTargetFn = queryFilter ->
                    getReferencedEntryDn(context)
                            .flatMapPublisher(referencedEntryDn -> readReferencedResources(context,
                                                                                           request.getFields(),
                                                                                           resource.toLdapFilter(context,
                                                                                                                 mapper.nameAndJsonQueryFilterMatch(queryFilter,
                                                                                                                                                    referencedEntryDn)),
                                                                                           referencedEntryDn,
                                                                                           // add filter on json content
                                                                                           queryOperators.withFilterJson(filterJson(queryFilter)),
                                                                                           QUERY_FILTER_WITH_NAME_AND_JSON_QUERY_MATCHING_RULE));

            // Simplifies the filter first. The analysis visitor then walks it and, using the
            // resource's supported extended match operators, hands each part to readTargetFn or
            // readNonTargetFn. In readTargetFn local JSON filtering is switched off because LDAP
            // already applies the whole part. In readNonTargetFn it is kept, since the
            // matching-rule filter alone may let through entries whose JSON does not match.
            QueryFilter<JsonPointer> filter = request.getQueryFilter().accept(new QueryFilterOptimizerVisitor(), null);
            // Try to apply the filter on name and json attributes and apply the filter on json attributes
            // only if the filter cannot be translated as is to LDAP
            return QueryFilterAnalysisVisitor.visit(new ReadSeparatelyTargetAndNonTargetVisitor(readTargetFn,
                                                                     readNonTargetFn,
                                                                     resource.supportedExtendedMatchFilterOperators()),
                         filter);
        }

        /**
         * Name-only path: the entire request filter is translated by the resource into one LDAP
         * filter on the target field, with the query operators used as given.
         */
        private Flowable<Map<String, Object>> readReferencedResourcesForNameOnly(Context context,
                                                                                 QueryRequest request,
                                                                                 QueryOperators queryOperators) {
            return getReferencedEntryDn(context)
                    .flatMapPublisher(referencedEntryDn -> readReferencedResources(context,
                                                                                   request.getFields(),
                                                                                   resource.toLdapFilter(context, request.getQueryFilter()),
                                                                                   referencedEntryDn,
                                                                                   queryOperators,
                                                                                   QUERY_FILTER_ON_TARGET_FIELD));
        }

        @Override
        public ApiDescription api(final ApiProducer<ApiDescription> producer) {
            // Describes this endpoint with the resource's collection API, marked read-only
            // according to the handler's isReadOnly flag.
            return resource.collectionApi(isReadOnly);
        }
    }

    /** Handler for instance requests. */
    private final class InstanceHandler extends AbstractRequestHandler {

        /**
         * Reads one referencing resource by id. Example: a request to template "/abc" gives
         * referencedId "abc" and the filter _id eq "abc".
         */
        @Override
        public Single<ResourceResponse> handleRead(final Context context, final ReadRequest request) {
            boolean queryNameAndJson = mapper.isNameAndJson();
            String referencedId = idFrom(context);
            QueryFilter<JsonPointer> jsonIdEqualToReferencedId = equalTo(FIELD_CONTENT_ID_PTR, referencedId);
            // Name-and-json mode builds the LDAP filter from the mapper's JSON field query and
            // also checks "_id" locally with a predicate; name-only mode lets the resource
            // translate the equality filter. The reduce throws as soon as a second result arrives,
            // so two matches become an internal server error. switchIfEmpty turns zero matches
            // into a not-found error for referencedId, and exactly one match is returned as the
            // response.
            return getReferencedEntryDn(context)
                    .flatMap(referencedEntryDn -> readReferencedResources(context,
                                                                          request.getFields(),
                                                                          queryNameAndJson ? Single.just(mapper.queryJsonField(jsonIdEqualToReferencedId))
                                                                                           : resource.toLdapFilter(context,
                                                                                                                   jsonIdEqualToReferencedId),
                                                                          referencedEntryDn,
                                                                          queryNameAndJson ? NO_QUERY_OPERATORS.withFilterJson(filterWithJsonId(referencedId))
                                                                                           : NO_QUERY_OPERATORS,
                                                                          READ)
                               .map(Utils::resourceResponse)
                               .reduce((r1, r2) -> { throw new InternalServerErrorException(ERR_VIRTUAL_SUBRESOURCE_REFERENCER_ONLY_ONE_EXPECTED.get().toString());
                               })
                               .switchIfEmpty(Single.error(() -> resourceNotFoundException(referencedId))));
        }

        /**
         * Keeps only JSON maps whose "_id" value equals the requested id; a map without an "_id"
         * key never matches, because equals returns false for null.
         */
        private Predicate<Map<String, Object>> filterWithJsonId(String referencerId) {
            return json -> referencerId.equals(json.get("_id"));
        }
    }
}
