// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

/**
 * Told when a socket is closed by its owner or lost.
 */
public interface ConnectionEventListener {
    /** The socket was closed by its owner. */
    void handleConnectionClosed();

    /** The connection was lost or closed by the server. */
    void handleConnectionError(boolean isDisconnectNotification, LdapException error);
}
