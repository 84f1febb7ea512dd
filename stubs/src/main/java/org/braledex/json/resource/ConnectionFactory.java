// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** Gives the request handler that serves the requests of an application, such as the HTTP binding's. */
@FunctionalInterface
public interface ConnectionFactory {

    /** Returns the handler that serves requests. */
    RequestHandler getRequestHandler();
}
