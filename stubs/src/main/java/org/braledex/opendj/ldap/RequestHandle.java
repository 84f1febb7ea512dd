// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

/**
 * Identifies a request sent on a socket.
 */
public final class RequestHandle {
    public static RequestHandle newRequestHandle() {
        return new RequestHandle();
    }
}
