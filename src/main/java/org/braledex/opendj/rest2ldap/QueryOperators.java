/*
 * Decides, for one query, where sorting, paging, filtering and counting happen: on the LDAP server
 * through a sort control, or locally over the stream of JSON results. SortKeys.collectSortKeys
 * first maps the REST sort keys to either LDAP sort keys or local sort keys. queryOperators then
 * uses those keys, the request's paging and whether the result is a reverse reference to pick one
 * local pager or a local sort-and-page transformer. Fields are final, and withFilterJson and
 * withQueryRequest return new instances that share the other parts, including the one mutable
 * QueryResponseBuilder passed to the pagers and the local sort.
 */
package org.braledex.opendj.rest2ldap;

import static java.util.Collections.emptyList;
import static org.braledex.json.resource.Requests.copyOfQueryRequest;
import static org.braledex.json.resource.Requests.newQueryRequest;
import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_QUERY_SORT_KEY_NOT_SUPPORTED;
import static org.braledex.opendj.rest2ldap.ReverseReferenceNameAndJsonLocalPager.newReverseReferenceNameAndJsonLocalPager;
import static org.braledex.opendj.rest2ldap.Utils.newBadRequestException;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.opendj.ldap.Functions;
import org.braledex.opendj.ldap.SortKey;
import org.braledex.opendj.ldap.controls.ServerSideSortRequestControl;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;

/** Helpers and placeholder for encapsulating the various flags relative to the query operators. */
final class QueryOperators {
    /** Encapsulation of datas relative to sorting, independently of the direction. */
    static final class SortKeys {
        /**
         * All three lists are empty, so neither isLocalSortingRequested nor
         * isServerSideSortingRequested holds; collectSortKeys returns this shared instance when no
         * REST sort keys are given.
         */
        static final SortKeys NO_SORT_KEYS = new SortKeys(emptyList(), emptyList(), emptyList());

        private final List<SortKey> ldapSortKeys;
        private final List<LocalSortKey> localSortKeys;
        /**
         * collectSortKeys always leaves this empty; it is only filled through
         * withLocalAndTargetSortKeys.
         */
        private final List<JsonPointer> sortKeysOnTargetField;

        private SortKeys(List<SortKey> ldapSortKeys, List<LocalSortKey> localSortKeys, List<JsonPointer> sortKeysOnTargetField) {
            // Rule kept by every instance: LDAP keys and local keys are never both non-empty, so a
            // query is sorted either wholly on the server or wholly in memory, never split between
            // them.
            Reject.ifTrue(!ldapSortKeys.isEmpty() && !localSortKeys.isEmpty());
            this.ldapSortKeys = ldapSortKeys;
            this.localSortKeys = localSortKeys;
            this.sortKeysOnTargetField = sortKeysOnTargetField;
        }

        /**
         * Each REST sort key goes to the resource's property mapper, which appends to one of the
         * two lists and reports whether that key can be sorted by the LDAP server; the REST
         * ascending flag is passed inverted as the reverse-order flag.
         */
        static SortKeys collectSortKeys(Context context, List<org.braledex.json.resource.SortKey> restSortKeys,
                Resource resource, boolean sortServerSide) throws BadRequestException {
            if (restSortKeys.isEmpty()) {
                return NO_SORT_KEYS;
            }
            List<SortKey> ldapSortKeys = new ArrayList<>();
            List<LocalSortKey> localSortKeys = new ArrayList<>();
            boolean remotelySortable = true;
            for (org.braledex.json.resource.SortKey restSortKey : restSortKeys) {
                // The combined size before and after the mapper call shows whether this key
                // produced anything, since the mapper may add to either list.
                int previousSortKeySize = ldapSortKeys.size() + localSortKeys.size();
                // With &=, a single key that cannot be sorted remotely forces local sorting of all
                // keys; the mapper is still called for every key so each gets its local
                // counterpart.
                remotelySortable &= resource.getPropertyMapper().collectSortKeys(context, JsonPointer.rootPtr(),
                        restSortKey.getField(), !restSortKey.isAscendingOrder(), ldapSortKeys, localSortKeys);
                boolean isSortKeyAdded = previousSortKeySize < (ldapSortKeys.size() + localSortKeys.size());
                // A field the mapper cannot map adds nothing: for example 2 keys before and still
                // 2 after, so the request is rejected as a bad request naming that key.
                if (!isSortKeyAdded) {
                    throw newBadRequestException(ERR_QUERY_SORT_KEY_NOT_SUPPORTED.get(restSortKey));
                }
            }
            // Server-side sorting needs both every key remotely sortable and the caller allowing
            // it; otherwise only the local keys are kept and the collected LDAP keys are dropped,
            // which keeps the constructor's rule.
            return remotelySortable && sortServerSide
                    ? new SortKeys(ldapSortKeys, emptyList(), emptyList())
                    : new SortKeys(emptyList(), localSortKeys, emptyList());
        }

