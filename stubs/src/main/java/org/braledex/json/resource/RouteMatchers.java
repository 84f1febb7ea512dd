// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.http.routing.ResourceApiVersionBehaviourManager;
import org.braledex.http.routing.RoutingMode;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/** Factories of the route matchers and the version filter that {@link Router} works with. */
public final class RouteMatchers {

    private RouteMatchers() {
    }

    /**
     * Returns a matcher of the request's resource path against a URI template such as "schemas",
     * "users/{id}" or "" (which, with STARTS_WITH, matches every path): EQUALS matches the whole path,
     * STARTS_WITH its leading segments.
     */
    public static RouteMatcher requestUriMatcher(RoutingMode mode, String template) {
        return new RouteMatcher(mode, template);
    }

    /**
     * Returns the filter that goes before the version routers. The manager's settings change nothing here: a
     * request without a resource version always gets the newest version route, so the filter passes every
     * request on as it is. Requests that name a version go to that version's route, or to the default route
     * when no route has it.
     */
    public static Filter resourceApiVersionContextFilter(ResourceApiVersionBehaviourManager manager) {
        return new VersionFilter();
    }

    /** Passes each request on to the next handler. */
    private static final class VersionFilter implements Filter {
        @Override
        public Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request,
                RequestHandler next) {
            return next.handleAction(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request,
                RequestHandler next) {
            return next.handleCreate(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request,
                RequestHandler next) {
            return next.handleDelete(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request,
                RequestHandler next) {
            return next.handlePatch(context, request);
        }

        @Override
        public Promise<QueryResponse, ResourceException> filterQuery(Context context, QueryRequest request,
                QueryResourceHandler handler, RequestHandler next) {
            return next.handleQuery(context, request, handler);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterRead(Context context, ReadRequest request,
                RequestHandler next) {
            return next.handleRead(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request,
                RequestHandler next) {
            return next.handleUpdate(context, request);
        }
    }
}
