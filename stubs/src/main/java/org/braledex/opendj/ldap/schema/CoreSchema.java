// Stand-in for org.braledex.opendj.ldap.schema, written from this project's calls.
package org.braledex.opendj.ldap.schema;

import com.unboundid.ldap.sdk.LDAPException;

/**
 * The core schema: UnboundID's standard schema (which already defines numSubordinates) plus the
 * operational etag attribute type.
 */
public final class CoreSchema {
    /**
     * The definition of etag, the entity tag of an entry, which changes whenever the entry does. Its
     * OID is the one the directory stand-in defines, so that both name the same type.
     */
    static final String ETAG_DEFINITION = "( 1.3.6.1.4.1.32473.1.1.1 NAME 'etag' DESC 'Entity tag of the entry' "
            + "EQUALITY caseExactMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE NO-USER-MODIFICATION "
            + "USAGE directoryOperation )";

    private static final Schema INSTANCE = build();

    private CoreSchema() {
    }

    private static Schema build() {
        try {
            return new SchemaBuilder()
                    .addSchema(com.unboundid.ldap.sdk.schema.Schema.getDefaultStandardSchema(), true)
                    .addAttributeType(ETAG_DEFINITION)
                    .toSchema();
        } catch (LDAPException e) {
            throw new IllegalStateException("Cannot read the standard schema", e);
        }
    }

    /**
     * Returns the core schema, which is strict.
     *
     * @return the core schema
     */
    public static Schema getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the objectClass attribute type.
     *
     * @return objectClass
     */
    public static AttributeType getObjectClassAttributeType() {
        return INSTANCE.getAttributeType("objectClass");
    }

    /**
     * Returns the userPassword attribute type.
     *
     * @return userPassword
     */
    public static AttributeType getUserPasswordAttributeType() {
        return INSTANCE.getAttributeType("userPassword");
    }

    /**
     * Returns the etag attribute type.
     *
     * @return etag
     */
    public static AttributeType getEtagAttributeType() {
        return INSTANCE.getAttributeType("etag");
    }

    /**
     * Returns the DN syntax.
     *
     * @return the DN syntax
     */
    public static Syntax getDNSyntax() {
        return INSTANCE.getSyntax(Syntax.DN_OID);
    }
}
