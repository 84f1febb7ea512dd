// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Result;

/**
 * Thrown when a single-entry search found more than one entry.
 */
public final class MultipleEntriesFoundException extends LdapException {
    private static final long serialVersionUID = 1L;

    MultipleEntriesFoundException(Result result, Throwable cause) {
        super(result, cause);
    }
}
