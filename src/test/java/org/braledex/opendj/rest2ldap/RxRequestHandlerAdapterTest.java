/*
 * Drives request handlers built by RxRequestHandlerAdapter.toRequestHandler from reactive
 * handlers, and checks the promises they return. A query is fed a Flowable of resources ending in
 * a closing query response. The test's resource handler records each resource in received and
 * returns a fixed answer, so each test can see how many resources were handed over before the
 * promise settled. Errors, thrown exceptions, an empty action and a read-only wrapper are checked
 * for the status or response they produce.
 */
package org.braledex.opendj.rest2ldap;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newQueryResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Response;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.Promise;
import org.junit.jupiter.api.Test;

/**
 * The promise side of {@link RxRequestHandlerAdapter}, and the operations that an
 * {@link AbstractRequestHandler} (here a {@link ReadOnlyRequestHandler}) leaves to handleRequest.
 */
class RxRequestHandlerAdapterTest {
    private static final Context CONTEXT = new RootContext();
    private final ResourceResponse alice = newResourceResponse("alice", "1", json(object()));
    private final ResourceResponse bob = newResourceResponse("bob", "1", json(object()));
    /**
     * Filled by the resource handler in query. JUnit creates a new test instance for each test
     * method, so the list starts empty in every test.
     */
    private final List<ResourceResponse> received = new ArrayList<>();

    /**
     * Builds a handler whose query emits the given responses and whose action completes empty; it
     * overrides no other operation.
     */
    private static RequestHandler adapt(Flowable<Response> queryResults) {
        return RxRequestHandlerAdapter.toRequestHandler(new AbstractRequestHandler() {
            @Override
            public Flowable<Response> handleQuery(Context context, QueryRequest request) {
                return queryResults;
            }

            @Override
            public Maybe<ActionResponse> handleAction(Context context, ActionRequest request) {
                return Maybe.empty();
            }
        });
    }

    /**
     * Runs a query on users. The resource handler records every resource it receives and returns
     * more each time, so passing false asks the adapter to stop after the first resource.
     */
    private Promise<QueryResponse, ResourceException> query(Flowable<Response> results, boolean more) {
        return adapt(results).handleQuery(CONTEXT, Requests.newQueryRequest("users"), resource -> {
            received.add(resource);
            return more;
        });
    }

    @Test
    void queryHandsResourcesInOrderAndSettlesWithClosingResponse() throws Exception {
        // Both resources reach the handler in emission order. The trailing QueryResponse is not a
        // resource, so it becomes the promise's value, here with the paged results cookie "next".
        var promise = query(Flowable.just(alice, bob, newQueryResponse("next")), true);
        assertEquals("next", promise.getOrThrow(1, SECONDS).getPagedResultsCookie());
        assertEquals(List.of(alice, bob), received);
    }

    @Test
    void resourceHandlerReturningFalseStopsTheQuery() throws Exception {
        // Because the handler returns false for alice, bob is never handed over, yet the promise
        // still settles without error within one second.
        var promise = query(Flowable.just(alice, bob, newQueryResponse("next")), false);
        promise.getOrThrow(1, SECONDS);
        assertEquals(List.of(alice), received);
    }

    @Test
    void queryErrorBecomesResourceException() {
        // alice is delivered before the stream fails with NO_SUCH_OBJECT, which the promise
        // reports as a 404 resource exception.
        var promise = query(Flowable.<Response>just(alice)
                .concatWith(Flowable.error(LdapException.newLdapException(ResultCode.NO_SUCH_OBJECT))), true);
        ResourceException e = assertThrows(ResourceException.class, () -> promise.getOrThrow(1, SECONDS));
        assertEquals(404, e.getCode());
        assertEquals(List.of(alice), received);
    }

    @Test
    void exceptionThrownByTheHandlerFailsThePromise() {
        RequestHandler handler = RxRequestHandlerAdapter.toRequestHandler(new AbstractRequestHandler() {
            @Override
            public Single<ResourceResponse> handleRead(Context context, ReadRequest request) {
                // Thrown directly instead of being returned as a failed Single. The adapter must
                // still turn it into a failed promise, here with 400 for a JSON value error.
                throw new JsonValueException(json(null), "/newId: Expecting a value");
            }
        });
        ResourceException e = assertThrows(ResourceException.class,
                () -> handler.handleRead(CONTEXT, Requests.newReadRequest("users/alice")).getOrThrow(1, SECONDS));
        assertEquals(400, e.getCode());
    }

    @Test
    void emptyActionGivesEmptyActionResponse() throws Exception {
        // Maybe.empty from handleAction yields an action response whose JSON content is an empty
        // object, not a failure.
        ActionResponse response = adapt(Flowable.empty())
                .handleAction(CONTEXT, Requests.newActionRequest("users", "noop")).getOrThrow(1, SECONDS);
        assertEquals(Map.of(), response.getJsonContent().getObject());
    }

    @Test
    void readOnlyHandlerRefusesCreateAndDelegatesRead() throws Exception {
        // ReadOnlyRequestHandler wraps a delegate that implements only read. Create is refused
        // with 400 and a message mentioning read-only, while read reaches the delegate and returns
        // the same alice object.
        RequestHandler handler = RxRequestHandlerAdapter.toRequestHandler(
                new ReadOnlyRequestHandler(new AbstractRequestHandler() {
                    @Override
                    public Single<ResourceResponse> handleRead(Context context, ReadRequest request) {
                        return Single.just(alice);
                    }
                }));
        ResourceException e = assertThrows(ResourceException.class, () -> handler
                .handleCreate(CONTEXT, Requests.newCreateRequest("users", json(object()))).getOrThrow(1, SECONDS));
        assertEquals(400, e.getCode());
        assertTrue(e.getMessage().contains("read-only"), e.getMessage());
        assertSame(alice, handler.handleRead(CONTEXT, Requests.newReadRequest("users/alice")).getOrThrow(1, SECONDS));
    }
}
