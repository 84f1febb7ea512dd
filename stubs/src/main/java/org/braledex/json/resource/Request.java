// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.http.routing.Version;
import org.braledex.json.JsonPointer;

/**
 * What every request kind has: the resource path, the fields asked for, additional parameters
 * and the requested resource API version. The kinds are the seven subclasses in this package.
 */
public abstract class Request {

    private ResourcePath resourcePath = ResourcePath.empty();
    private final List<JsonPointer> fields = new ArrayList<>();
    private final Map<String, String> additionalParameters = new LinkedHashMap<>();
    private Version resourceVersion;

    Request() {
        // Only the kinds in this package.
    }

    Request(Request other) {
        resourcePath = other.resourcePath;
        fields.addAll(other.fields);
        additionalParameters.putAll(other.additionalParameters);
        resourceVersion = other.resourceVersion;
    }

    /** Returns a copy of this request, of the same kind. */
    abstract Request copy();

    /** Returns the resource path. */
    public ResourcePath getResourcePathObject() {
        return resourcePath;
    }

    /** Sets the resource path (IllegalArgumentException when the path is malformed). */
    public Request setResourcePath(String path) {
        return setResourcePath(ResourcePath.valueOf(path));
    }

    /** Sets the resource path. */
    public Request setResourcePath(ResourcePath path) {
        this.resourcePath = path == null ? ResourcePath.empty() : path;
        return this;
    }

    /** Returns the fields asked for; empty means all. */
    public List<JsonPointer> getFields() {
        return Collections.unmodifiableList(fields);
    }

    /** Adds fields. */
    public Request addField(JsonPointer... pointers) {
        Collections.addAll(fields, pointers);
        return this;
    }

    /** Returns an additional parameter (null when absent). */
    public String getAdditionalParameter(String name) {
        return additionalParameters.get(name);
    }

    /** Sets an additional parameter. */
    public Request setAdditionalParameter(String name, String value) {
        if (value == null) {
            additionalParameters.remove(name);
        } else {
            additionalParameters.put(name, value);
        }
        return this;
    }

    /** Returns the requested resource API version (null when none was asked for). */
    public Version getResourceVersion() {
        return resourceVersion;
    }

    /** Sets the requested resource API version (null for none). */
    public Request setResourceVersion(Version version) {
        this.resourceVersion = version;
        return this;
    }
}
