// Stand-in for org.braledex.i18n, written from this project's calls.
package org.braledex.i18n;

/**
 * An {@link IllegalArgumentException} whose message is a {@link LocalizableMessage}.
 */
public class LocalizedIllegalArgumentException extends IllegalArgumentException implements LocalizableException {
    private static final long serialVersionUID = 1L;

    private final transient LocalizableMessage message;

    /**
     * Creates an exception.
     *
     * @param message the message
     */
    public LocalizedIllegalArgumentException(LocalizableMessage message) {
        super(String.valueOf(message));
        this.message = message;
    }

    /**
     * Creates an exception with a cause.
     *
     * @param message the message
     * @param cause the cause
     */
    public LocalizedIllegalArgumentException(LocalizableMessage message, Throwable cause) {
        super(String.valueOf(message), cause);
        this.message = message;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
