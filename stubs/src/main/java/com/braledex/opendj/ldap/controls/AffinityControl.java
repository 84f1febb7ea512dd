// Stand-in for com.braledex.opendj.ldap.controls, written from this project's calls.
package com.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.controls.GenericControl;

/**
 * The affinity control (OID 1.3.6.1.4.1.36733.2.1.5.2): requests with the same value should go to the same server.
 */
public final class AffinityControl extends GenericControl {
    public static final String OID = "1.3.6.1.4.1.36733.2.1.5.2";

    private AffinityControl(ByteString value, boolean critical) {
        super(OID, critical, value);
    }

    public static AffinityControl newControl(ByteString value, boolean critical) {
        return new AffinityControl(value, critical);
    }
}
