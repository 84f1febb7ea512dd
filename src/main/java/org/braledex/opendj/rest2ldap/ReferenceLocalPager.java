/*
 * Pages query results in memory by collecting the whole stream, sorting it by ByteString key and
 * then applying either a cookie or an offset. The constructor classifies the request once.
 * skipToRequestedPage sorts and, on the skip-beforehand path, drops everything up to the cookie's
 * key. paginateAfterSkipping, applied afterwards, skips the client offset in offset mode and keeps
 * one page. The key of the page's last element is Base64-encoded into a cookie stored on the
 * shared QueryResponseBuilder.
 */
package org.braledex.opendj.rest2ldap;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.json.resource.QueryRequest;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.util.Pair;

/**
 * Local pager for in memory (Rx) pagination of a set of results. The paging is directly applied to a stream of
 * references given by the backend in no particular order.
 * <p>
 * In other words, this class has to produce a stable page offset from an unstable page offset.
 * <p>
 * The results are sorted by their key, and the key of the last returned result is used for the paging cookie.
 */
final class ReferenceLocalPager {
    /**
     * Page size 0 makes both stages pass the stream through apart from sorting; this instance has
     * no response builder.
     */
    static final ReferenceLocalPager NO_LOCAL_PAGING = new ReferenceLocalPager();

    private final int clientOffset;
    private final ByteString lastReturnedElement;
    private final int pageSize;
    private final boolean skipPageOffsetBeforehand;
    private final QueryResponseBuilder queryResponseBuilder;

    private ReferenceLocalPager() {
        this.clientOffset = 0;
        this.lastReturnedElement = null;
        this.pageSize = 0;
        this.skipPageOffsetBeforehand = false;
        this.queryResponseBuilder = null;
    }

    /**
     * A cookie takes precedence over an offset. With neither, the first page is served through the
     * same skip-beforehand path as a cookie, starting at offset 0.
     */
    private ReferenceLocalPager(QueryRequest request, QueryResponseBuilder queryResponseBuilder) {
        ByteString lastReturnedElement = null;
        String cookieStr = request.getPagedResultsCookie();
        if (cookieStr != null) {
            lastReturnedElement = decodeCookie(cookieStr);
            clientOffset = 0;
            skipPageOffsetBeforehand = true;
        } else if (request.getPagedResultsOffset() > 0) {
            clientOffset = request.getPagedResultsOffset();
            skipPageOffsetBeforehand = false;
        } else {
            clientOffset = 0;
            skipPageOffsetBeforehand = true;
        }
        this.lastReturnedElement = lastReturnedElement;
        this.pageSize = request.getPageSize();
        this.queryResponseBuilder = queryResponseBuilder;
    }

    static ReferenceLocalPager newReferenceLocalPager(QueryRequest request,
            QueryResponseBuilder queryResponseBuilder) {
        return new ReferenceLocalPager(request, queryResponseBuilder);
    }

    private boolean pagingRequired() {
        return pageSize > 0;
    }

    <T> Flowable<Pair<ByteString, T>> skipToRequestedPage(Flowable<Pair<ByteString, T>> upstream) {
        final Single<List<Pair<ByteString, T>>> sorted =
                upstream.toList().doOnSuccess(list -> list.sort(Comparator.comparing(Pair::getFirst)));
        if (!pagingRequired()) {
            return sorted.flatMapPublisher(list -> Flowable.fromIterable(list));
        } else if (skipPageOffsetBeforehand) {
            return sorted.flatMapPublisher(this::skipPageOffset);
        } else {
            return sorted.flatMapPublisher(list -> Flowable.fromIterable(list));
        }
    }

