// Stand-in for org.braledex.json.resource.http, written from this project's calls.
package org.braledex.json.resource.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.routing.Version;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SortKey;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.services.context.Context;
import org.braledex.util.promise.ExceptionHandler;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.promise.Promises;
import org.braledex.util.query.QueryFilter;

/** The HTTP handler that {@link CrestHttp#newHttpHandler} returns; see there for the mapping. */
final class HttpAdapter implements Handler {

    private static final String FIELDS = "_fields";
    private static final String QUERY_FILTER = "_queryFilter";
    private static final String PAGE_SIZE = "_pageSize";
    private static final String PAGED_RESULTS_COOKIE = "_pagedResultsCookie";
    private static final String PAGED_RESULTS_OFFSET = "_pagedResultsOffset";
    private static final String SORT_KEYS = "_sortKeys";
    private static final String TOTAL_PAGED_RESULTS_POLICY = "_totalPagedResultsPolicy";
    private static final String COUNT_ONLY = "_countOnly";
    private static final String ACTION = "_action";
    private static final Set<String> RESERVED = Set.of(FIELDS, QUERY_FILTER, PAGE_SIZE, PAGED_RESULTS_COOKIE,
            PAGED_RESULTS_OFFSET, SORT_KEYS, TOTAL_PAGED_RESULTS_POLICY, COUNT_ONLY, ACTION, "_prettyPrint");

    private final ConnectionFactory connectionFactory;
    private final HttpContextFactory contextFactory;

    HttpAdapter(ConnectionFactory connectionFactory, HttpContextFactory contextFactory) {
        this.connectionFactory = connectionFactory;
        this.contextFactory = contextFactory;
    }

    @Override
    public Promise<Response, NeverThrowsException> handle(Context parent, Request http) {
        try {
            return dispatch(parent, http);
        } catch (ResourceException | RuntimeException e) {
            return Promises.newResultPromise(errorResponse(e));
        }
    }

    private Promise<Response, NeverThrowsException> dispatch(Context parent, Request http) throws ResourceException {
        Map<String, List<String>> parameters = http.getQueryParameters();
        org.braledex.json.resource.Request request = toRequest(http, parameters, resourcePath(parent, http));
        readCommonParameters(request, http, parameters);
        Context context = contextFactory.createContext(parent, http);
        RequestHandler handler = connectionFactory.getRequestHandler();
        if (request instanceof ReadRequest read) {
            return reply(handler.handleRead(context, read), r -> resourceResponse(Status.OK, r));
        } else if (request instanceof QueryRequest query) {
            List<Object> results = Collections.synchronizedList(new ArrayList<>());
            return reply(handler.handleQuery(context, query, r -> query.isCountOnly() || results.add(resourceJson(r))),
                    r -> queryResponse(r, results));
        } else if (request instanceof CreateRequest create) {
            return reply(handler.handleCreate(context, create), r -> resourceResponse(Status.CREATED, r));
        } else if (request instanceof UpdateRequest update) {
            return reply(handler.handleUpdate(context, update), r -> resourceResponse(Status.OK, r));
        } else if (request instanceof PatchRequest patch) {
            return reply(handler.handlePatch(context, patch), r -> resourceResponse(Status.OK, r));
        } else if (request instanceof DeleteRequest delete) {
            return reply(handler.handleDelete(context, delete), r -> resourceResponse(Status.OK, r));
        } else {
            return reply(handler.handleAction(context, (ActionRequest) request),
                    r -> jsonResponse(Status.OK, r.getJsonContent().getObject()));
        }
    }

    /** The remaining URI of the nearest router context, or else the whole request path. */
    private static ResourcePath resourcePath(Context context, Request http) throws BadRequestException {
        String path;
        if (context != null && context.containsContext(UriRouterContext.class)) {
            path = context.asContext(UriRouterContext.class).getRemainingUri();
        } else {
            path = http.getUri() == null ? null : http.getUri().getRawPath();
        }
        try {
            return ResourcePath.valueOf(path == null ? "" : path);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Malformed resource path '" + path + "': " + e.getMessage(), e);
        }
    }

