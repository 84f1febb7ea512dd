package org.braledex.opendj.rest2ldap;

import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_CANNOT_ANSWER_COUNT_ONLY_REQUEST_ON_REVERSE_REFERENCE;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;

/**
 * Paginates on partial data a reverse reference name and json.
 *
 * The reverse reference entries and their json ids are kept in memory in order to propagate the eventual unconsumed
 * json that may continue in the next page.
 */
final class ReverseReferenceNameAndJsonLocalPager {

    /**
     * pageSize -1 makes isPagingNotRequired true, so nothing is counted or tracked.
     */
    static final ReverseReferenceNameAndJsonLocalPager NO_LOCAL_PAGING = new ReverseReferenceNameAndJsonLocalPager(0, -1, false);

    private final int pagedOffset;
    private final int pageSize;
    private final boolean isServerSideSortingRequested;
    private final List<ReferenceDnAndJsonId> referenceDnAndJsonIds = new ArrayList<>();
    private final AtomicInteger entriesCounter = new AtomicInteger();

    private ReverseReferenceNameAndJsonLocalPager(int pagedOffset, int pageSize, boolean isServerSideSortingRequested) {
        this.pagedOffset = pagedOffset;
        this.pageSize = pageSize;
        this.isServerSideSortingRequested = isServerSideSortingRequested;
    }

    private ReverseReferenceNameAndJsonLocalPager(QueryRequest request, boolean isServerSideSortingRequested) {
        this(request.getPagedResultsOffset(), request.getPageSize(), isServerSideSortingRequested);
    }

    static ReverseReferenceNameAndJsonLocalPager newReverseReferenceNameAndJsonLocalPager(QueryRequest request)
            throws NotSupportedException {
        if (request.isCountOnly()) {
            throw new NotSupportedException(ERR_CANNOT_ANSWER_COUNT_ONLY_REQUEST_ON_REVERSE_REFERENCE.get().toString());
        }
        return new ReverseReferenceNameAndJsonLocalPager(request, true);
    }

    /** Counts the reverse reference entries. */
    <T extends Entry> Flowable<T> countEntries(Flowable<T> upstream) {
        // The counter gives the entryPosition of each tracked json, used as an upper bound to skip from the
        // server side all the entries that are not expected in the response.
        return isPagingNotRequired()
                ? upstream
                : upstream.doOnNext(entry -> entriesCounter.incrementAndGet());
    }

    /**
     * The search result is ordered on both {@link Entry#getName()} and json JSON id. That way, if the reverse reference
     * filter targets multiple entries relative to the same reverse reference entry, all the json ids of the same reverse
     * reference entry are ordered together coherently.
     * For example, the group example has a forward reference named {@literal member}, and group members is a reverse
     * reference.
     * If we are only interested by the {@literal john.doe} group user, the distinguished names to retrieve are ordered
     * like:
     * <ol>
     *     <li>g=A  u=1 u=john.doe // u=1 matches the filter</li>
     *     <li>g=A  u=2 u=john.doe // u=2 matches the filter</li>
     *     <li>g=A  u=3</li>
     *     <li>g=B  u=1 u=john.doe // u=1 matches the filter</li>
     *     <li>g=B  u=4</li>
     *     <li>g=C  u=5</li>
     *     <li>g=C  u=6</li>
     *     <li>g=D  u=4</li>
     *     <li>...             </li>
     * </ol>
     *
     * This method is called for each reverse reference matching entry.
     * Store the entry and every reverse reference json object matching the request filter.
     * The collection of these Dn and json ids are used to propagate if needed to the next page.
     *
     * The side effect is done with additional {@link Flowable#doOnNext(Consumer)} and don't affect the main chain.
     */
    Flowable<Pair<Dn, Object>> trackFilteredJson(Entry reference, Flowable<Pair<Dn, Object>> upstream) {
        return isPagingNotRequired()
                ? upstream
                : upstream
                    .sorted(compareDnAndThenJsonId())
                    .doOnNext(nameAndJson -> {
                        String jsonId = SpecReverseResourceReferencePropertyMapper.getJsonId((Map<String, Object>) nameAndJson.getSecond());
                        // entriesCounter at this moment becomes the entry position. Jsons of several
                        // entries may share an id, so each gets its own record, in the order emitted.
                        referenceDnAndJsonIds.add(new ReferenceDnAndJsonId(reference.getName(), entriesCounter.get(), jsonId));
                    });
    }

