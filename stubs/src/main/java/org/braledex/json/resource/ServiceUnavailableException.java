// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

/** The service is not available for now (HTTP 503). */
public class ServiceUnavailableException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /** Creates the exception with a cause, which may be null. */
    public ServiceUnavailableException(String message, Throwable cause) {
        super(503, message, cause);
    }
}
