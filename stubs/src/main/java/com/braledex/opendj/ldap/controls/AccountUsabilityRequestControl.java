// Stand-in for com.braledex.opendj.ldap.controls, written from this project's calls.
package com.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.GenericControl;

/**
 * The account usability request control (OID 1.3.6.1.4.1.42.2.27.9.5.8, no value): asks the server to add an
 * {@link AccountUsabilityResponseControl} to each entry returned.
 */
public final class AccountUsabilityRequestControl {
    public static final String OID = "1.3.6.1.4.1.42.2.27.9.5.8";

    private AccountUsabilityRequestControl() {
    }

    public static Control newControl(boolean critical) {
        return GenericControl.newControl(OID, critical);
    }
}
