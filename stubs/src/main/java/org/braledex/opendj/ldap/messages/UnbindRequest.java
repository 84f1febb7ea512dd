// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

/**
 * An unbind request, sent when a socket is closed.
 */
public final class UnbindRequest extends AbstractRequest<UnbindRequest> {
    UnbindRequest() {
    }
}
