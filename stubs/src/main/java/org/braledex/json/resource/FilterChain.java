// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import java.util.Arrays;
import java.util.List;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/** A request handler that runs its filters in list order and then its target handler. */
public final class FilterChain implements RequestHandler {

    private final RequestHandler target;
    private final List<Filter> filters;
    private final int index;

    /** Creates a chain whose filters run first to last. */
    public FilterChain(RequestHandler target, List<Filter> filters) {
        this(target, List.copyOf(filters), 0);
    }

    /** Creates a chain whose filters run first to last. */
    public FilterChain(RequestHandler target, Filter... filters) {
        this(target, Arrays.asList(filters));
    }

    private FilterChain(RequestHandler target, List<Filter> filters, int index) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        this.target = target;
        this.filters = filters;
        this.index = index;
    }

    private boolean atTarget() {
        return index >= filters.size();
    }

    private Filter filter() {
        return filters.get(index);
    }

    private FilterChain next() {
        return new FilterChain(target, filters, index + 1);
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        return atTarget() ? target.handleAction(context, request) : filter().filterAction(context, request, next());
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        return atTarget() ? target.handleCreate(context, request) : filter().filterCreate(context, request, next());
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        return atTarget() ? target.handleDelete(context, request) : filter().filterDelete(context, request, next());
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return atTarget() ? target.handlePatch(context, request) : filter().filterPatch(context, request, next());
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return atTarget()
                ? target.handleQuery(context, request, handler)
                : filter().filterQuery(context, request, handler, next());
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return atTarget() ? target.handleRead(context, request) : filter().filterRead(context, request, next());
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return atTarget() ? target.handleUpdate(context, request) : filter().filterUpdate(context, request, next());
    }
}
