// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/**
 * A request to create a resource in the container at the resource path, under a new id given by
 * the client or, when that is null, chosen by the handler.
 */
public final class CreateRequest extends Request {

    private JsonValue content = new JsonValue(null);
    private String newResourceId;

    CreateRequest() {
        // See Requests.
    }

    private CreateRequest(CreateRequest other) {
        super(other);
        content = other.content;
        newResourceId = other.newResourceId;
    }

    @Override
    CreateRequest copy() {
        return new CreateRequest(this);
    }

    /** Returns the content of the new resource (never null; it may wrap null). */
    public JsonValue getContent() {
        return content;
    }

    /** Sets the content of the new resource. */
    public CreateRequest setContent(JsonValue content) {
        this.content = content == null ? new JsonValue(null) : content;
        return this;
    }

    /** Returns the id the client chose (null when the handler chooses). */
    public String getNewResourceId() {
        return newResourceId;
    }

    /** Sets the id the client chose (null to let the handler choose). */
    public CreateRequest setNewResourceId(String newResourceId) {
        this.newResourceId = newResourceId;
        return this;
    }
}
