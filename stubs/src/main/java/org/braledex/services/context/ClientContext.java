// Stand-in for org.braledex.services.context, written from this project's calls.
package org.braledex.services.context;

/**
 * Describes the client of a request: its address and whether it came over a secure connection.
 */
public final class ClientContext extends AbstractContext {
    private final boolean secure;

    /**
     * Creates a client context.
     *
     * @param parent the parent context
     * @param remoteAddress the client's address
     * @param secure whether the request came over a secure connection
     */
    public ClientContext(Context parent, String remoteAddress, boolean secure) {
        super(parent, "client");
        this.secure = secure;
    }

    /**
     * Tells whether the request came over a secure connection.
     *
     * @return true when secure
     */
    public boolean isSecure() {
        return secure;
    }
}
