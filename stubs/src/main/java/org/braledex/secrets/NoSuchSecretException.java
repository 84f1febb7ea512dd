// Stand-in for org.braledex.secrets, written from this project's calls.
package org.braledex.secrets;

/** A secret store has no secret for a purpose. */
public class NoSuchSecretException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public NoSuchSecretException(String message) {
        super(message);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public NoSuchSecretException(String message, Throwable cause) {
        super(message, cause);
    }
}
