// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

/**
 * The permissive modify request control: adding a present value or deleting an absent one is not an error.
 */
public final class PermissiveModifyRequestControl {
    private PermissiveModifyRequestControl() {
    }

    public static Control newControl(boolean critical) {
        return GenericControl.valueOf(new com.unboundid.ldap.sdk.controls.PermissiveModifyRequestControl(critical));
    }
}
