// Stand-in for com.braledex.opendj.ldap.controls, written from this project's calls.
package com.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.GenericControl;

/**
 * The password quality advice request control (OID 1.3.6.1.4.1.36733.2.1.5.5, no value): asks the server to explain
 * why a new password is refused.
 */
public final class PasswordQualityAdviceRequestControl {
    public static final String OID = "1.3.6.1.4.1.36733.2.1.5.5";

    private PasswordQualityAdviceRequestControl() {
    }

    public static Control newControl(boolean critical) {
        return GenericControl.newControl(OID, critical);
    }
}
