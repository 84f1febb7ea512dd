// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

/**
 * The post-read request control (RFC 4527): the result carries the entry as it is after the change.
 */
public final class PostReadRequestControl {
    private PostReadRequestControl() {
    }

    public static Control newControl(boolean critical, String... attributes) {
        return GenericControl.valueOf(new com.unboundid.ldap.sdk.controls.PostReadRequestControl(critical, attributes));
    }
}
