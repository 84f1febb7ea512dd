// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Result;

/**
 * Thrown when the assertion control's filter did not match (result code 122).
 */
public final class AssertionFailureException extends LdapException {
    private static final long serialVersionUID = 1L;

    AssertionFailureException(Result result, Throwable cause) {
        super(result, cause);
    }
}
