// Stand-in for org.braledex.opendj.ldap.schema, written from this project's calls.
package org.braledex.opendj.ldap.schema;

import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.AttributeUsage;

import java.util.Locale;

import org.braledex.opendj.ldap.AttributeDescription;

/**
 * An attribute type of a {@link Schema}, over a UnboundID attribute type definition. Two types
 * are equal when their OIDs are.
 */
public final class AttributeType {
    private final Schema schema;
    private final AttributeTypeDefinition definition;

    AttributeType(Schema schema, AttributeTypeDefinition definition) {
        this.schema = schema;
        this.definition = definition;
    }

    /**
     * Returns the first name, or the OID when the type has no name.
     *
     * @return the name or OID
     */
    public String getNameOrOid() {
        return definition.getNameOrOID();
    }

    /**
     * Returns the OID.
     *
     * @return the OID
     */
    public String getOid() {
        return definition.getOID();
    }

    /**
     * Tells whether attributes of this type hold one value at most.
     *
     * @return true when single-valued
     */
    public boolean isSingleValue() {
        return definition.isSingleValued();
    }

    /**
     * Tells whether the usage is other than userApplications.
     *
     * @return true when operational
     */
    public boolean isOperational() {
        return definition.getUsage() != AttributeUsage.USER_APPLICATIONS;
    }

    /**
     * Tells whether the type is collective.
     *
     * @return true when collective
     */
    public boolean isCollective() {
        return definition.isCollective();
    }

    /**
     * Tells whether the type is obsolete.
     *
     * @return true when obsolete
     */
    public boolean isObsolete() {
        return definition.isObsolete();
    }

    /**
     * Tells whether users may not change values of this type.
     *
     * @return true when marked NO-USER-MODIFICATION
     */
    public boolean isNoUserModification() {
        return definition.isNoUserModification();
    }

    /**
     * Returns the usage, whose {@code toString()} is its RFC 4512 name such as "directoryOperation".
     *
     * @return the usage
     */
    public AttributeUsage getUsage() {
        return definition.getUsage();
    }

    /**
     * Returns the direct superior type.
     *
     * @return the superior type, or null when there is none or it is undefined
     */
    public AttributeType getSuperiorType() {
        final String superior = definition.getSuperiorType();
        return superior != null ? schema.getAttributeType(superior) : null;
    }

    /**
     * Returns the description.
     *
     * @return the description, "" when there is none
     */
    public String getDescription() {
        final String description = definition.getDescription();
        return description != null ? description : "";
    }

    /**
     * Returns the syntax, inherited from the superior type when not declared. A syntax the schema
     * does not define is replaced by the schema's default syntax when it has one.
     *
     * @return the syntax
     */
    public Syntax getSyntax() {
        final com.unboundid.ldap.sdk.schema.Schema definitions = schema.toUnboundId();
        String oid = definition.getBaseSyntaxOID(definitions);
        final String defaultOid = schema.getDefaultSyntaxOid();
        if (defaultOid != null && (oid == null || definitions.getAttributeSyntax(oid) == null)) {
            oid = defaultOid;
        }
        return schema.getSyntax(oid != null ? oid : Schema.DIRECTORY_STRING_OID);
    }

    /**
     * Returns a description of this type without options.
     *
     * @return the attribute description
     */
    public AttributeDescription toAttributeDescription() {
        return AttributeDescription.create(this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AttributeType other && getOid().equalsIgnoreCase(other.getOid());
    }

    @Override
    public int hashCode() {
        return getOid().toLowerCase(Locale.ROOT).hashCode();
    }
}
