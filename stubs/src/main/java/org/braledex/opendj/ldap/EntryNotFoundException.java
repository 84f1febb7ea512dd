// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Result;

/**
 * Thrown when no entry was found (no such object, or a single-entry search without an entry).
 */
public final class EntryNotFoundException extends LdapException {
    private static final long serialVersionUID = 1L;

    EntryNotFoundException(Result result, Throwable cause) {
        super(result, cause);
    }
}
