// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

/**
 * The subentries request control (RFC 3672): visibility true returns only subentries, false only normal entries.
 */
public final class SubentriesRequestControl {
    private SubentriesRequestControl() {
    }

    public static Control newControl(boolean critical, boolean visibility) {
        return GenericControl.valueOf(
                new com.unboundid.ldap.sdk.controls.RFC3672SubentriesRequestControl(visibility, critical));
    }
}
