// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

import java.util.List;

import org.braledex.opendj.ldap.SortKey;

/**
 * The server-side sort request control (RFC 2891).
 */
public final class ServerSideSortRequestControl {
    private ServerSideSortRequestControl() {
    }

    public static Control newControl(boolean critical, List<SortKey> keys) {
        return GenericControl.valueOf(new com.unboundid.ldap.sdk.controls.ServerSideSortRequestControl(critical,
                keys.stream().map(SortKey::toUnboundId).toArray(com.unboundid.ldap.sdk.controls.SortKey[]::new)));
    }
}
