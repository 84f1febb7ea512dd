// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.schema.Schema;

/**
 * Chooses the schema that applies to an entry.
 */
@FunctionalInterface
public interface SchemaResolver {
    /** Resolves to the default schema current at each call. */
    SchemaResolver DEFAULT = dn -> Schema.getDefaultSchema();

    Schema resolveSchema(String dn);
}
