// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.schema.Schema;

/**
 * A distinguished name over UnboundID's {@link DN}: {@link #toString()} keeps the spelling it was given, equality
 * compares normalised forms.
 */
public final class Dn {
    private static final Dn ROOT = new Dn(DN.NULL_DN);
    private final DN dn;

    private Dn(DN dn) {
        this.dn = dn;
    }

    public static Dn emptyDn() {
        return ROOT;
    }

    /** Parses a DN; a malformed one gives a LocalizedIllegalArgumentException. */
    public static Dn valueOf(String dn) {
        try {
            return new Dn(new DN(dn));
        } catch (LDAPException e) {
            throw new LocalizedIllegalArgumentException(
                    LocalizableMessage.raw("Invalid DN '%s': %s", dn, e.getDiagnosticMessage()), e);
        }
    }

    /** Parses a DN; the values are compared without schema, case and spaces ignored. */
    public static Dn valueOf(String dn, Schema schema) {
        return valueOf(dn);
    }

    static Dn valueOf(DN dn) {
        return dn.isNullDN() ? ROOT : new Dn(dn);
    }

    /** Returns the parent: the root DN for a one-RDN DN, null for the root DN. */
    public Dn parent() {
        if (dn.isNullDN()) {
            return null;
        }
        DN parent = dn.getParent();
        return parent == null ? ROOT : new Dn(parent);
    }

    /** Returns the leaf RDN, null for the root DN. */
    public Rdn rdn() {
        RDN rdn = dn.getRDN();
        return rdn == null ? null : new Rdn(rdn);
    }

    public Dn child(Rdn rdn) {
        return new Dn(new DN(rdn.toUnboundId(), dn));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dn && dn.equals(((Dn) o).dn);
    }

    @Override
    public int hashCode() {
        return dn.hashCode();
    }

    @Override
    public String toString() {
        return dn.toString();
    }
}
