// Stand-in for org.braledex.opendj.ldap.schema, written from this project's calls.
package org.braledex.opendj.ldap.schema;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;

/**
 * Thrown when a strict schema is asked for an element that it does not define.
 */
public class UnknownSchemaElementException extends LocalizedIllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception.
     *
     * @param message the message
     */
    public UnknownSchemaElementException(LocalizableMessage message) {
        super(message);
    }
}
