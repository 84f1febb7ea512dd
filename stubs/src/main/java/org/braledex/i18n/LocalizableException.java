// Stand-in for org.braledex.i18n, written from this project's calls.
package org.braledex.i18n;

/**
 * An exception that carries a {@link LocalizableMessage}.
 */
public interface LocalizableException {

    /**
     * Returns the message of this exception.
     *
     * @return the message
     */
    LocalizableMessage getMessageObject();
}
