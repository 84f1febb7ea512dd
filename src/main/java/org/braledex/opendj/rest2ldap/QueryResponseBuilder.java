/*
 * Gathers the paged-results cookie and a total count while a query runs and turns them into one
 * QueryResponse. The count policy is fixed when the builder is created, and the setters and
 * incrementTotalCount return the builder for chaining. Once toQueryResponse has run, each of those
 * three calls throws IllegalStateException, while toQueryResponse itself may be called again.
 */
package org.braledex.opendj.rest2ldap;

import static org.braledex.json.resource.CountPolicy.ESTIMATE;
import static org.braledex.json.resource.CountPolicy.NONE;
import static org.braledex.json.resource.QueryResponse.NO_COUNT;
import static org.braledex.json.resource.Responses.newQueryResponse;

import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResponse;

/** Builds the {@code QueryResponse} with the computation corresponding to the {@link CountPolicy}. */
final class QueryResponseBuilder {
    static final QueryResponseBuilder NO_COUNT_QUERY_RESPONSE_BUILDER = new QueryResponseBuilder(NONE);

    private final CountPolicy countPolicy;
    private String cookie;
    private int totalCount;
    private boolean alreadyBuilt;

    QueryResponseBuilder(QueryRequest request) {
        // Count-only requests use ESTIMATE, unpaged requests NONE, and paged requests the
        // request's own total-paged-results policy.
        this(request.isCountOnly()
                ? ESTIMATE
                : !request.pagingRequested() ? NONE : request.getTotalPagedResultsPolicy());
    }

    private QueryResponseBuilder(CountPolicy countPolicy) {
        this.countPolicy = countPolicy;
        totalCount = totalCountInitialValue(countPolicy);
    }

    /**
     * ESTIMATE and EXACT start at 0 so incrementTotalCount counts from zero; other policies start
     * at NO_COUNT.
     */
    private int totalCountInitialValue(CountPolicy countPolicy) {
        switch (countPolicy) {
        case ESTIMATE:
        case EXACT: return 0;
        default: return NO_COUNT;
        }
    }

    String getCookie() {
        return cookie;
    }

    int getTotalCount() {
        return totalCount;
    }

    QueryResponseBuilder setCookie(String cookie) {
        this.cookie = cookie;
        return checkNotAlreadyBuilt();
    }

    QueryResponseBuilder setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        return checkNotAlreadyBuilt();
    }

    QueryResponseBuilder incrementTotalCount() {
        totalCount++;
        return checkNotAlreadyBuilt();
    }

    private QueryResponseBuilder checkNotAlreadyBuilt() {
        if (alreadyBuilt) {
            throw new IllegalStateException("Invalid call: the query response has already been built");
        }
        return this;
    }

    QueryResponse toQueryResponse() {
        alreadyBuilt = true;
        // A non-NONE policy with a real count is always reported as ESTIMATE, so EXACT with 42
        // gives an ESTIMATE of 42; a count still at NO_COUNT gives a response with only the
        // cookie.
        return countPolicy != NONE && totalCount != NO_COUNT
               ? newQueryResponse(cookie, ESTIMATE, totalCount)
               : newQueryResponse(cookie);
    }

    @Override
    public String toString() {
        // Debug form, for example "QueryResponseBuilder(BUILT countPolicy=NONE,
        // totalCount=NO_COUNT)", with the cookie added only when set.
        final StringBuilder builder = new StringBuilder(getClass().getSimpleName()).append("(");
        if (alreadyBuilt) {
            builder.append("BUILT ");
        }
        builder.append("countPolicy=").append(countPolicy)
                .append(", totalCount=").append(totalCount == NO_COUNT ? "NO_COUNT" : totalCount);
        if (cookie != null) {
            builder.append(", cookie='").append(cookie).append('\'');

        }
        return builder.append(')').toString();
    }
}
