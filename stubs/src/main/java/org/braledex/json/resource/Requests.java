// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/** Factories and copies of requests. Paths are parsed with {@link ResourcePath#valueOf(String)}. */
public final class Requests {

    private Requests() {
    }

    /** Returns an action request. */
    public static ActionRequest newActionRequest(String resourcePath, String action) {
        ActionRequest request = new ActionRequest().setAction(action);
        request.setResourcePath(resourcePath);
        return request;
    }

    /** Returns a create request whose new id the handler chooses. */
    public static CreateRequest newCreateRequest(String containerPath, JsonValue content) {
        return newCreateRequest(containerPath, null, content);
    }

    /** Returns a create request; a null new id lets the handler choose. */
    public static CreateRequest newCreateRequest(String containerPath, String newResourceId, JsonValue content) {
        CreateRequest request = new CreateRequest().setNewResourceId(newResourceId).setContent(content);
        request.setResourcePath(containerPath);
        return request;
    }

    /** Returns a read request. */
    public static ReadRequest newReadRequest(String resourcePath) {
        ReadRequest request = new ReadRequest();
        request.setResourcePath(resourcePath);
        return request;
    }

    /** Returns an update request. */
    public static UpdateRequest newUpdateRequest(String resourcePath, JsonValue content) {
        UpdateRequest request = new UpdateRequest().setContent(content);
        request.setResourcePath(resourcePath);
        return request;
    }

    /** Returns a delete request. */
    public static DeleteRequest newDeleteRequest(String resourcePath) {
        DeleteRequest request = new DeleteRequest();
        request.setResourcePath(resourcePath);
        return request;
    }

    /** Returns a patch request. */
    public static PatchRequest newPatchRequest(String resourcePath, PatchOperation... operations) {
        PatchRequest request = new PatchRequest().addPatchOperation(operations);
        request.setResourcePath(resourcePath);
        return request;
    }

    /** Returns a query request, without a filter. */
    public static QueryRequest newQueryRequest(String resourcePath) {
        QueryRequest request = new QueryRequest();
        request.setResourcePath(resourcePath);
        return request;
    }

    /** Copies a request. */
    public static ActionRequest copyOfActionRequest(ActionRequest request) {
        return request.copy();
    }

    /** Copies a request. */
    public static CreateRequest copyOfCreateRequest(CreateRequest request) {
        return request.copy();
    }

    /** Copies a request. */
    public static ReadRequest copyOfReadRequest(ReadRequest request) {
        return request.copy();
    }

    /** Copies a request. */
    public static UpdateRequest copyOfUpdateRequest(UpdateRequest request) {
        return request.copy();
    }

    /** Copies a request. */
    public static DeleteRequest copyOfDeleteRequest(DeleteRequest request) {
        return request.copy();
    }

    /** Copies a request. */
    public static PatchRequest copyOfPatchRequest(PatchRequest request) {
        return request.copy();
    }

    /** Copies a request. */
    public static QueryRequest copyOfQueryRequest(QueryRequest request) {
        return request.copy();
    }
}
