package org.braledex.opendj.rest2ldap;

import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Carries the LDAP connection of a request: the user's socket, already authenticated, on which the
 * request's LDAP operations run, and the client that reads the LDAP schema.
 */
public final class LdapClientContext extends AbstractContext {
    private final LdapClient ldapClientForReadingSchema;
    private final LdapClientSocket userLdapClientSocket;

    public LdapClientContext(Context parent, LdapClient ldapClientForReadingSchema,
            LdapClientSocket userLdapClientSocket) {
        super(parent, "ldapClient");
        this.ldapClientForReadingSchema = ldapClientForReadingSchema;
        this.userLdapClientSocket = userLdapClientSocket;
    }

    public LdapClient getLdapClientForReadingSchema() {
        return ldapClientForReadingSchema;
    }

    public LdapClientSocket getUserLdapClientSocket() {
        return userLdapClientSocket;
    }
}
