// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.braledex.opendj.ldap.schema.CoreSchema;
import org.braledex.opendj.ldap.schema.ObjectClass;
import org.braledex.opendj.ldap.schema.Schema;

/**
 * Helpers that read entries against a schema.
 */
public final class Entries {
    /**
     * Ways of telling whether two attributes differ.
     */
    public enum DiffStrategy {
        /** Raw bytes, compared as sets: "Foo" and "foo" differ, value order does not count. */
        COMPARE_BYTES;

        /**
         * Tells whether two attributes hold different values.
         *
         * @param from the first attribute
         * @param to the second attribute
         * @return true when their sets of values differ
         */
        public boolean isDifferent(Attribute from, Attribute to) {
            return !valuesOf(from).equals(valuesOf(to));
        }

        private static Set<ByteString> valuesOf(Attribute attribute) {
            final Set<ByteString> values = new HashSet<>();
            for (ByteString value : attribute) {
                values.add(value);
            }
            return values;
        }
    }

    private Entries() {
    }

    /**
     * Returns the object classes an entry names that the schema defines.
     *
     * @param entry the entry
     * @param schema the schema defining the classes
     * @return the object classes, in the entry's order
     */
    public static Collection<ObjectClass> getObjectClasses(Entry entry, Schema schema) {
        final Set<ObjectClass> classes = new LinkedHashSet<>();
        final Attribute attribute = entry.getAttribute(CoreSchema.getObjectClassAttributeType().toAttributeDescription());
        if (attribute != null) {
            for (ByteString name : attribute) {
                final ObjectClass oc = schema.getObjectClass(name.toString().trim());
                if (oc != null) {
                    classes.add(oc);
                }
            }
        }
        return classes;
    }

    /**
     * Returns the structural object class of an entry, read against the default schema: the
     * most specific of its structural classes.
     *
     * @param entry the entry
     * @return the structural object class, or null when the entry has none
     */
    public static ObjectClass getStructuralObjectClass(Entry entry) {
        final List<ObjectClass> structural = new ArrayList<>();
        for (ObjectClass oc : getObjectClasses(entry, Schema.getDefaultSchema())) {
            if (oc.isStructural()) {
                structural.add(oc);
            }
        }
        ObjectClass result = null;
        for (ObjectClass oc : structural) {
            if (result == null || oc.isDescendantOf(result)) {
                result = oc;
            }
        }
        return result;
    }
}
