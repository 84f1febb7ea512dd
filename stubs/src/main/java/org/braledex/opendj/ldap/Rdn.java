// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.schema.Schema;

/**
 * A relative distinguished name over UnboundID's {@link RDN}, printed as given.
 */
public final class Rdn {
    private final RDN rdn;

    Rdn(RDN rdn) {
        this.rdn = rdn;
    }

    /**
     * Parses an RDN; the values are compared without schema, case and spaces ignored. A malformed one gives a
     * LocalizedIllegalArgumentException.
     */
    public static Rdn valueOf(String rdn, Schema schema) {
        try {
            return new Rdn(new RDN(rdn));
        } catch (LDAPException e) {
            throw new LocalizedIllegalArgumentException(
                    LocalizableMessage.raw("Invalid RDN '%s': %s", rdn, e.getDiagnosticMessage()), e);
        }
    }

    RDN toUnboundId() {
        return rdn;
    }

    @Override
    public String toString() {
        return rdn.toString();
    }
}
