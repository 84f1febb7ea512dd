// Stand-in for org.braledex.http.swagger, written from this project's calls.
package org.braledex.http.swagger;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.Map;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Answers a request whose query has the {@value #API_PARAMETER} parameter with the API description, as JSON, from
 * the producer in the request's {@link ApiProducerContext}. Every other request, and any request without that context,
 * goes on to the next handler.
 */
public final class OpenApiRequestFilter implements Filter {

    /** The query parameter that asks for the API description. */
    public static final String API_PARAMETER = "_api";

    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .defaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL,
                    JsonInclude.Include.NON_NULL))
            .build();

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        if (!request.getQueryParameters().containsKey(API_PARAMETER)
                || !context.containsContext(ApiProducerContext.class)) {
            return next.handle(context, request);
        }
        Object description = context.asContext(ApiProducerContext.class).getApiProducer().newApiDescription();
        Response response;
        try {
            byte[] json = MAPPER.writeValueAsBytes(description);
            response = new Response(Status.OK);
            response.getEntity().setBytes(json);
        } catch (JsonProcessingException e) {
            response = new Response(Status.INTERNAL_SERVER_ERROR);
            response.getEntity().setJson(Map.of("code", 500, "reason", "Internal Server Error",
                    "message", "Cannot write the API description: " + e.getMessage()));
        }
        response.getHeaders().put("Content-Type", "application/json");
        return Promises.newResultPromise(response);
    }
}
