// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** The request is not allowed (HTTP 403). */
public class ForbiddenException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /** Creates the exception with a cause, which may be null. */
    public ForbiddenException(String message, Throwable cause) {
        super(403, message, cause);
    }
}
