// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** The request is malformed or not valid (HTTP 400). */
public class BadRequestException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /** Creates the exception with a message. */
    public BadRequestException(String message) {
        this(message, null);
    }

    /** Creates the exception with a cause, which may be null. */
    public BadRequestException(String message, Throwable cause) {
        super(400, message, cause);
    }
}
