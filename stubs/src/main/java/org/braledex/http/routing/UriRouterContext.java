// Stand-in for org.braledex.http.routing, written from this project's calls.
package org.braledex.http.routing;

import java.util.Map;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/** The context a router puts on a request it routed: the part of the path left for the next handler. */
public final class UriRouterContext extends AbstractContext {

    private final String remainingUri;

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
        this.remainingUri = remainingUri;
    }

    /**
     * Returns the part of the path left for the next handler.
     *
     * @return the remaining URI
     */
    public String getRemainingUri() {
        return remainingUri;
    }
}
