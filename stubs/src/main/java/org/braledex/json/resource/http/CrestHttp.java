// Stand-in for org.braledex.json.resource.http, written from this project's calls.
package org.braledex.json.resource.http;

import org.braledex.http.Handler;
import org.braledex.json.resource.CrestApplication;
import org.braledex.util.Factory;

/** The HTTP binding: turns HTTP requests into resource requests and their results into JSON. */
public final class CrestHttp {

    private CrestHttp() {
    }

    /**
     * Returns an HTTP handler serving an application.
     * <p>
     * The resource path is the HTTP path after the handler's mount point: the remaining URI of
     * the nearest {@link org.braledex.http.routing.UriRouterContext}, or else the whole request
     * path. GET reads, or queries when {@code _queryFilter} is given; PUT with
     * {@code If-None-Match: *} creates the last path segment in its parent, any other PUT updates;
     * POST with {@code _action=create} creates in the container, other {@code _action} values run
     * that action; PATCH patches with a JSON array of {"operation", "field", "value"}; DELETE
     * deletes. {@code If-Match} gives the revision, {@code Accept-API-Version: resource=X.Y} the
     * resource version; the parameters {@code _fields}, {@code _queryFilter}, {@code _pageSize},
     * {@code _pagedResultsCookie}, {@code _pagedResultsOffset}, {@code _sortKeys},
     * {@code _totalPagedResultsPolicy}, {@code _countOnly}, {@code _action} and
     * {@code _prettyPrint} (ignored) are read, all others are passed on as additional parameters.
     * Answers are JSON: a resource is its content after {@code _id} and {@code _rev} (and its
     * revision is the {@code ETag}); a query is {"result", "resultCount", "pagedResultsCookie",
     * "totalPagedResultsPolicy", "totalPagedResults", "remainingPagedResults"}; an action is its
     * JSON content; an error is {"code", "reason", "message"} with its status, 500 for an
     * unexpected runtime exception. A create answers 201, all else 200.
     *
     * @param application the application
     * @param contextFactory makes the context of each request
     * @param temporaryStorage the storage factory of request bodies; bodies are held in memory here,
     *        so it is not used
     * @return the handler
     */
    public static Handler newHttpHandler(CrestApplication application, HttpContextFactory contextFactory,
            Factory<?> temporaryStorage) {
        if (application == null || contextFactory == null) {
            throw new NullPointerException("application and contextFactory are required");
        }
        return new HttpAdapter(application.getConnectionFactory(), contextFactory);
    }
}
