// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

/**
 * Attribute factories.
 */
public final class Attributes {
    private Attributes() {
    }

    /** Returns a new attribute with no values. */
    public static Attribute emptyAttribute(AttributeDescription attributeDescription) {
        return new LinkedAttribute(attributeDescription);
    }
}
