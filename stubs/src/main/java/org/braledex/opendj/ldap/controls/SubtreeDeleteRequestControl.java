// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

/**
 * The subtree delete request control: a delete removes the entry and all its subordinates.
 */
public final class SubtreeDeleteRequestControl {
    private SubtreeDeleteRequestControl() {
    }

    public static Control newControl(boolean critical) {
        return GenericControl.valueOf(new com.unboundid.ldap.sdk.controls.SubtreeDeleteRequestControl(critical));
    }
}
