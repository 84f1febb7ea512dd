// Stand-in for org.braledex.services.context, written from this project's calls.
package org.braledex.services.context;

import java.util.Map;

/**
 * Who made a request: the authenticated id and the authorization details.
 */
public final class SecurityContext extends AbstractContext {
    private final String authenticationId;

    /**
     * Creates a security context.
     *
     * @param parent the parent context
     * @param authenticationId the authenticated id, or null
     * @param authorization the authorization details, or null for none
     */
    public SecurityContext(Context parent, String authenticationId, Map<String, Object> authorization) {
        super(parent, "security");
        this.authenticationId = authenticationId;
    }

    /**
     * Returns the authenticated id.
     *
     * @return the id, or null
     */
    public String getAuthenticationId() {
        return authenticationId;
    }
}
