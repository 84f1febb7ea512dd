// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

/**
 * The pre-read request control (RFC 4527): the result carries the entry as it was before the change.
 */
public final class PreReadRequestControl {
    private PreReadRequestControl() {
    }

    public static Control newControl(boolean critical, String... attributes) {
        return GenericControl.valueOf(new com.unboundid.ldap.sdk.controls.PreReadRequestControl(critical, attributes));
    }
}
