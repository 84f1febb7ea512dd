// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/**
 * The end of a query, after its resources: the cookie of the next page and the counts. A count
 * of -1 ({@link #NO_COUNT}) means unknown.
 */
public final class QueryResponse implements Response {

    /** The count given when there is none. */
    public static final int NO_COUNT = -1;

    private final String pagedResultsCookie;
    private final CountPolicy totalPagedResultsPolicy;
    private final int totalPagedResults;
    private final int remainingPagedResults;

    QueryResponse(String pagedResultsCookie, CountPolicy policy, int totalPagedResults, int remainingPagedResults) {
        this.pagedResultsCookie = pagedResultsCookie;
        this.totalPagedResultsPolicy = policy == null ? CountPolicy.NONE : policy;
        this.totalPagedResults = totalPagedResults;
        this.remainingPagedResults = remainingPagedResults;
    }

    /** Returns the cookie of the next page (null when there is no more page). */
    public String getPagedResultsCookie() {
        return pagedResultsCookie;
    }

    /** Returns how the total was counted. */
    public CountPolicy getTotalPagedResultsPolicy() {
        return totalPagedResultsPolicy;
    }

    /** Returns the total number of results (-1 when unknown). */
    public int getTotalPagedResults() {
        return totalPagedResults;
    }

    /** Returns the number of results after this page (-1 when unknown). */
    public int getRemainingPagedResults() {
        return remainingPagedResults;
    }
}
