// Stand-in for org.braledex.services.context, written from this project's calls.
package org.braledex.services.context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Who made a request: the authenticated id and the authorization details.
 */
public final class SecurityContext extends AbstractContext {
    private final String authenticationId;
    private final Map<String, Object> authorization;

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
        this.authorization = authorization == null
                ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(authorization));
    }

    /**
     * Returns the authenticated id.
     *
     * @return the id, or null
     */
    public String getAuthenticationId() {
        return authenticationId;
    }

    /**
     * Returns the authorization details.
     *
     * @return an unmodifiable map, never null
     */
    public Map<String, Object> getAuthorization() {
        return authorization;
    }
}
