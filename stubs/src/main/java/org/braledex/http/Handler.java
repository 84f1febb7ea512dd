// Stand-in for org.braledex.http, written from this project's calls.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Handles an HTTP request in its context and promises a response. */
public interface Handler {

    /**
     * Handles a request.
     *
     * @param context the request context
     * @param request the request
     * @return the promised response
     */
    Promise<Response, NeverThrowsException> handle(Context context, Request request);
}
