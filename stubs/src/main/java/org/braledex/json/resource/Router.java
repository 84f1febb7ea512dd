// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.routing.Version;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A request handler that hands each request to one of its routes.
 * <p>
 * URI routes come first: the best matching template wins (see {@link RouteMatcher}), its handler
 * gets a copy of the request whose resource path is what the template left, and the context is
 * wrapped in a {@link UriRouterContext} with the matched part, the rest and the template variables.
 * Then, when there are version routes, the route of the request's resource version is taken; a
 * request without a version takes the newest one. Otherwise the default route is
 * taken, and without one the request fails with a {@link NotFoundException}.
 */
public final class Router implements RequestHandler {

    private final List<Map.Entry<RouteMatcher, RequestHandler>> uriRoutes = new CopyOnWriteArrayList<>();
    private final ConcurrentNavigableMap<Version, RequestHandler> versionRoutes = new ConcurrentSkipListMap<>();
    private volatile RequestHandler defaultRoute;

    /** Creates a router without routes. */
    public Router() {
        // Routes are added afterwards.
    }

    /** Adds a URI route (from {@link RouteMatchers#requestUriMatcher}). */
    public Router addRoute(RouteMatcher matcher, RequestHandler handler) {
        uriRoutes.add(Map.entry(matcher, handler));
        return this;
    }

    /** Adds a route for a resource API version. */
    public Router addRoute(Version version, RequestHandler handler) {
        versionRoutes.put(version, handler);
        return this;
    }

    /** Sets the handler of requests that no route takes (null for none). */
    public Router setDefaultRoute(RequestHandler handler) {
        this.defaultRoute = handler;
        return this;
    }

    /** Where a request goes: the handler, its context, and its new path (null: unchanged). */
    private static final class Target {
        final RequestHandler handler;
        final Context context;
        final ResourcePath remaining;

        Target(RequestHandler handler, Context context, ResourcePath remaining) {
            this.handler = handler;
            this.context = context;
            this.remaining = remaining;
        }

        @SuppressWarnings("unchecked")
        <R extends Request> R request(R request) {
            if (remaining == null) {
                return request;
            }
            R copy = (R) request.copy();
            copy.setResourcePath(remaining);
            return copy;
        }
    }

    private Target select(Context context, Request request) throws ResourceException {
        ResourcePath path = request.getResourcePathObject();
        RouteMatcher.Match best = null;
        RequestHandler bestHandler = null;
        for (Map.Entry<RouteMatcher, RequestHandler> route : uriRoutes) {
            RouteMatcher.Match match = route.getKey().match(path);
            if (match != null && (best == null || match.isBetterThan(best))) {
                best = match;
                bestHandler = route.getValue();
            }
        }
        if (best != null) {
            ResourcePath remaining = path.tail(best.matched);
            Context routed = new UriRouterContext(context, path.head(best.matched).toString(), remaining.toString(),
                    best.variables);
            return new Target(bestHandler, routed, remaining);
        }
        if (!versionRoutes.isEmpty()) {
            Version version = request.getResourceVersion();
            RequestHandler handler = version != null
                    ? versionRoutes.get(version) : versionRoutes.lastEntry().getValue();
            if (handler != null) {
                return new Target(handler, context, null);
            }
        }
        if (defaultRoute != null) {
            return new Target(defaultRoute, context, null);
        }
        throw new NotFoundException("Resource '" + path + "' not found");
    }

    /** Calls the method of a handler that serves one kind of request. */
    private interface Call<R extends Request, V> {
        Promise<V, ResourceException> call(RequestHandler handler, Context context, R request);
    }

    /** Hands the request to the handler its route selects; a request that no route takes fails. */
    private <R extends Request, V> Promise<V, ResourceException> route(Context context, R request, Call<R, V> call) {
        try {
            Target target = select(context, request);
            return call.call(target.handler, target.context, target.request(request));
        } catch (ResourceException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        return route(context, request, RequestHandler::handleAction);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        return route(context, request, RequestHandler::handleCreate);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        return route(context, request, RequestHandler::handleDelete);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return route(context, request, RequestHandler::handlePatch);
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return route(context, request, (target, routed, query) -> target.handleQuery(routed, query, handler));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return route(context, request, RequestHandler::handleRead);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return route(context, request, RequestHandler::handleUpdate);
    }
}
