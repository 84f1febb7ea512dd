// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.ByteString;

/**
 * A request or response control: an OID, a criticality and an optional encoded value.
 */
public interface Control {
    String getOid();

    boolean isCritical();

    /** Returns the encoded value, or null when the control has none. */
    ByteString getValue();
}
