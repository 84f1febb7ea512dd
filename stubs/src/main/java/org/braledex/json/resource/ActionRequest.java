// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/** A request to run a named action on a resource, with JSON content. */
public final class ActionRequest extends Request {

    private String action;
    private JsonValue content = new JsonValue(null);

    ActionRequest() {
        // See Requests.
    }

    private ActionRequest(ActionRequest other) {
        super(other);
        action = other.action;
        content = other.content;
    }

    @Override
    ActionRequest copy() {
        return new ActionRequest(this);
    }

    /** Returns the action name. */
    public String getAction() {
        return action;
    }

    /** Sets the action name. */
    public ActionRequest setAction(String action) {
        this.action = action;
        return this;
    }

    /** Returns the content (never null; it may wrap null). */
    public JsonValue getContent() {
        return content;
    }

    /** Sets the content. */
    public ActionRequest setContent(JsonValue content) {
        this.content = content == null ? new JsonValue(null) : content;
        return this;
    }
}
