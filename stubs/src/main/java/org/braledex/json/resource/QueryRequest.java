// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.util.query.QueryFilter;

/**
 * A request to find the resources below the resource path that match a filter, with optional
 * paging, sorting and counting.
 */
public final class QueryRequest extends Request {

    private QueryFilter<JsonPointer> queryFilter;
    private final List<SortKey> sortKeys = new ArrayList<>();
    private int pageSize;
    private String pagedResultsCookie;
    private int pagedResultsOffset;
    private CountPolicy totalPagedResultsPolicy = CountPolicy.NONE;
    private boolean countOnly;

    QueryRequest() {
        // See Requests.
    }

    private QueryRequest(QueryRequest other) {
        super(other);
        queryFilter = other.queryFilter;
        sortKeys.addAll(other.sortKeys);
        pageSize = other.pageSize;
        pagedResultsCookie = other.pagedResultsCookie;
        pagedResultsOffset = other.pagedResultsOffset;
        totalPagedResultsPolicy = other.totalPagedResultsPolicy;
        countOnly = other.countOnly;
    }

    @Override
    QueryRequest copy() {
        return new QueryRequest(this);
    }

    /** Returns the filter (null when none was set). */
    public QueryFilter<JsonPointer> getQueryFilter() {
        return queryFilter;
    }

    /** Sets the filter. */
    public QueryRequest setQueryFilter(QueryFilter<JsonPointer> queryFilter) {
        this.queryFilter = queryFilter;
        return this;
    }

    /** Returns the sort keys, most significant first (empty for no sorting). */
    public List<SortKey> getSortKeys() {
        return Collections.unmodifiableList(sortKeys);
    }

    /** Adds sort keys. */
    public QueryRequest addSortKey(SortKey... keys) {
        Collections.addAll(sortKeys, keys);
        return this;
    }

    /** Returns the page size (0 for no paging). */
    public int getPageSize() {
        return pageSize;
    }

    /** Sets the page size (0 for no paging). */
    public QueryRequest setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /** Tells whether paging is asked for. */
    public boolean pagingRequested() {
        return pageSize > 0;
    }

    /** Returns the cookie of the page to read (null for the first page). */
    public String getPagedResultsCookie() {
        return pagedResultsCookie;
    }

    /** Sets the cookie of the page to read (null for the first page). */
    public QueryRequest setPagedResultsCookie(String cookie) {
        this.pagedResultsCookie = cookie;
        return this;
    }

    /** Returns the index of the first result asked for. */
    public int getPagedResultsOffset() {
        return pagedResultsOffset;
    }

    /** Sets the index of the first result asked for. */
    public QueryRequest setPagedResultsOffset(int offset) {
        this.pagedResultsOffset = offset;
        return this;
    }

    /** Returns how the total number of results is to be counted (NONE by default). */
    public CountPolicy getTotalPagedResultsPolicy() {
        return totalPagedResultsPolicy;
    }

    /** Sets how the total number of results is to be counted. */
    public QueryRequest setTotalPagedResultsPolicy(CountPolicy policy) {
        this.totalPagedResultsPolicy = policy == null ? CountPolicy.NONE : policy;
        return this;
    }

    /** Tells whether only the count of results is asked for. */
    public boolean isCountOnly() {
        return countOnly;
    }

    /** Sets whether only the count of results is asked for. */
    public QueryRequest setCountOnly(boolean countOnly) {
        this.countOnly = countOnly;
        return this;
    }
}
