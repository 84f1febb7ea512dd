// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** Factories of connection factories. */
public final class Resources {

    private Resources() {
    }

    /**
     * Returns a connection factory whose requests go straight to a handler, in the caller's process.
     * Responses are passed on as the handler gives them: no field is filtered out.
     */
    public static ConnectionFactory newInternalConnectionFactory(RequestHandler handler) {
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        return () -> handler;
    }
}
