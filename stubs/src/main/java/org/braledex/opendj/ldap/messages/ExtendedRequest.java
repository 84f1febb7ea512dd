// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import com.unboundid.ldap.sdk.LDAPException;

/**
 * An extended request; it converts itself to UnboundID's form and reads UnboundID's result into its own.
 *
 * @param <R> the request type
 */
public abstract class ExtendedRequest<R extends ExtendedRequest<R>> extends AbstractRequest<R> {
    ExtendedRequest() {
    }

    /** Returns a new UnboundID extended request carrying this request's controls. */
    public abstract com.unboundid.ldap.sdk.ExtendedRequest toUnboundId();

    /** Decodes the server's answer into the result type of this operation (without its controls). */
    public abstract ExtendedResult decodeResult(com.unboundid.ldap.sdk.ExtendedResult result) throws LDAPException;
}
