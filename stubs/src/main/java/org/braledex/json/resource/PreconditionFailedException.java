// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** The resource is not at the expected revision (HTTP 412). */
public class PreconditionFailedException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /** Creates the exception with a cause, which may be null. */
    public PreconditionFailedException(String message, Throwable cause) {
        super(412, message, cause);
    }
}
