/*
 * Passes each HTTP request on to the next handler. It logs, with the HDAP logger, any response
 * whose status is 500 or above, along with that response's body. A RuntimeException thrown
 * synchronously by the rest of the chain is also logged and is replaced by a bare 500 response.
 */
package org.braledex.opendj.rest2ldap;

import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_HDAP_REQUEST_FAILED;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Logs the requests that fail on the server side. An exception thrown below this filter is logged
 * and answered with an internal server error.
 */
final class ErrorLoggerFilter implements Filter {

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        try {
            // thenOnResult only observes the result, so the same response goes back to the client
            // whether or not it is logged.
            return next.handle(context, request).thenOnResult(response -> {
                // Any 5xx status is logged, for example 503 for an unavailable LDAP server. A 4xx
                // status such as 400 or 404 is not logged.
                if (response.getStatus().getCode() >= 500) {
                    RestLogger.HDAP.error(ERR_HDAP_REQUEST_FAILED, request.getMethod() + " " + request.getUri(),
                                          response.getEntity().getString());
                }
            });
        } catch (RuntimeException e) {
            RestLogger.HDAP.error(ERR_HDAP_REQUEST_FAILED, request.getMethod() + " " + request.getUri(), e);
            // The new response has no entity, so the client sees only the status while the cause
            // stays in the log.
            return Promises.newResultPromise(new Response(Status.INTERNAL_SERVER_ERROR));
        }
    }
}
