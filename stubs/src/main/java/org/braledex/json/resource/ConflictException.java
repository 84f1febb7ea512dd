// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** The request conflicts with the resource's state (HTTP 409). */
public class ConflictException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /** Creates the exception with a cause, which may be null. */
    public ConflictException(String message, Throwable cause) {
        super(409, message, cause);
    }
}
