// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

/**
 * A directory entry: a name and its attributes, in the order they were added.
 */
public interface Entry {
    Dn getName();

    Iterable<Attribute> getAllAttributes();

    /** Returns the attribute with exactly this description, or null. */
    Attribute getAttribute(AttributeDescription attributeDescription);

    /** Merges the attribute into the entry; false when no value was added. */
    boolean addAttribute(Attribute attribute);

    int getAttributeCount();

    /**
     * Returns the attribute named so (resolved in the default schema, else compared by name ignoring case), or null.
     */
    default Attribute getAttribute(String attributeDescription) {
        AttributeDescription ad = null;
        try {
            ad = AttributeDescription.valueOf(attributeDescription);
        } catch (RuntimeException e) {
            // unknown in the default schema: compare by name only
        }
        for (Attribute a : getAllAttributes()) {
            if (a.getAttributeDescription().equals(ad)
                    || a.getAttributeDescriptionAsString().equalsIgnoreCase(attributeDescription)) {
                return a;
            }
        }
        return null;
    }

    /** True when the entry has this attribute, or, for a description without options, any of its type. */
    default boolean containsAnyAttributes(AttributeDescription attributeDescription) {
        for (Attribute a : getAllAttributes()) {
            AttributeDescription ad = a.getAttributeDescription();
            if (ad.equals(attributeDescription) || (!attributeDescription.hasOptions()
                    && ad.getAttributeType().equals(attributeDescription.getAttributeType()))) {
                return true;
            }
        }
        return false;
    }

    /** Parses the attribute named so; an absent attribute parses as null. */
    default AttributeParser parseAttribute(String attributeDescription) {
        return new AttributeParser(getAttribute(attributeDescription));
    }
}
