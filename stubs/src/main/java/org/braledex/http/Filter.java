// Stand-in for org.braledex.http, written from this project's calls.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Sees an HTTP request before the next handler, and may answer it itself. */
public interface Filter {

    /**
     * Filters a request.
     *
     * @param context the request context
     * @param request the request
     * @param next the handler that comes after this filter
     * @return the promised response
     */
    Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next);
}
