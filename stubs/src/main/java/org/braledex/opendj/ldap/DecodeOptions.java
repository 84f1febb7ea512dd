// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

/**
 * Settings for decoding entries and controls: the schema resolver (by default the current default schema).
 */
public final class DecodeOptions {
    public SchemaResolver getSchemaResolver() {
        return SchemaResolver.DEFAULT;
    }
}
