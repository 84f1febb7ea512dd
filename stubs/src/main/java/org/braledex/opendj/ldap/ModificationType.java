// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

/**
 * The kind of a modification; INCREMENT is RFC 4525's.
 */
public enum ModificationType {
    ADD(com.unboundid.ldap.sdk.ModificationType.ADD),
    DELETE(com.unboundid.ldap.sdk.ModificationType.DELETE),
    REPLACE(com.unboundid.ldap.sdk.ModificationType.REPLACE),
    INCREMENT(com.unboundid.ldap.sdk.ModificationType.INCREMENT);

    private final com.unboundid.ldap.sdk.ModificationType type;

    ModificationType(com.unboundid.ldap.sdk.ModificationType type) {
        this.type = type;
    }

    public com.unboundid.ldap.sdk.ModificationType toUnboundId() {
        return type;
    }
}