    private static org.braledex.json.resource.Request toRequest(Request http, Map<String, List<String>> parameters,
            ResourcePath path) throws ResourceException {
        String method = http.getMethod() == null ? "" : http.getMethod().toUpperCase(Locale.ROOT);
        switch (method) {
        case "GET":
            return parameters.containsKey(QUERY_FILTER)
                    ? queryRequest(path, parameters)
                    : Requests.newReadRequest(path.toString());
        case "PUT":
            String ifNoneMatch = http.getHeaders().getFirst("If-None-Match");
            if (ifNoneMatch != null && ifNoneMatch.trim().equals("*")) {
                if (path.isEmpty()) {
                    throw new BadRequestException("A create with PUT needs the new resource's path");
                }
                return Requests.newCreateRequest(path.parent().toString(), path.leaf(), content(http, true));
            }
            return Requests.newUpdateRequest(path.toString(), content(http, true)).setRevision(revision(http));
        case "POST":
            String action = first(parameters, ACTION);
            if (action == null || action.isEmpty()) {
                throw new BadRequestException("A POST request needs an _action parameter");
            }
            return action.equals("create")
                    ? Requests.newCreateRequest(path.toString(), null, content(http, true))
                    : Requests.newActionRequest(path.toString(), action).setContent(content(http, false));
        case "PATCH":
            List<PatchOperation> operations = PatchOperation.valueOfList(content(http, false));
            return Requests.newPatchRequest(path.toString(), operations.toArray(new PatchOperation[0]))
                    .setRevision(revision(http));
        case "DELETE":
            return Requests.newDeleteRequest(path.toString()).setRevision(revision(http));
        default:
            throw ResourceException.newResourceException(405, "The method '" + method + "' is not supported");
        }
    }

    private static QueryRequest queryRequest(ResourcePath path, Map<String, List<String>> parameters)
            throws BadRequestException {
        QueryRequest request = Requests.newQueryRequest(path.toString());
        String value = first(parameters, QUERY_FILTER);
        try {
            request.setQueryFilter(QueryFilter.parse(value));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Malformed query filter '" + value + "': " + e.getMessage(), e);
        }
        request.setPageSize(intParameter(parameters, PAGE_SIZE));
        request.setPagedResultsCookie(first(parameters, PAGED_RESULTS_COOKIE));
        request.setPagedResultsOffset(intParameter(parameters, PAGED_RESULTS_OFFSET));
        request.setCountOnly(Boolean.parseBoolean(first(parameters, COUNT_ONLY)));
        String policy = first(parameters, TOTAL_PAGED_RESULTS_POLICY);
        if (policy != null) {
            try {
                request.setTotalPagedResultsPolicy(CountPolicy.valueOf(policy.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("Unknown " + TOTAL_PAGED_RESULTS_POLICY + " '" + policy + "'", e);
            }
        }
        for (String key : listParameter(parameters, SORT_KEYS)) {
            try {
                request.addSortKey(SortKey.valueOf(key));
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("Malformed sort key '" + key + "'", e);
            }
        }
        return request;
    }

    private static void readCommonParameters(org.braledex.json.resource.Request request, Request http,
            Map<String, List<String>> parameters) throws BadRequestException {
        for (String field : listParameter(parameters, FIELDS)) {
            try {
                request.addField(new JsonPointer(field));
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("Malformed field '" + field + "'", e);
            }
        }
        for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) {
            if (!RESERVED.contains(parameter.getKey()) && !parameter.getValue().isEmpty()) {
                request.setAdditionalParameter(parameter.getKey(), parameter.getValue().get(0));
            }
        }
        String header = http.getHeaders().getFirst("Accept-API-Version");
        if (header != null) {
            for (String part : header.split(",")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase("resource")) {
                    try {
                        request.setResourceVersion(Version.version(part.substring(eq + 1).trim()));
                    } catch (IllegalArgumentException e) {
                        throw new BadRequestException("Malformed Accept-API-Version header '" + header + "'", e);
                    }
                }
            }
        }
    }

