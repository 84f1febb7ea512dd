// Stand-in for org.braledex.opendj.ldap.schema, written from this project's calls.
package org.braledex.opendj.ldap.schema;

import static org.braledex.i18n.LocalizableMessage.raw;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.AttributeSyntaxDefinition;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.DITContentRuleDefinition;
import com.unboundid.ldap.sdk.schema.MatchingRuleDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.SchemaElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Entry;
import org.braledex.util.Option;
import org.braledex.util.Options;

/**
 * Collects schema definitions (syntaxes, matching rules, attribute types, object classes and DIT
 * content rules, in their RFC 4512 form), keyed by OID, and builds a strict {@link Schema} from
 * them, parsed by UnboundID.
 */
public final class SchemaBuilder {
    private static final String[] KINDS = {
        com.unboundid.ldap.sdk.schema.Schema.ATTR_ATTRIBUTE_SYNTAX,
        com.unboundid.ldap.sdk.schema.Schema.ATTR_MATCHING_RULE,
        com.unboundid.ldap.sdk.schema.Schema.ATTR_ATTRIBUTE_TYPE,
        com.unboundid.ldap.sdk.schema.Schema.ATTR_OBJECT_CLASS,
        com.unboundid.ldap.sdk.schema.Schema.ATTR_DIT_CONTENT_RULE,
    };

    /** For each kind of definition, the definitions by lower-case OID, in the order added. */
    private final Map<String, Map<String, String>> definitions = new LinkedHashMap<>();
    private final Options options = Options.defaultOptions();

    /**
     * Creates an empty builder.
     */
    public SchemaBuilder() {
        for (String kind : KINDS) {
            definitions.put(kind, new LinkedHashMap<>());
        }
    }

    /**
     * Creates a builder holding the definitions of a subschema entry (its ldapSyntaxes,
     * matchingRules, attributeTypes, objectClasses and dITContentRules). Definitions that cannot
     * be parsed are left out.
     *
     * @param subschemaEntry the subschema entry, for example as read from "cn=schema"
     */
    public SchemaBuilder(Entry subschemaEntry) {
        this();
        final com.unboundid.ldap.sdk.Entry entry = new com.unboundid.ldap.sdk.Entry(subschemaEntry.getName().toString());
        for (Attribute attribute : subschemaEntry.getAllAttributes()) {
            final List<byte[]> values = new ArrayList<>();
            for (ByteString value : attribute) {
                values.add(value.toByteArray());
            }
            entry.addAttribute(new com.unboundid.ldap.sdk.Attribute(attribute.getAttributeDescriptionAsString(),
                    values.toArray(new byte[0][])));
        }
        addSchema(new com.unboundid.ldap.sdk.schema.Schema(entry), true);
    }

    /**
     * Adds the definitions of another schema.
     *
     * @param schema the schema whose definitions are added
     * @param overwrite whether its definitions replace those of the same OID already here
     * @return this builder
     */
    public SchemaBuilder addSchema(Schema schema, boolean overwrite) {
        return addSchema(schema.toUnboundId(), overwrite);
    }

    SchemaBuilder addSchema(com.unboundid.ldap.sdk.schema.Schema schema, boolean overwrite) {
        put(KINDS[0], schema.getAttributeSyntaxes(), overwrite);
        put(KINDS[1], schema.getMatchingRules(), overwrite);
        put(KINDS[2], schema.getAttributeTypes(), overwrite);
        put(KINDS[3], schema.getObjectClasses(), overwrite);
        put(KINDS[4], schema.getDITContentRules(), overwrite);
        return this;
    }

    /**
     * Adds or replaces a syntax, such as "( 1.2.3 DESC 'Example' )".
     *
     * @param definition the RFC 4512 definition
     * @return this builder
     * @throws LocalizedIllegalArgumentException when the definition is malformed
     */
    public SchemaBuilder addSyntax(String definition) {
        try {
            return put(KINDS[0], new AttributeSyntaxDefinition(definition));
        } catch (LDAPException e) {
            throw malformed(definition, e);
        }
    }

    /**
     * Adds or replaces a matching rule.
     *
     * @param definition the RFC 4512 definition
     * @return this builder
     * @throws LocalizedIllegalArgumentException when the definition is malformed
     */
    public SchemaBuilder addMatchingRule(String definition) {
        try {
            return put(KINDS[1], new MatchingRuleDefinition(definition));
        } catch (LDAPException e) {
            throw malformed(definition, e);
        }
    }

    /**
     * Adds or replaces an attribute type.
     *
     * @param definition the RFC 4512 definition
     * @return this builder
     * @throws LocalizedIllegalArgumentException when the definition is malformed
     */
    public SchemaBuilder addAttributeType(String definition) {
        try {
            return put(KINDS[2], new AttributeTypeDefinition(definition));
        } catch (LDAPException e) {
            throw malformed(definition, e);
        }
    }

    /**
     * Sets an option of the schema to build, such as {@link SchemaOptions#DEFAULT_SYNTAX_OID}.
     *
     * @param option the option
     * @param value its value
     * @param <T> the type of the value
     * @return this builder
     */
    public <T> SchemaBuilder setOption(Option<T> option, T value) {
        options.set(option, value);
        return this;
    }

    /**
     * Builds a strict schema of the definitions collected.
     *
     * @return the schema
     */
    public Schema toSchema() {
        final com.unboundid.ldap.sdk.Entry entry = new com.unboundid.ldap.sdk.Entry("cn=schema");
        entry.addAttribute("objectClass", "top", "subschema");
        entry.addAttribute("cn", "schema");
        for (Map.Entry<String, Map<String, String>> kind : definitions.entrySet()) {
            if (!kind.getValue().isEmpty()) {
                entry.addAttribute(kind.getKey(), kind.getValue().values());
            }
        }
        return new Schema(new com.unboundid.ldap.sdk.schema.Schema(entry), true,
                options.get(SchemaOptions.DEFAULT_SYNTAX_OID));
    }

    private void put(String kind, Collection<? extends SchemaElement> elements, boolean overwrite) {
        for (SchemaElement element : elements) {
            if (overwrite || !definitions.get(kind).containsKey(oidOf(element))) {
                put(kind, element);
            }
        }
    }

    private SchemaBuilder put(String kind, SchemaElement element) {
        definitions.get(kind).put(oidOf(element), element.toString());
        return this;
    }

    private static String oidOf(SchemaElement element) {
        final String oid;
        if (element instanceof AttributeSyntaxDefinition s) {
            oid = s.getOID();
        } else if (element instanceof MatchingRuleDefinition m) {
            oid = m.getOID();
        } else if (element instanceof AttributeTypeDefinition a) {
            oid = a.getOID();
        } else if (element instanceof ObjectClassDefinition o) {
            oid = o.getOID();
        } else {
            oid = ((DITContentRuleDefinition) element).getOID();
        }
        return oid.toLowerCase(Locale.ROOT);
    }

    private static LocalizedIllegalArgumentException malformed(String definition, LDAPException e) {
        return new LocalizedIllegalArgumentException(
                raw("Malformed schema definition '%s': %s", definition, e.getMessage()), e);
    }
}
