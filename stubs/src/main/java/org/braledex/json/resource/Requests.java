// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/** Factories of requests. Paths are parsed with {@link ResourcePath#valueOf(String)}. */
public final class Requests {

    private Requests() {
    }

    /** Returns an action request. */
    public static ActionRequest newActionRequest(String resourcePath, String action) {
        return at(resourcePath, new ActionRequest().setAction(action));
    }

    /** Returns a create request whose new id the handler chooses. */
    public static CreateRequest newCreateRequest(String containerPath, JsonValue content) {
        return newCreateRequest(containerPath, null, content);
    }

    /** Returns a create request; a null new id lets the handler choose. */
    public static CreateRequest newCreateRequest(String containerPath, String newResourceId, JsonValue content) {
        return at(containerPath, new CreateRequest().setNewResourceId(newResourceId).setContent(content));
    }

    /** Returns a read request. */
    public static ReadRequest newReadRequest(String resourcePath) {
        return at(resourcePath, new ReadRequest());
    }

    /** Returns an update request. */
    public static UpdateRequest newUpdateRequest(String resourcePath, JsonValue content) {
        return at(resourcePath, new UpdateRequest().setContent(content));
    }

    /** Returns a delete request. */
    public static DeleteRequest newDeleteRequest(String resourcePath) {
        return at(resourcePath, new DeleteRequest());
    }

    /** Returns a patch request. */
    public static PatchRequest newPatchRequest(String resourcePath, PatchOperation... operations) {
        return at(resourcePath, new PatchRequest().addPatchOperation(operations));
    }

    /** Returns a query request, without a filter. */
    public static QueryRequest newQueryRequest(String resourcePath) {
        return at(resourcePath, new QueryRequest());
    }

    /** Sets the request's resource path and returns the request. */
    private static <R extends Request> R at(String resourcePath, R request) {
        request.setResourcePath(resourcePath);
        return request;
    }
}
