// Stand-in for org.braledex.json.resource.http, written from this project's calls.
package org.braledex.json.resource.http;

import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;

/** Makes the context that an HTTP request's resource request runs in. */
@FunctionalInterface
public interface HttpContextFactory {

    /** Makes the context (ResourceException when no context can be made; it is the HTTP answer). */
    Context createContext(Context parent, org.braledex.http.protocol.Request request) throws ResourceException;
}
