// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import com.unboundid.ldap.sdk.LDAPException;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.controls.GenericControl;

/**
 * The password modify extended request (RFC 3062), performed by UnboundID's PasswordModifyExtendedRequest.
 */
public final class PasswordModifyExtendedRequest extends ExtendedRequest<PasswordModifyExtendedRequest> {
    private String userIdentity;
    private byte[] oldPassword;
    private byte[] newPassword;

    PasswordModifyExtendedRequest() {
    }

    /** Sets the user identity to "dn:" and the DN; without it, the password of the bound user is changed. */
    public PasswordModifyExtendedRequest setUserIdentity(Dn dn) {
        this.userIdentity = "dn:" + dn;
        return this;
    }

    public PasswordModifyExtendedRequest setOldPassword(byte[] oldPassword) {
        this.oldPassword = oldPassword;
        return this;
    }

    public PasswordModifyExtendedRequest setNewPassword(byte[] newPassword) {
        this.newPassword = newPassword;
        return this;
    }

    @Override
    public com.unboundid.ldap.sdk.ExtendedRequest toUnboundId() {
        return new com.unboundid.ldap.sdk.extensions.PasswordModifyExtendedRequest(userIdentity, oldPassword,
                newPassword, GenericControl.toUnboundId(getControls()));
    }

    @Override
    public ExtendedResult decodeResult(com.unboundid.ldap.sdk.ExtendedResult result) throws LDAPException {
        byte[] generated = new com.unboundid.ldap.sdk.extensions.PasswordModifyExtendedResult(result)
                .getGeneratedPasswordBytes();
        return new PasswordModifyExtendedResult(ResultCode.valueOf(result.getResultCode().intValue()), generated);
    }
}