    private static Comparator<Pair<Dn, Object>> compareDnAndThenJsonId() {
        return Comparator.<Pair<Dn, Object>, Dn>comparing(Pair::getFirst)
                .thenComparing(nameAndJson -> SpecReverseResourceReferencePropertyMapper.getJsonId((Map<String, Object>) nameAndJson.getSecond()));
    }

    /**
     * This method is called for each reverse reference final matching json.
     * Skip json id until the first one matching the request json id cookie.
     */
    Flowable<Map<String, Object>> paginate(
            final Context context,
            final SearchRequest searchRequest,
            final QueryOperators queryOperators,
            SpecReverseResourceReferencePropertyMapper specReverseResourceReferencePropertyMapper,
            final Flowable<Map<String, Object>> upstream) {

        if (isPagingNotRequired()) {
            // the request does not ask for pagination
            return upstream;
        }

        String jsonIdCookie = decodeJsonIdCookie(queryOperators.pagedResultsCookie());
        final AtomicInteger elementsCounter = new AtomicInteger();
        final AtomicInteger elementsPageCounter = new AtomicInteger();
        AtomicReference<ReferenceDnAndJsonId> lastDnAndJsonIdRef = new AtomicReference<>();

        // skipWhile stops at the first json it keeps and never skips again. The filter drops
        // everything past pageSize without removing it from referenceDnAndJsonIds, so the list ends
        // up holding only the jsons left for later pages.
        return upstream.skipWhile(json -> skipToRequestedPage(jsonIdCookie, json, elementsCounter))
                .filter(json -> elementsPageCounter.incrementAndGet() <= pageSize)
                // in order to determine if an entry is entirely read, the json stack should be "updated" by removing processed jsons
                .doOnNext(json -> lastDnAndJsonIdRef.set(removeFirstTracked(SpecReverseResourceReferencePropertyMapper.getJsonId(json))))
                .concatWith(Completable.defer(() -> setCookie(context, searchRequest, queryOperators, specReverseResourceReferencePropertyMapper, lastDnAndJsonIdRef.get())));
    }

    String decodeServerCookie(String cookie) {
        JsonValue json = decodeBase64Cookie(cookie);
        // A two-element array holds the server cookie first. Any other cookie is returned
        // unchanged as the server cookie.
        return json.size() == 2 ? json.get(0).asString() : cookie;
    }

    private String decodeJsonIdCookie(String cookie) {
        JsonValue json = decodeBase64Cookie(cookie);
        // if two elements in the json array, then the json id is present
        return json.size() == 2 ? json.get(1).asString() : null;
    }

    private static JsonValue decodeBase64Cookie(String cookie) {
        try {
            if (cookie != null) {
                return new JsonValue(Json.readJson(ByteString.valueOfBase64(cookie).toString()));
            }
        } catch (IOException ignored) {
            // do nothing, simply return the null json
        }
        // A null or unreadable cookie yields a null JsonValue, so callers fall back to no json id.
        return new JsonValue(null);
    }

    /** Removes and returns the earliest record of that json id, which belongs to the json being emitted. */
    private ReferenceDnAndJsonId removeFirstTracked(String jsonId) {
        ReferenceDnAndJsonId tracked = referenceDnAndJsonIds.stream()
                .filter(referenceDnAndJsonId -> referenceDnAndJsonId.jsonId.equals(jsonId))
                .findFirst()
                .orElse(null);
        referenceDnAndJsonIds.remove(tracked);
        return tracked;
    }

    private boolean skipToRequestedPage(
            String jsonIdCookie, Map<String, Object> json, AtomicInteger elementsCounter) {
        // waste or skip every json entries before the first json id to read and its positon
        if (pagedOffset > 0 && elementsCounter.incrementAndGet() <= pagedOffset
                || jsonIdCookie != null && !jsonIdCookie.equals(SpecReverseResourceReferencePropertyMapper.getJsonId(json))) {
            removeFirstTracked(SpecReverseResourceReferencePropertyMapper.getJsonId(json));
            return true;
        }
        return false;
    }

