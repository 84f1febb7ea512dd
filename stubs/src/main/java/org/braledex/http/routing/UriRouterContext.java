// Stand-in for org.braledex.http.routing, written from this project's calls.
package org.braledex.http.routing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/** The context a router puts on a request it routed: what it matched, what is left, and the template variables. */
public final class UriRouterContext extends AbstractContext {

    private final String matchedUri;
    private final String remainingUri;
    private final Map<String, String> uriTemplateVariables;

    /**
     * Creates a router context.
     *
     * @param parent the parent context
     * @param matchedUri the part of the path that the route matched
     * @param remainingUri the part of the path left for the next handler
     * @param uriTemplateVariables the values of the template variables, such as {@code {id}}
     */
    public UriRouterContext(Context parent, String matchedUri, String remainingUri,
            Map<String, String> uriTemplateVariables) {
        super(parent, "router");
        this.matchedUri = matchedUri;
        this.remainingUri = remainingUri;
        this.uriTemplateVariables = Collections.unmodifiableMap(new LinkedHashMap<>(uriTemplateVariables));
    }

    /**
     * Returns the part of the path that the route matched.
     *
     * @return the matched URI
     */
    public String getMatchedUri() {
        return matchedUri;
    }

    /**
     * Returns the part of the path left for the next handler.
     *
     * @return the remaining URI
     */
    public String getRemainingUri() {
        return remainingUri;
    }

    /**
     * Returns the values of the template variables.
     *
     * @return an unmodifiable map
     */
    public Map<String, String> getUriTemplateVariables() {
        return uriTemplateVariables;
    }
}
