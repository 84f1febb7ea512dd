// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/** A resource: its id, its revision and its JSON content. */
public final class ResourceResponse implements Response {

    private final String id;
    private final String revision;
    private final JsonValue content;

    ResourceResponse(String id, String revision, JsonValue content) {
        this.id = id;
        this.revision = revision;
        this.content = content == null ? new JsonValue(null) : content;
    }

    /** Returns the id (may be null). */
    public String getId() {
        return id;
    }

    /** Returns the revision (may be null). */
    public String getRevision() {
        return revision;
    }

    /** Returns the content (never null; it may wrap null). */
    public JsonValue getContent() {
        return content;
    }
}