    private static String first(Map<String, List<String>> parameters, String name) {
        List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** All values of a parameter, each split at commas, trimmed, empty ones left out. */
    private static List<String> listParameter(Map<String, List<String>> parameters, String name) {
        List<String> list = new ArrayList<>();
        for (String value : parameters.getOrDefault(name, List.of())) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    private static int intParameter(Map<String, List<String>> parameters, String name) throws BadRequestException {
        String value = first(parameters, name);
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new BadRequestException("The parameter " + name + " must be an integer, not '" + value + "'", e);
        }
    }

    /** The If-Match value without quotes; null for none or "*". */
    private static String revision(Request http) {
        String value = http.getHeaders().getFirst("If-Match");
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (value.startsWith("W/")) {
            value = value.substring(2);
        }
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value.isEmpty() || value.equals("*") ? null : value;
    }

    private static JsonValue content(Request http, boolean objectRequired) throws BadRequestException {
        Object json;
        try {
            json = http.getEntity().getJson();
        } catch (IOException e) {
            throw new BadRequestException("The request body is not valid JSON: " + e.getMessage(), e);
        }
        if (objectRequired && !(json instanceof Map)) {
            throw new BadRequestException("The request body must be a JSON object");
        }
        return new JsonValue(json);
    }

    /** Turns the handler's promise into the HTTP answer: a result through onResult, a failure as an error. */
    private static <V> Promise<Response, NeverThrowsException> reply(Promise<V, ResourceException> promise,
            Function<V, Response> onResult) {
        PromiseImpl<Response, NeverThrowsException> answer = PromiseImpl.create();
        ExceptionHandler<Exception> onException = e -> answer.handleResult(errorResponse(e));
        promise.thenOnResultOrException(result -> {
            Response response;
            try {
                response = onResult.apply(result);
            } catch (RuntimeException e) {
                response = errorResponse(e);
            }
            answer.handleResult(response);
        }, onException);
        return answer;
    }

    private static Response resourceResponse(Status status, ResourceResponse resource) {
        Response response = jsonResponse(status, resourceJson(resource));
        if (resource.getRevision() != null) {
            response.getHeaders().put("ETag", "\"" + resource.getRevision() + "\"");
        }
        return response;
    }

    /** The content with _id and _rev first, when they are not null. */
    private static Object resourceJson(ResourceResponse resource) {
        Object content = resource.getContent().getObject();
        if (!(content instanceof Map) && resource.getId() == null && resource.getRevision() == null) {
            return content;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        if (resource.getId() != null) {
            json.put("_id", resource.getId());
        }
        if (resource.getRevision() != null) {
            json.put("_rev", resource.getRevision());
        }
        if (content instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) content).entrySet()) {
                json.putIfAbsent(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return json;
    }

    private static Response queryResponse(QueryResponse query, List<Object> results) {
        Map<String, Object> json = new LinkedHashMap<>();
        synchronized (results) {
            json.put("result", new ArrayList<>(results));
        }
        json.put("resultCount", ((List<?>) json.get("result")).size());
        json.put("pagedResultsCookie", query.getPagedResultsCookie());
        json.put("totalPagedResultsPolicy", query.getTotalPagedResultsPolicy().name());
        json.put("totalPagedResults", query.getTotalPagedResults());
        json.put("remainingPagedResults", query.getRemainingPagedResults());
        return jsonResponse(Status.OK, json);
    }

    /** A ResourceException with its own status; anything else as a 500. */
    private static Response errorResponse(Exception e) {
        ResourceException error = e instanceof ResourceException
                ? (ResourceException) e
                : new InternalServerErrorException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        Status status;
        try {
            status = Status.valueOf(error.getCode());
        } catch (IllegalArgumentException invalidCode) {
            status = Status.INTERNAL_SERVER_ERROR;
        }
        return jsonResponse(status, error.toJsonValue().getObject());
    }

    private static Response jsonResponse(Status status, Object json) {
        Response response = new Response(status);
        response.getHeaders().put("Content-Type", "application/json");
        response.getEntity().setJson(json);
        return response;
    }
}
