// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** The request is not supported (HTTP 501). */
public class NotSupportedException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /** Creates the exception with a message. */
    public NotSupportedException(String message) {
        this(message, null);
    }

    /** Creates the exception with a cause, which may be null. */
    public NotSupportedException(String message, Throwable cause) {
        super(501, message, cause);
    }
}
