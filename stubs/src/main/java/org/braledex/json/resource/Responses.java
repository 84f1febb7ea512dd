// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/** Factories of responses. */
public final class Responses {

    private Responses() {
    }

    /** Returns an action response. */
    public static ActionResponse newActionResponse(JsonValue content) {
        return new ActionResponse(content);
    }

    /** Returns a resource response; the id and revision may be null. */
    public static ResourceResponse newResourceResponse(String id, String revision, JsonValue content) {
        return new ResourceResponse(id, revision, content);
    }

    /** Returns a query response without counts; the cookie is null on the last page. */
    public static QueryResponse newQueryResponse(String pagedResultsCookie) {
        return new QueryResponse(pagedResultsCookie, CountPolicy.NONE, QueryResponse.NO_COUNT, QueryResponse.NO_COUNT);
    }

    /** Returns a query response with a total count, -1 when unknown; the cookie is null on the last page. */
    public static QueryResponse newQueryResponse(String pagedResultsCookie, CountPolicy policy, int totalPagedResults) {
        return new QueryResponse(pagedResultsCookie, policy, totalPagedResults, QueryResponse.NO_COUNT);
    }
}
