// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

/**
 * A server-side sort key: an attribute description and whether the order is reversed.
 */
public final class SortKey {
    private final String attributeDescription;
    private final boolean reverseOrder;

    public SortKey(String attributeDescription, boolean reverseOrder) {
        this.attributeDescription = attributeDescription;
        this.reverseOrder = reverseOrder;
    }

    public com.unboundid.ldap.sdk.controls.SortKey toUnboundId() {
        return new com.unboundid.ldap.sdk.controls.SortKey(attributeDescription, reverseOrder);
    }
}
