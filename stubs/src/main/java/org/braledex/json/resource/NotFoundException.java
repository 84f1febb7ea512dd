// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** The resource does not exist (HTTP 404). */
public class NotFoundException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /** Creates the exception with a message. */
    public NotFoundException(String message) {
        this(message, null);
    }

    /** Creates the exception with a cause, which may be null. */
    public NotFoundException(String message, Throwable cause) {
        super(404, message, cause);
    }
}
