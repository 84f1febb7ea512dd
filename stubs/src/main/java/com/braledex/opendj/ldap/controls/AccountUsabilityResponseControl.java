// Stand-in for com.braledex.opendj.ldap.controls, written from this project's calls.
package com.braledex.opendj.ldap.controls;

import com.unboundid.ldap.sdk.unboundidds.controls.AccountUsableResponseControl;

import org.braledex.opendj.ldap.controls.ControlDecoder;
import org.braledex.opendj.ldap.controls.GenericControl;

/**
 * The account usability response control (OID 1.3.6.1.4.1.42.2.27.9.5.8), decoded by UnboundID's
 * {@link AccountUsableResponseControl}. The account is locked when the seconds before unlock are reported; the int
 * getters give a negative number when the server reported nothing.
 */
public final class AccountUsabilityResponseControl extends GenericControl {
    public static final ControlDecoder<AccountUsabilityResponseControl> DECODER =
            ControlDecoder.of(AccountUsabilityRequestControl.OID, (c, options) -> new AccountUsabilityResponseControl(
                    GenericControl.valueOf(c), new AccountUsableResponseControl(c.getOID(), c.isCritical(),
                                                                                c.getValue())));

    private final AccountUsableResponseControl control;

    private AccountUsabilityResponseControl(GenericControl raw, AccountUsableResponseControl control) {
        super(raw.getOid(), raw.isCritical(), raw.getValue());
        this.control = control;
    }

    public boolean isInactive() {
        return control.isInactive();
    }

    public boolean isLocked() {
        return control.getSecondsUntilUnlock() >= 0;
    }

    public boolean isExpired() {
        return control.passwordIsExpired();
    }

    public boolean isReset() {
        return control.mustChangePassword();
    }

    public int getSecondsBeforeUnlock() {
        return control.getSecondsUntilUnlock();
    }

    public int getRemainingGraceLogins() {
        return control.getRemainingGraceLogins();
    }

    public int getSecondsBeforeExpiration() {
        return control.getSecondsUntilExpiration();
    }
}
