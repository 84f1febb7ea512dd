// Stand-in for org.braledex.http, written from this project's calls.
package org.braledex.http;

/** An HTTP application failed to start. */
public class HttpApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param cause the cause
     */
    public HttpApplicationException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public HttpApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
