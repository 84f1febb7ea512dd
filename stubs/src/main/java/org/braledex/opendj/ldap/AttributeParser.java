// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import java.util.LinkedHashSet;
import java.util.Set;

import org.braledex.util.Function;

/**
 * Reads the values of an attribute, which may be absent: an absent or empty attribute gives null (or an empty set).
 */
public final class AttributeParser {
    private final Attribute attribute;

    AttributeParser(Attribute attribute) {
        this.attribute = attribute;
    }

    private ByteString first() {
        return attribute == null || attribute.isEmpty() ? null : attribute.firstValue();
    }

    /** Applies the function to the first value; null when there is none. */
    public <T, E extends Exception> T as(Function<ByteString, ? extends T, E> function) throws E {
        ByteString first = first();
        return first == null ? null : function.apply(first);
    }

    public String asString() {
        ByteString first = first();
        return first == null ? null : first.toString();
    }

    /** The first value as an integer; NumberFormatException when it is not one. */
    public Integer asInteger() {
        String s = asString();
        return s == null ? null : Integer.valueOf(s.trim());
    }

    public Set<String> asSetOfString() {
        Set<String> set = new LinkedHashSet<>();
        if (attribute != null) {
            attribute.forEach(v -> set.add(v.toString()));
        }
        return set;
    }
}
