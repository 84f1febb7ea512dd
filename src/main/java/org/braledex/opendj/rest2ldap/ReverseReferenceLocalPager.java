/*
 * Pages a stream of reverse reference results in memory and records the paging details in a
 * QueryResponseBuilder. A pager is built from a query request, after checkPagingParameters has
 * rejected a request that has both a cookie and an offset. paginate then takes one of three paths:
 * it only counts the results, it passes them through unchanged, or it buffers them, sorts them and
 * emits one page. The next-page cookie is the Base64 encoding of the integer start index of the
 * next page. NO_LOCAL_PAGING has a page size of 0 and no builder, so paginate always returns its
 * upstream unchanged.
 */
package org.braledex.opendj.rest2ldap;

import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_PAGE_RESULTS_OFFSET_AND_COOKIE_ARE_MUTUALLY_EXCLUSIVE;
import static org.braledex.opendj.rest2ldap.Utils.newBadRequestException;

import io.reactivex.rxjava3.core.Flowable;

import java.util.Comparator;
import java.util.List;

import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.util.annotations.VisibleForTesting;

/** Paginates reverse references locally. */
final class ReverseReferenceLocalPager {

    static final ReverseReferenceLocalPager NO_LOCAL_PAGING = new ReverseReferenceLocalPager();

    private final int offset;
    private final int pageSize;
    private final boolean countOnly;
    private final QueryResponseBuilder queryResponseBuilder;

    // For NO_LOCAL_PAGING
    private ReverseReferenceLocalPager() {
        this.offset = 0;
        this.pageSize = 0;
        countOnly = false;
        this.queryResponseBuilder = null;
    }

    private ReverseReferenceLocalPager(QueryRequest request, QueryResponseBuilder queryResponseBuilder) {
        final String cookieStr = request.getPagedResultsCookie();
        // A cookie takes precedence over the offset, and a negative value is clamped to 0. For
        // example, a cookie that encodes 15 gives an offset of 15.
        this.offset = Math.max(0, cookieStr != null ? decodeCookie(cookieStr) : request.getPagedResultsOffset());
        this.pageSize = request.getPageSize();
        this.countOnly = request.isCountOnly();
        this.queryResponseBuilder = queryResponseBuilder;
    }

    static void checkPagingParameters(QueryRequest request) throws BadRequestException {
        if (request.getPagedResultsCookie() != null && request.getPagedResultsOffset() > 0) {
            throw newBadRequestException(ERR_PAGE_RESULTS_OFFSET_AND_COOKIE_ARE_MUTUALLY_EXCLUSIVE.get());
        }
    }

    static ReverseReferenceLocalPager newReverseReferenceLocalPager(
            final QueryRequest request,
            final QueryResponseBuilder queryResponseBuilder) {
        return new ReverseReferenceLocalPager(request, queryResponseBuilder);
    }

    /**
     * Paginate over the complete list of entries to respect:
     * <ul>
     *     <li>{@literal start}, or {@literal offset}: the number of entries to skip before starting to send entries.</li>
     *     <li>{@literal pageSize}: the number of entries max to send back in the response.</li>
     *     <li>{@literal cookie}: the reverse reference cookie index is relative to the complete list of entries.</li>
     * </ul>
     */
    <T> Flowable<T> paginate(final Flowable<T> upstream, final Comparator<? super T> comparator) {
        if (countOnly) {
            // Each result raises the total count and is then dropped, so the returned Flowable
            // completes without emitting anything.
            return upstream.doOnNext(o -> queryResponseBuilder.incrementTotalCount()).ignoreElements().toFlowable();
        }
        // A page size of 0 or less means no paging, and in that case no total count is set.
        if (!pagingRequested()) {
            return upstream;
        }
        // The whole upstream is collected into memory before any page is cut.
        return upstream.toList().flatMapPublisher(list -> skipPageOffsetTakePageSize(list, comparator));
    }

    private boolean pagingRequested() {
        return pageSize > 0;
    }

    private <T> Flowable<T> skipPageOffsetTakePageSize(List<T> list, Comparator<? super T> comparator) {
        // The total count is the size of the full list, not the size of the page.
        queryResponseBuilder.setTotalCount(list.size());
        // If offset equals the size, the subList below is simply empty. A larger offset would make
        // subList throw.
        if (offset > list.size()) {
            return Flowable.empty();
        }
        // With offset 10, page size 5 and 20 results, the cookie encodes 15 and indices 10 to 14
        // are emitted. With 12 results, 15 is not below 12, so no cookie is set.
        final int nextStartIndex = offset + pageSize;
        if (nextStartIndex < list.size()) {
            queryResponseBuilder.setCookie(encodeCookie(nextStartIndex));
        }
        list.sort(comparator);
        return Flowable.fromIterable(list.subList(offset, Math.min(offset + pageSize, list.size())));
    }

    @VisibleForTesting
    static String encodeCookie(int nextStartIndex) {
        // decodeCookie reverses this encoding when the cookie comes back in a later request.
        return ByteString.valueOfInt(nextStartIndex).toBase64String();
    }

    @VisibleForTesting
    static int decodeCookie(String cookie) {
        return ByteString.valueOfBase64(cookie).toInt();
    }

    @Override
    public String toString() {
        // The singleton is checked first because its builder is null.
        return this == NO_LOCAL_PAGING
                ? "NO_LOCAL_PAGING"
                : getClass().getSimpleName()
                    + "(offset=" + offset
                    + ", pageSize=" + pageSize
                    + ", cookie=" + queryResponseBuilder.getCookie()
                    + ", totalCount=" + queryResponseBuilder.getTotalCount()
                    + ")";
    }
}