        List<JsonPointer> sortKeysOnTargetField() {
            return sortKeysOnTargetField;
        }

        /**
         * Keeps the LDAP keys and replaces the local ones, so passing local keys to an instance
         * that already holds LDAP keys is rejected by the constructor.
         */
        SortKeys withLocalAndTargetSortKeys(List<LocalSortKey> localSortKeys, List<JsonPointer> sortKeysOnTargetField) {
            return new SortKeys(ldapSortKeys, localSortKeys, sortKeysOnTargetField);
        }

        /**
         * When there are no LDAP keys the request is left as is and sent unsorted; returning this
         * lets the call be chained.
         */
        SortKeys addServerSideSortControlIfNeeded(SearchRequest searchRequest) {
            if (isServerSideSortingRequested()) {
                searchRequest.addControl(ServerSideSortRequestControl.newControl(true, ldapSortKeys));
            }
            return this;
        }

        boolean isLocalSortingRequested() {
            return !localSortKeys.isEmpty();
        }

        boolean isServerSideSortingRequested() {
            return !ldapSortKeys.isEmpty();
        }

        List<LocalSortKey> localSortKeys() {
            return localSortKeys;
        }
    }

    /**
     * One raw predicate accepting every value, shared by noFiltering for any element type.
     */
    private static final Predicate NO_FILTERING = value -> true;

    /**
     * Page size 0 makes pagingRequested false; the identity transformer and sentinel pagers pass
     * results through unchanged, and the builder reports no count.
     */
    static final QueryOperators NO_QUERY_OPERATORS = new QueryOperators(
            newQueryRequest("no paging").setPagedResultsOffset(0).setPageSize(0),
            ReferenceLocalPager.NO_LOCAL_PAGING,
            ReverseReferenceLocalPager.NO_LOCAL_PAGING,
            ReverseReferenceNameAndJsonLocalPager.NO_LOCAL_PAGING,
            noFiltering(),
            Functions::identity,
            SortKeys.NO_SORT_KEYS,
            QueryResponseBuilder.NO_COUNT_QUERY_RESPONSE_BUILDER);

    final QueryRequest queryRequest;
    final ReferenceLocalPager referenceLocalPager;
    final ReverseReferenceLocalPager reverseReferenceLocalPager;
    final ReverseReferenceNameAndJsonLocalPager reverseReferenceNameAndJsonLocalPager;
    final Predicate<Map<String, Object>> filterJson;
    /**
     * Identity unless local sorting was requested, in which case it sorts and pages the whole
     * stream in memory.
     */
    final FlowableTransformer<Map<String, Object>, Map<String, Object>> localSortAndPage;
    final SortKeys sortKeys;
    final QueryResponseBuilder queryResponseBuilder;

    private QueryOperators(QueryRequest queryRequest, ReferenceLocalPager referenceLocalPager,
            ReverseReferenceLocalPager reverseReferenceLocalPager,
            ReverseReferenceNameAndJsonLocalPager reverseReferenceNameAndJsonLocalPager,
            Predicate<Map<String, Object>> filterJson,
            FlowableTransformer<Map<String, Object>, Map<String, Object>> localSortAndPage,
            SortKeys sortKeys, QueryResponseBuilder queryResponseBuilder) {
        this.queryRequest = queryRequest;
        this.referenceLocalPager = referenceLocalPager;
        this.reverseReferenceLocalPager = reverseReferenceLocalPager;
        this.reverseReferenceNameAndJsonLocalPager = reverseReferenceNameAndJsonLocalPager;
        this.filterJson = filterJson;
        this.localSortAndPage = localSortAndPage;
        this.sortKeys = sortKeys;
        this.queryResponseBuilder = queryResponseBuilder;
    }

    public static <T> Predicate<T> noFiltering() {
        return NO_FILTERING;
    }

