// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An attribute holding its values in insertion order, without duplicates (compared byte for byte).
 */
public final class LinkedAttribute implements Attribute {
    private final AttributeDescription attributeDescription;
    private final Set<ByteString> values = new LinkedHashSet<>();

    public LinkedAttribute(AttributeDescription attributeDescription) {
        this.attributeDescription = attributeDescription;
    }

    @Override
    public AttributeDescription getAttributeDescription() {
        return attributeDescription;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean add(Object value) {
        return values.add(ByteString.valueOfObject(value));
    }

    @Override
    public Iterator<ByteString> iterator() {
        return values.iterator();
    }
}
