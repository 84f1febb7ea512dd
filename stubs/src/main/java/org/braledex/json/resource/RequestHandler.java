// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/** Handles the seven kinds of request; each answer is a promise that fails with a ResourceException. */
public interface RequestHandler {

    /** Runs an action. */
    Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request);

    /** Creates a resource. */
    Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request);

    /** Deletes a resource. */
    Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request);

    /** Patches a resource. */
    Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request);

    /** Runs a query; the resources go to the handler before the promise completes. */
    Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler);

    /** Reads a resource. */
    Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request);

    /** Updates a resource. */
    Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request);
}