    /**
     * Exactly one local strategy is chosen, checked in this order: local sort keys first, then
     * reverse reference, then plain reference; the strategies not chosen stay on their
     * NO_LOCAL_PAGING sentinels.
     */
    static QueryOperators queryOperators(QueryRequest request, Predicate<Map<String, Object>> filterJson,
            int localSortMaxEntries, SortKeys sortKeys, boolean canPageOrSortServerSide,
            QueryResponseBuilder queryResponseBuilder, boolean isReverseReference)
            throws BadRequestException, NotSupportedException {
        // Paging parameters are validated up front, whichever path is taken below.
        ReverseReferenceLocalPager.checkPagingParameters(request);
        ReferenceLocalPager referenceLocalPager = ReferenceLocalPager.NO_LOCAL_PAGING;
        ReverseReferenceLocalPager reverseReferenceLocalPager = ReverseReferenceLocalPager.NO_LOCAL_PAGING;
        ReverseReferenceNameAndJsonLocalPager reverseReferenceNameAndJsonLocalPager =
                ReverseReferenceNameAndJsonLocalPager.NO_LOCAL_PAGING;
        FlowableTransformer<Map<String, Object>, Map<String, Object>> localSortAndPage = Functions::identity;
        // When sorting locally, paging is done by the sort transformer after sorting, so none of
        // the pagers is set.
        if (sortKeys.isLocalSortingRequested()) {
            localSortAndPage = jsons -> localSortAndPageIfNeeded(jsons, request, localSortMaxEntries,
                    sortKeys.localSortKeys, queryResponseBuilder);
        } else if (isReverseReference) {
            // Example: a reverse reference where the server can page or sort, with no paging but
            // LDAP sort keys, gets the name-and-JSON pager; without server capability, or with
            // neither paging nor server sorting, it falls back to the reverse reference pager.
            if (canPageOrSortServerSide && (request.pagingRequested() || sortKeys.isServerSideSortingRequested())) {
                reverseReferenceNameAndJsonLocalPager =
                        newReverseReferenceNameAndJsonLocalPager(request);
            } else {
                reverseReferenceLocalPager = ReverseReferenceLocalPager.newReverseReferenceLocalPager(request,
                        queryResponseBuilder);
            }
        } else {
            referenceLocalPager = ReferenceLocalPager.newReferenceLocalPager(request, queryResponseBuilder);
        }
        return new QueryOperators(request, referenceLocalPager, reverseReferenceLocalPager,
                reverseReferenceNameAndJsonLocalPager, filterJson, localSortAndPage, sortKeys, queryResponseBuilder);
    }

    /** Performs in-memory local sorting and pagination operations for objects in the {@link Flowable}. */
    private static <T> Flowable<T> localSortAndPageIfNeeded(Flowable<T> responses, QueryRequest request,
            int localSortMaxEntries, List<LocalSortKey> localSortKeys, QueryResponseBuilder queryResponseBuilder) {
        // Without paging, a copy with page size localSortMaxEntries bounds the in-memory sort, for
        // example page size 0 becomes 1000 when the limit is 1000; the caller's request is left
        // unchanged, and a paged request keeps its own page size.
        QueryRequest queryRequest = !request.pagingRequested()
                ? copyOfQueryRequest(request).setPageSize(localSortMaxEntries)
                : request;
        return LocalSortKey.addLocalSort(responses, JsonValue::json, queryRequest, localSortKeys, queryResponseBuilder,
                localSortMaxEntries);
    }

    boolean noReferenceLocalPager() {
        // Compared by identity against the sentinel, so only a pager built by queryOperators
        // counts.
        return referenceLocalPager == ReferenceLocalPager.NO_LOCAL_PAGING;
    }

    boolean isServerSidePagingOrSortingRequested() {
        // True only when queryOperators chose the name-and-JSON pager, meaning a reverse reference
        // with server capability and paging or LDAP sorting requested.
        return reverseReferenceNameAndJsonLocalPager != ReverseReferenceNameAndJsonLocalPager.NO_LOCAL_PAGING;
    }

    List<JsonPointer> localSortKeysFields() {
        // Field pointers of the local sort keys, in the order the keys were given.
        return sortKeys.localSortKeys.stream().map(LocalSortKey::getFieldPointer).collect(Collectors.toList());
    }

    QueryOperators withFilterJson(Predicate<Map<String, Object>> filterJson) {
        // A reference-equal predicate returns this instead of a copy.
        return filterJson == this.filterJson
                ? this
                : new QueryOperators(queryRequest, referenceLocalPager, reverseReferenceLocalPager,
                        reverseReferenceNameAndJsonLocalPager, filterJson, localSortAndPage, sortKeys,
                        queryResponseBuilder);
    }

    /**
     * Only the request is replaced; the local sort transformer and pagers were built from the
     * original request and keep using it.
     */
    public QueryOperators withQueryRequest(QueryRequest queryRequest) {
        return new QueryOperators(queryRequest, referenceLocalPager, reverseReferenceLocalPager,
                reverseReferenceNameAndJsonLocalPager, filterJson, localSortAndPage, sortKeys, queryResponseBuilder);
    }

    boolean pagingRequested() {
        // Read from the current queryRequest, so after withQueryRequest it follows the new
        // request; page size 0 or less means no paging.
        return pageSize() > 0;
    }

    int pagedResultsOffset() {
        return queryRequest.getPagedResultsOffset();
    }

    String pagedResultsCookie() {
        return queryRequest.getPagedResultsCookie();
    }

    public int pageSize() {
        return queryRequest.getPageSize();
    }
}
