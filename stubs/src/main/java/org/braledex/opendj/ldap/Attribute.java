// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import java.util.NoSuchElementException;

/**
 * An attribute: a description and a set of values, kept in the order they were added.
 */
public interface Attribute extends Iterable<ByteString> {
    AttributeDescription getAttributeDescription();

    default String getAttributeDescriptionAsString() {
        return getAttributeDescription().toString();
    }

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    /** Returns the first value; NoSuchElementException when there is none. */
    default ByteString firstValue() {
        if (isEmpty()) {
            throw new NoSuchElementException("Attribute " + getAttributeDescriptionAsString() + " has no value");
        }
        return iterator().next();
    }

    default AttributeParser parse() {
        return new AttributeParser(this);
    }

    /** Adds a value, converted by {@link ByteString#valueOfObject}; false when it was there already. */
    boolean add(Object value);
}
