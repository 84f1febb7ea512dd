// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

/**
 * The ManageDsaIT request control (RFC 3296): referral entries are handled as normal entries.
 */
public final class ManageDsaItRequestControl {
    private ManageDsaItRequestControl() {
    }

    public static Control newControl(boolean critical) {
        return GenericControl.valueOf(new com.unboundid.ldap.sdk.controls.ManageDsaITRequestControl(critical));
    }
}
