// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/** A request to replace the content of one resource, optionally at an expected revision. */
public final class UpdateRequest extends Request {

    private JsonValue content = new JsonValue(null);
    private String revision;

    UpdateRequest() {
        // See Requests.
    }

    private UpdateRequest(UpdateRequest other) {
        super(other);
        content = other.content;
        revision = other.revision;
    }

    @Override
    UpdateRequest copy() {
        return new UpdateRequest(this);
    }

    /** Returns the new content (never null; it may wrap null). */
    public JsonValue getContent() {
        return content;
    }

    /** Sets the new content. */
    public UpdateRequest setContent(JsonValue content) {
        this.content = content == null ? new JsonValue(null) : content;
        return this;
    }

    /** Returns the expected revision (null for any). */
    public String getRevision() {
        return revision;
    }

    /** Sets the expected revision (null for any). */
    public UpdateRequest setRevision(String revision) {
        this.revision = revision;
        return this;
    }
}
