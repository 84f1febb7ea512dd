// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** The server failed (HTTP 500). */
public class InternalServerErrorException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /** Creates the exception with a cause, which may be null. */
    public InternalServerErrorException(String message, Throwable cause) {
        super(500, message, cause);
    }
}
