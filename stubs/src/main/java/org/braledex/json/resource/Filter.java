// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/** Runs before a request handler, for each kind of request, and passes the request on to next. */
public interface Filter {

    /** Filters an action. */
    Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request, RequestHandler next);

    /** Filters a create. */
    Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request, RequestHandler next);

    /** Filters a delete. */
    Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request, RequestHandler next);

    /** Filters a patch. */
    Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request, RequestHandler next);

    /** Filters a query. */
    Promise<QueryResponse, ResourceException> filterQuery(Context context, QueryRequest request,
            QueryResourceHandler handler, RequestHandler next);

    /** Filters a read. */
    Promise<ResourceResponse, ResourceException> filterRead(Context context, ReadRequest request, RequestHandler next);

    /** Filters an update. */
    Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request, RequestHandler next);
}
