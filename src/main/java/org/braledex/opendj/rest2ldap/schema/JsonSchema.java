package org.braledex.opendj.rest2ldap.schema;

import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.ldap.schema.SchemaBuilder;

/**
 * The LDAP schema elements of JSON attribute values: the JSON syntax, whose values are read and
 * written as JSON, and its matching rules. The schema loader merges them over the server's schema.
 */
public final class JsonSchema {
    private static final String JSON_SYNTAX_OID = "1.3.6.1.4.1.36733.2.1.3.1";

    private static final Schema INSTANCE = new SchemaBuilder()
            .addSyntax("( " + JSON_SYNTAX_OID + " DESC 'Json' )")
            .addMatchingRule("( 1.3.6.1.4.1.36733.2.1.4.1 NAME 'jsonQueryMatch' SYNTAX " + JSON_SYNTAX_OID + " )")
            .addMatchingRule("( 1.3.6.1.4.1.36733.2.1.4.2 NAME 'jsonEqualityMatch' SYNTAX " + JSON_SYNTAX_OID + " )")
            .toSchema();

    public static Schema getInstance() {
        return INSTANCE;
    }

    private JsonSchema() {
        // Static methods only.
    }
}
