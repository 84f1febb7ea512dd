// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

/**
 * Thrown when a control or a protocol element cannot be decoded.
 */
public final class DecodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
