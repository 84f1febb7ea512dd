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

    /** Returns the user identity ("dn:" and a DN), or null for the bound user. */
    public String getUserIdentity() {
        return userIdentity;
    }

    public PasswordModifyExtendedRequest setUserIdentity(String userIdentity) {
        this.userIdentity = userIdentity;
        return this;
    }

    /** Sets the user identity to "dn:" and the DN. */
    public PasswordModifyExtendedRequest setUserIdentity(Dn dn) {
        return setUserIdentity("dn:" + dn);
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
                newPassword, getControls().stream().map(GenericControl::toUnboundId)
                                          .toArray(com.unboundid.ldap.sdk.Control[]::new));
    }

    @Override
    public ExtendedResult decodeResult(com.unboundid.ldap.sdk.ExtendedResult result) throws LDAPException {
        byte[] generated = new com.unboundid.ldap.sdk.extensions.PasswordModifyExtendedResult(result)
                .getGeneratedPasswordBytes();
        return new PasswordModifyExtendedResult(ResultCode.valueOf(result.getResultCode().intValue()), generated);
    }
}
