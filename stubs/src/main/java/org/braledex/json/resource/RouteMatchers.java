// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.http.routing.DefaultVersionBehaviour;
import org.braledex.http.routing.ResourceApiVersionBehaviourManager;
import org.braledex.http.routing.RoutingMode;
import org.braledex.services.context.AbstractContext;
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
     * Returns a filter that tells the version routes of the routers after it what a request without a
     * resource version gets: the manager's default version behaviour, read per request (LATEST: the newest
     * version route, OLDEST: the oldest, NONE: a bad request). Requests that name a version go to that
     * version's route, or to the default route when no route has it.
     */
    public static Filter resourceApiVersionContextFilter(ResourceApiVersionBehaviourManager manager) {
        return new VersionFilter(manager);
    }

    /** Carries the default version behaviour from the filter to the routers. */
    static final class VersionBehaviourContext extends AbstractContext {
        private final DefaultVersionBehaviour defaultVersionBehaviour;

        VersionBehaviourContext(Context parent, DefaultVersionBehaviour defaultVersionBehaviour) {
            super(parent, "resourceApiVersionBehaviour");
            this.defaultVersionBehaviour = defaultVersionBehaviour;
        }

        DefaultVersionBehaviour getDefaultVersionBehaviour() {
            return defaultVersionBehaviour;
        }
    }

    /** Wraps each request's context in a {@link VersionBehaviourContext}. */
    private static final class VersionFilter implements Filter {
        private final ResourceApiVersionBehaviourManager manager;

        VersionFilter(ResourceApiVersionBehaviourManager manager) {
            this.manager = manager;
        }

        private Context wrap(Context context) {
            return new VersionBehaviourContext(context, manager.getDefaultVersionBehaviour());
        }

        @Override
        public Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request,
                RequestHandler next) {
            return next.handleAction(wrap(context), request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request,
                RequestHandler next) {
            return next.handleCreate(wrap(context), request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request,
                RequestHandler next) {
            return next.handleDelete(wrap(context), request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request,
                RequestHandler next) {
            return next.handlePatch(wrap(context), request);
        }

        @Override
        public Promise<QueryResponse, ResourceException> filterQuery(Context context, QueryRequest request,
                QueryResourceHandler handler, RequestHandler next) {
            return next.handleQuery(wrap(context), request, handler);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterRead(Context context, ReadRequest request,
                RequestHandler next) {
            return next.handleRead(wrap(context), request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request,
                RequestHandler next) {
            return next.handleUpdate(wrap(context), request);
        }
    }
}
