// Stand-in for org.braledex.http.protocol, written from this project's calls.
package org.braledex.http.protocol;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An HTTP request: method, URI, headers and entity. */
public final class Request {

    private String method;
    private URI uri;
    private final Headers headers = new Headers();
    private final Entity entity = new Entity();

    /** Creates an empty request. */
    public Request() {
        // Nothing set yet.
    }

    /**
     * Returns the method.
     *
     * @return the method, such as "GET"
     */
    public String getMethod() {
        return method;
    }

    /**
     * Sets the method.
     *
     * @param method the method, such as "GET"
     * @return this
     */
    public Request setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * Returns the URI.
     *
     * @return the URI
     */
    public URI getUri() {
        return uri;
    }

    /**
     * Sets the URI.
     *
     * @param uri the URI
     * @return this
     */
    public Request setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Returns the query parameters, decoded from the URI's raw query.
     *
     * @return a new map of names to values, in the order they appear
     */
    public Map<String, List<String>> getQueryParameters() {
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        String query = uri == null ? null : uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return parameters;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return parameters;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * Returns the headers.
     *
     * @return the changeable headers
     */
    public Headers getHeaders() {
        return headers;
    }

    /**
     * Returns the entity.
     *
     * @return the changeable entity
     */
    public Entity getEntity() {
        return entity;
    }
}