    /**
     * Upstream is consumed and completed when the JSON conversion is done.
     *
     * If the main resource does not have any next referenced json, then calculate the server cookie that will point to
     * the latest entry fully processed.
     *
     * Otherwise, search again until the last referenced JSON is met and then store the next to process JSON as the
     * next client cookie.
     */
    private Completable setCookie(
            Context context,
            SearchRequest searchRequest,
            QueryOperators queryOperators,
            SpecReverseResourceReferencePropertyMapper specReverseResourceReferencePropertyMapper,
            ReferenceDnAndJsonId lastReferenceDnAndJsonId) {

        // Every tracked json was consumed, so no cookie is produced here.
        if (referenceDnAndJsonIds.isEmpty()) {
            return Completable.complete();
        }

        // The smallest remaining id of the last emitted entry, which matches the sort order used
        // in trackFilteredJson.
        final String remainingJsonIdToProcessForThisEntry =
                firstJsonIdOfNextPage(referenceDnAndJsonIds, lastReferenceDnAndJsonId.entryDn);

        // The server page covers entries up to the last emitted one, minus one when that entry
        // still has jsons left. For example, if the last json is from entry 3 and entry 3 has ids
        // remaining, the size is 2, so the next page restarts at entry 3 with the json id cookie.
        final int effectiveServerPageSize = lastReferenceDnAndJsonId.entryPosition
                - (remainingJsonIdToProcessForThisEntry != null ? 1 : 0);
        // 0 means the first entry is only partly consumed, so the incoming server cookie is reused
        // unchanged.
        if (effectiveServerPageSize == 0) {
            // no need to reprocess, directly produce the cookie and return
            final String serverCookie = decodeServerCookie(queryOperators.pagedResultsCookie());
            queryOperators.queryResponseBuilder.setCookie(buildMultiPartCookie(serverCookie, remainingJsonIdToProcessForThisEntry));
            return Completable.complete();
        }

        final SearchRequest skippedEntriesSearch = Requests.copyOfSearchRequest(searchRequest);
        skippedEntriesSearch.getAttributes().clear();
        // The special attribute "1.1" asks for no attributes, because only the entry count matters
        // for this search.
        skippedEntriesSearch.addAttribute("1.1");
        return specReverseResourceReferencePropertyMapper
                .paginate(context,
                        skippedEntriesSearch,
                        queryOperators.withQueryRequest(org.braledex.json.resource.Requests.copyOfQueryRequest(queryOperators.queryRequest).setPageSize(effectiveServerPageSize)))
                .ignoreElements()
                .doOnComplete(() -> {
                    QueryResponseBuilder queryResponseBuilder = queryOperators.queryResponseBuilder;
                    // getCookie holds the server cookie set by the nested paginate, which is then
                    // paired with the json id.
                    queryResponseBuilder.setCookie(buildMultiPartCookie(queryResponseBuilder.getCookie(),remainingJsonIdToProcessForThisEntry));
                });
    }

    private static String firstJsonIdOfNextPage(Collection<ReferenceDnAndJsonId> referenceDnAndJsonIds, Dn entryDn) {
        return referenceDnAndJsonIds.stream()
                .filter(referenceDnAndJsonId -> referenceDnAndJsonId.entryDn.equals(entryDn))
                .map(refDnAndJsonId -> refDnAndJsonId.jsonId)
                .min(Comparator.naturalOrder())
                .orElse(null);
    }

    private static String buildMultiPartCookie(String serverCookie, Object firstJsonIdOfNextPageOrNull) {
        // The cookie is the base64 form of the JSON array [serverCookie, jsonIdOrNull].
        return ByteString.valueOfObject(JsonValue.json(Arrays.asList(serverCookie, firstJsonIdOfNextPageOrNull))).toBase64String();
    }

    private boolean isPagingNotRequired() {
        return pageSize <= 0 || !isServerSideSortingRequested;
    }

    /** Holds the name of a reverse reference entry, its position and the id of a JSON object. */
    private record ReferenceDnAndJsonId(Dn entryDn, int entryPosition, String jsonId) {

        @Override
        public boolean equals(Object o) {
            // Equality and the hash ignore entryPosition.
            return o instanceof ReferenceDnAndJsonId that
                    && (entryDn.equals(that.entryDn) && jsonId.equals(that.jsonId));
        }

        @Override
        public int hashCode() {
            return Objects.hash(entryDn, jsonId);
        }

        @Override
        public String toString() {
            return "ReferenceDnAndJsonId(dn=" + entryDn + ", jsonId='" + jsonId + "', entryPosition=" + entryPosition + ")";
        }
    }
}