    private <T> Flowable<Pair<ByteString, T>> skipPageOffset(List<Pair<ByteString, T>> list) {
        // The total count is taken from the full sorted list before any skipping, and only on the
        // skip-beforehand path.
        queryResponseBuilder.setTotalCount(list.size());
        int offsetToUse;
        if (lastReturnedElement != null) {
            int idx = indexOf(list, lastReturnedElement);
            // The cookie key is absent from the current results (its entry was removed since the
            // previous page): the list is sorted, so resume at the first larger key.
            if (idx < 0) {
                // For keys [a, c, e] and cookie b, one key is smaller, so idx is 0 and the page
                // starts at c. A cookie after e gives offset 3, which yields an empty page.
                idx = (int) list.stream().filter(e -> e.getFirst().compareTo(lastReturnedElement) < 0).count() - 1;
            }
            offsetToUse = idx + 1;
        } else {
            offsetToUse = clientOffset;
        }
        if (offsetToUse <= 0) {
            return Flowable.fromIterable(list);
        } else if (offsetToUse >= list.size()) {
            return Flowable.empty();
        } else {
            return Flowable.fromIterable(list.subList(offsetToUse, list.size()));
        }
    }

    private <T> int indexOf(List<Pair<ByteString, T>> list, ByteString lastReturnedElement) {
        ListIterator<Pair<ByteString, T>> it = list.listIterator();
        while (it.hasNext()) {
            Pair<ByteString, T> idAndElement = it.next();
            if (idAndElement.getFirst().equals(lastReturnedElement)) {
                // previousIndex after next is the index of the element just matched.
                return it.previousIndex();
            }
        }
        return -1;
    }

    <T> Flowable<Pair<ByteString, T>> paginateAfterSkipping(Flowable<Pair<ByteString, T>> upstream) {
        if (!pagingRequired()) {
            return upstream;
        } else if (skipPageOffsetBeforehand) {
            // Page state is created once per call of this method, not once per subscription.
            AtomicReference<Pair<ByteString, T>> previousElement = new AtomicReference<>();
            AtomicInteger elementsPageCounter = new AtomicInteger();
            // takeUntil forwards each element before testing its predicate. The element past the
            // page therefore reaches addToPage, which sets the cookie, and the stream completes
            // right after it.
            return upstream.takeUntil((element) -> queryResponseBuilder.getCookie() != null)
                           .filter(currentElement -> addToPage(currentElement, previousElement, elementsPageCounter));
        } else {
            AtomicReference<Pair<ByteString, T>> previousElement = new AtomicReference<>();
            AtomicInteger elementsPageCounter = new AtomicInteger();
            // In offset mode the sorted list was passed through whole, so the client offset is
            // skipped here.
            return upstream.skip(clientOffset)
                           .takeUntil((element) -> queryResponseBuilder.getCookie() != null)
                           .filter(currentElement -> addToPage(currentElement, previousElement, elementsPageCounter));
        }
    }

    private <T> boolean addToPage(Pair<ByteString, T> currentElement,
            AtomicReference<Pair<ByteString, T>> previousElement, AtomicInteger elementsPageCounter) {
        // The first pageSize elements pass and are remembered; the next one is dropped and sets
        // the cookie to the last kept key. With pageSize 2 and keys a, b, c, d: a and b pass, c
        // sets the cookie to b, and d is never requested. A final page that is not exceeded sets
        // no cookie. Plain access suffices because onNext calls arrive serially.
        if (elementsPageCounter.incrementAndGet() <= pageSize) {
            previousElement.setPlain(currentElement);
            return true;
        } else {
            queryResponseBuilder.setCookie(encodeCookie(previousElement.getPlain().getFirst()));
            return false;
        }
    }

    private <T> String encodeCookie(T element) {
        // The cookie is the Base64 form of the key. decodeCookie turns it back into a ByteString,
        // which indexOf compares with equals.
        return ByteString.valueOfObject(element).toBase64String();
    }

    private ByteString decodeCookie(String cookie) {
        return ByteString.valueOfBase64(cookie);
    }

    @Override
    public String toString() {
        // The shared instance has no response builder, so it is printed by name instead of
        // dereferencing one.
        return this == NO_LOCAL_PAGING ? "NO_LOCAL_PAGING"
                : getClass().getSimpleName() + "(offset=" + clientOffset + ", pageSize=" + pageSize + ", cookie="
                        + queryResponseBuilder.getCookie() + ", totalCount=" + queryResponseBuilder.getTotalCount()
                        + ")";
    }
}
