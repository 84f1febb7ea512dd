// Stand-in for org.braledex.http, written from this project's calls.
package org.braledex.http;

import org.braledex.http.io.Buffer;
import org.braledex.util.Factory;

/** An application that a host loads: it gives the handler of every request and is stopped with the host. */
public interface HttpApplication {

    /**
     * Starts the application.
     *
     * @return the handler of every request
     * @throws HttpApplicationException when the application cannot start
     */
    Handler start() throws HttpApplicationException;

    /** Stops the application, releasing what it holds. */
    void stop();

    /**
     * Returns the factory of buffers for request and response bodies.
     *
     * @return the factory, or null for the host's default
     */
    Factory<Buffer> getBufferFactory();
}
