// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/** The JSON result of an action. */
public final class ActionResponse implements Response {

    private final JsonValue content;

    ActionResponse(JsonValue content) {
        this.content = content == null ? new JsonValue(null) : content;
    }

    /** Returns the result (never null; it may wrap null). */
    public JsonValue getJsonContent() {
        return content;
    }
}
