// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

/**
 * Identifies a request sent on a socket; the socket records the message id here once the request is sent.
 */
public final class RequestHandle {
    private volatile int messageId = -1;

    public static RequestHandle newRequestHandle() {
        return new RequestHandle();
    }

    /** Returns the LDAP message id, or -1 before the request is sent. */
    public int getMessageId() {
        return messageId;
    }

    void setMessageId(int messageId) {
        this.messageId = messageId;
    }
}
