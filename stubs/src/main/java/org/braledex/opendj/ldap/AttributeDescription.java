// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import static org.braledex.i18n.LocalizableMessage.raw;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.schema.AttributeType;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.ldap.schema.UnknownSchemaElementException;

/**
 * An attribute description: an attribute type and its options, such as "cn;lang-fr". It prints
 * as given; two descriptions are equal when their types are and their options are, ignoring case
 * and order.
 */
public final class AttributeDescription {
    private final String string;
    private final AttributeType type;
    private final Set<String> options;

    private AttributeDescription(String string, AttributeType type, Set<String> options) {
        this.string = string;
        this.type = type;
        this.options = options;
    }

    /**
     * Parses an attribute description against the default schema, which must define its type.
     *
     * @param attributeDescription for example "cn" or "cn;lang-fr"
     * @return the attribute description
     * @throws UnknownSchemaElementException when the default schema does not define the type, or
     *         the description is malformed
     */
    public static AttributeDescription valueOf(String attributeDescription) {
        final Schema schema = Schema.getDefaultSchema();
        if (attributeDescription == null || schema.getAttributeType(attributeDescription.split(";", -1)[0]) == null) {
            throw new UnknownSchemaElementException(raw("Unknown attribute type in '%s'", attributeDescription));
        }
        return valueOf(attributeDescription, schema);
    }

    /**
     * Parses an attribute description against a schema. A non-strict schema gives a placeholder
     * type for an unknown name.
     *
     * @param attributeDescription for example "cn" or "cn;lang-fr"
     * @param schema the schema defining the type
     * @return the attribute description
     * @throws UnknownSchemaElementException when the schema is strict and does not define the type
     * @throws LocalizedIllegalArgumentException when the description is malformed
     */
    public static AttributeDescription valueOf(String attributeDescription, Schema schema) {
        if (attributeDescription == null) {
            throw malformed(null);
        }
        final String[] parts = attributeDescription.split(";", -1);
        if (!parts[0].matches("[A-Za-z0-9][A-Za-z0-9._-]*")) {
            throw malformed(attributeDescription);
        }
        final Set<String> options = new LinkedHashSet<>();
        for (int i = 1; i < parts.length; i++) {
            if (!parts[i].matches("[A-Za-z0-9-]+")) {
                throw malformed(attributeDescription);
            }
            options.add(parts[i]);
        }
        return new AttributeDescription(attributeDescription, schema.getAttributeTypeOrPlaceholder(parts[0]),
                Collections.unmodifiableSet(options));
    }

    /**
     * Returns the description of a type without options, named by the type's first name or OID.
     *
     * @param type the attribute type
     * @return the attribute description
     */
    public static AttributeDescription create(AttributeType type) {
        return new AttributeDescription(type.getNameOrOid(), type, Set.of());
    }

    /**
     * Returns the attribute type.
     *
     * @return the attribute type
     */
    public AttributeType getAttributeType() {
        return type;
    }

    /**
     * Tells whether there are options.
     *
     * @return true when there is at least one option
     */
    public boolean hasOptions() {
        return !options.isEmpty();
    }

    private Set<String> normalizedOptions() {
        final Set<String> normalized = new TreeSet<>();
        for (String option : options) {
            normalized.add(option.toLowerCase(Locale.ROOT));
        }
        return normalized;
    }

    private static LocalizedIllegalArgumentException malformed(String attributeDescription) {
        return new LocalizedIllegalArgumentException(
                raw("The attribute description '%s' is malformed", attributeDescription));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AttributeDescription other
                && type.equals(other.type) && normalizedOptions().equals(other.normalizedOptions());
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + normalizedOptions().hashCode();
    }

    @Override
    public String toString() {
        return string;
    }
}
