// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.Filter;

/**
 * The assertion request control (RFC 4528): the operation fails with 122 unless the entry matches the filter.
 */
public final class AssertionRequestControl {
    private AssertionRequestControl() {
    }

    public static Control newControl(boolean critical, Filter filter) {
        return GenericControl.valueOf(
                new com.unboundid.ldap.sdk.controls.AssertionRequestControl(filter.toUnboundId(), critical));
    }
}
