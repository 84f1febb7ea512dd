// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ResultCode;

/**
 * The result of a password modify: the password the server generated, if it did.
 */
public final class PasswordModifyExtendedResult extends ExtendedResult {
    private final byte[] generatedPassword;

    PasswordModifyExtendedResult(ResultCode resultCode, byte[] generatedPassword) {
        super(resultCode);
        this.generatedPassword = generatedPassword;
    }

    /** Returns the generated password, or null. */
    public byte[] getGeneratedPassword() {
        return generatedPassword == null ? null : generatedPassword.clone();
    }
}
