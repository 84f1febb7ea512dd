// Stand-in for org.braledex.opendj.ldap.schema, written from this project's calls.
package org.braledex.opendj.ldap.schema;

import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * An object class of a {@link Schema}, over a UnboundID object class definition. Two classes are
 * equal when their OIDs are. Names the schema does not define are left out of the results.
 */
public final class ObjectClass {
    private final Schema schema;
    private final ObjectClassDefinition definition;

    ObjectClass(Schema schema, ObjectClassDefinition definition) {
        this.schema = schema;
        this.definition = definition;
    }

    /**
     * Returns the first name, or the OID when the class has no name.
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
     * Tells whether the class is structural, as it is when its kind is not declared.
     *
     * @return true when structural
     */
    public boolean isStructural() {
        final ObjectClassType type = definition.getObjectClassType(schema.toUnboundId());
        return type == null || type == ObjectClassType.STRUCTURAL;
    }

    /**
     * Returns the direct superior classes.
     *
     * @return the superior classes, in declaration order
     */
    public Collection<ObjectClass> getSuperiorClasses() {
        final List<ObjectClass> superiors = new ArrayList<>();
        for (String name : definition.getSuperiorClasses()) {
            final ObjectClass superior = schema.getObjectClass(name);
            if (superior != null) {
                superiors.add(superior);
            }
        }
        return superiors;
    }

    /**
     * Tells whether this class is the given class or inherits from it.
     *
     * @param other another class
     * @return true when this class is, or descends from, the other
     */
    public boolean isDescendantOf(ObjectClass other) {
        return allClasses().contains(other);
    }

    /**
     * Returns the attribute types this class requires, its own and those of its superiors.
     *
     * @return the required types
     */
    public Collection<AttributeType> getRequiredAttributes() {
        return inherited(ObjectClass::getDeclaredRequiredAttributes);
    }

    /**
     * Returns the attribute types this class allows, its own and those of its superiors.
     *
     * @return the optional types
     */
    public Collection<AttributeType> getOptionalAttributes() {
        return inherited(ObjectClass::getDeclaredOptionalAttributes);
    }

    /**
     * Returns the attribute types this class itself requires (MUST).
     *
     * @return the declared required types
     */
    public Collection<AttributeType> getDeclaredRequiredAttributes() {
        return resolve(schema, definition.getRequiredAttributes());
    }

    /**
     * Returns the attribute types this class itself allows (MAY).
     *
     * @return the declared optional types
     */
    public Collection<AttributeType> getDeclaredOptionalAttributes() {
        return resolve(schema, definition.getOptionalAttributes());
    }

    /** The types that this class and its superiors declare, in the order of {@link #allClasses()}. */
    private Collection<AttributeType> inherited(Function<ObjectClass, Collection<AttributeType>> declared) {
        final Set<AttributeType> types = new LinkedHashSet<>();
        for (ObjectClass oc : allClasses()) {
            types.addAll(declared.apply(oc));
        }
        return types;
    }

    /** Superiors first, each class once; a cycle in the definitions stops at the class seen. */
    private Set<ObjectClass> allClasses() {
        final Set<ObjectClass> classes = new LinkedHashSet<>();
        addWithSuperiors(this, classes, new LinkedHashSet<>());
        return classes;
    }

    private static void addWithSuperiors(ObjectClass oc, Set<ObjectClass> classes, Set<ObjectClass> visiting) {
        if (!visiting.add(oc)) {
            return;
        }
        for (ObjectClass superior : oc.getSuperiorClasses()) {
            addWithSuperiors(superior, classes, visiting);
        }
        classes.add(oc);
    }

    static Collection<AttributeType> resolve(Schema schema, String[] names) {
        final Set<AttributeType> types = new LinkedHashSet<>();
        for (String name : names) {
            final AttributeType type = schema.getAttributeType(name);
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ObjectClass other && getOid().equalsIgnoreCase(other.getOid());
    }

    @Override
    public int hashCode() {
        return getOid().toLowerCase(Locale.ROOT).hashCode();
    }
}
