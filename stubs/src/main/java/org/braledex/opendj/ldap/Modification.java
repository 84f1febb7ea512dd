// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

/**
 * One change of a modify request: a type and an attribute (a DELETE without values removes the whole attribute).
 */
public final class Modification {
    private final ModificationType modificationType;
    private final Attribute attribute;

    public Modification(ModificationType modificationType, Attribute attribute) {
        this.modificationType = modificationType;
        this.attribute = attribute;
    }

    public ModificationType getModificationType() {
        return modificationType;
    }

    public Attribute getAttribute() {
        return attribute;
    }
}
