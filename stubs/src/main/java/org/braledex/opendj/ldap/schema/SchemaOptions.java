// Stand-in for org.braledex.opendj.ldap.schema, written from this project's calls.
package org.braledex.opendj.ldap.schema;

import org.braledex.util.Option;

/**
 * The options of a {@link SchemaBuilder}.
 */
public final class SchemaOptions {
    /**
     * The OID of the syntax used by attribute types whose syntax the schema does not define. Null
     * (the default) keeps the declared syntax OID.
     */
    public static final Option<String> DEFAULT_SYNTAX_OID = Option.of(String.class, null);

    private SchemaOptions() {
    }
}
