// Stand-in for org.braledex.opendj.ldap.schema, written from this project's calls.
package org.braledex.opendj.ldap.schema;

import com.unboundid.ldap.sdk.schema.DITContentRuleDefinition;

import java.util.Collection;

/**
 * A DIT content rule of a {@link Schema}: the attribute types an entry of its structural class
 * must, may and must not hold besides those of its object classes.
 */
public final class DitContentRule {
    private final Schema schema;
    private final DITContentRuleDefinition definition;

    DitContentRule(Schema schema, DITContentRuleDefinition definition) {
        this.schema = schema;
        this.definition = definition;
    }

    /**
     * Returns the required attribute types (MUST).
     *
     * @return the required types
     */
    public Collection<AttributeType> getRequiredAttributes() {
        return ObjectClass.resolve(schema, definition.getRequiredAttributes());
    }

    /**
     * Returns the allowed attribute types (MAY).
     *
     * @return the optional types
     */
    public Collection<AttributeType> getOptionalAttributes() {
        return ObjectClass.resolve(schema, definition.getOptionalAttributes());
    }

    /**
     * Returns the prohibited attribute types (NOT).
     *
     * @return the prohibited types
     */
    public Collection<AttributeType> getProhibitedAttributes() {
        return ObjectClass.resolve(schema, definition.getProhibitedAttributes());
    }
}
