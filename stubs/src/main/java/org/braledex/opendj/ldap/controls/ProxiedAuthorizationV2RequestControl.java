// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

/**
 * The proxied authorization v2 request control (RFC 4370), always critical: the operation runs as the given identity.
 */
public final class ProxiedAuthorizationV2RequestControl {
    private ProxiedAuthorizationV2RequestControl() {
    }

    public static Control newControl(String authorizationId) {
        return GenericControl.valueOf(
                new com.unboundid.ldap.sdk.controls.ProxiedAuthorizationV2RequestControl(authorizationId));
    }
}
