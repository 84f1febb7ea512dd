// Stand-in for org.braledex.opendj.ldap.schema, written from this project's calls.
package org.braledex.opendj.ldap.schema;

import static org.braledex.i18n.LocalizableMessage.raw;

import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.AttributeUsage;
import com.unboundid.ldap.sdk.schema.DITContentRuleDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;

import java.util.Locale;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchRequest;

/**
 * An LDAP schema: the definitions of a UnboundID schema, looked up by name or OID. A strict
 * schema rejects unknown attribute types; a non-strict one stands a placeholder in for them.
 */
public final class Schema {
    /** The OID of the Directory String syntax. */
    static final String DIRECTORY_STRING_OID = "1.3.6.1.4.1.1466.115.121.1.15";

    private static volatile Schema defaultSchema;

    private final com.unboundid.ldap.sdk.schema.Schema schema;
    private final boolean strict;
    private final String defaultSyntaxOid;

    Schema(com.unboundid.ldap.sdk.schema.Schema schema, boolean strict, String defaultSyntaxOid) {
        this.schema = schema;
        this.strict = strict;
        this.defaultSyntaxOid = defaultSyntaxOid;
    }

    /**
     * Returns the schema used where none is given: the core schema until another is set.
     *
     * @return the default schema
     */
    public static Schema getDefaultSchema() {
        final Schema s = defaultSchema;
        return s != null ? s : CoreSchema.getInstance();
    }

    /**
     * Sets the schema used where none is given; null restores the core schema.
     *
     * @param schema the new default schema
     */
    public static void setDefaultSchema(Schema schema) {
        defaultSchema = schema;
    }

    /**
     * Returns a new base-object search of the subschema entry that asks for its definitions.
     *
     * @param subschemaDn the DN of the subschema entry, for example "cn=schema"
     * @return a new, changeable search request
     */
    public static SearchRequest getReadSchemaSearchRequest(Dn subschemaDn) {
        return Requests.newSearchRequest(subschemaDn, SearchScope.BASE_OBJECT,
                Filter.valueOf("(objectClass=subschema)"),
                "ldapSyntaxes", "matchingRules", "attributeTypes", "objectClasses", "dITContentRules");
    }

    /**
     * Returns the attribute type of that name or OID.
     *
     * @param nameOrOid a name or OID, in any case
     * @return the attribute type, or null when this schema does not define it
     */
    public AttributeType getAttributeType(String nameOrOid) {
        final AttributeTypeDefinition definition = nameOrOid != null ? schema.getAttributeType(nameOrOid) : null;
        return definition != null ? new AttributeType(this, definition) : null;
    }

    /**
     * Returns the attribute type of that name or OID, or, in a non-strict schema, a placeholder
     * for an unknown name: a multi-valued user attribute of the Directory String syntax.
     *
     * @param nameOrOid a name or OID, in any case
     * @return the attribute type
     * @throws UnknownSchemaElementException when this schema is strict and does not define it
     */
    public AttributeType getAttributeTypeOrPlaceholder(String nameOrOid) {
        final AttributeType type = getAttributeType(nameOrOid);
        if (type != null) {
            return type;
        } else if (strict) {
            throw new UnknownSchemaElementException(raw("The attribute type '%s' is not defined in the schema",
                    nameOrOid));
        }
        return new AttributeType(this, new AttributeTypeDefinition(nameOrOid.toLowerCase(Locale.ROOT) + "-oid",
                new String[] { nameOrOid }, null, false, null, null, null, null, DIRECTORY_STRING_OID,
                false, false, false, AttributeUsage.USER_APPLICATIONS, null));
    }

    /**
     * Returns the object class of that name or OID.
     *
     * @param nameOrOid a name or OID, in any case
     * @return the object class, or null when this schema does not define it
     */
    public ObjectClass getObjectClass(String nameOrOid) {
        final ObjectClassDefinition definition = nameOrOid != null ? schema.getObjectClass(nameOrOid) : null;
        return definition != null ? new ObjectClass(this, definition) : null;
    }

    /**
     * Returns the syntax of that OID. Values of a syntax are converted by its OID, so an OID that
     * the schema does not define still gives a syntax (whose values are strings).
     *
     * @param oid the syntax OID
     * @return the syntax
     */
    public Syntax getSyntax(String oid) {
        return new Syntax(oid);
    }

    /**
     * Returns the DIT content rule of a structural object class.
     *
     * @param structuralClass the structural object class
     * @return the rule, or null when there is none
     */
    public DitContentRule getDitContentRule(ObjectClass structuralClass) {
        final DITContentRuleDefinition definition = schema.getDITContentRule(structuralClass.getOid());
        return definition != null ? new DitContentRule(this, definition) : null;
    }

    /**
     * Returns this schema with placeholders for unknown attribute types.
     *
     * @return a non-strict schema with the same definitions
     */
    public Schema asNonStrictSchema() {
        return strict ? new Schema(schema, false, defaultSyntaxOid) : this;
    }

    /**
     * Returns the UnboundID schema that holds the definitions.
     *
     * @return the UnboundID schema
     */
    public com.unboundid.ldap.sdk.schema.Schema toUnboundId() {
        return schema;
    }

    /**
     * Returns the syntax OID that stands in for undefined syntaxes.
     *
     * @return the OID, or null
     */
    String getDefaultSyntaxOid() {
        return defaultSyntaxOid;
    }
}
