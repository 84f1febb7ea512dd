/*
 * Bridges a reactive request handler to the promise-based RequestHandler. Each operation defers
 * the Rx call, subscribes to it once, and settles a new promise with the single value, or with the
 * ResourceException from Rest2Ldap.asResourceException. An action that completes empty gets a
 * response holding an empty JSON object. A query streams each resource to the caller's resource
 * handler, and its last QueryResponse settles the promise.
 */
package org.braledex.opendj.rest2ldap;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.function.Supplier;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Response;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;

/**
 * Adapts an Rx request handler to the promise-based {@link RequestHandler}. Errors become resource
 * exceptions through {@link Rest2Ldap#asResourceException(Throwable)}.
 */
final class RxRequestHandlerAdapter {

    /** A request handler whose results are Rx sources. */
    interface RxRequestHandler {
        /**
         * May complete empty; the adapter then answers with an action response holding an empty
         * JSON object.
         */
        Maybe<ActionResponse> handleAction(Context context, ActionRequest request);

        Single<ResourceResponse> handleCreate(Context context, CreateRequest request);

        Single<ResourceResponse> handleDelete(Context context, DeleteRequest request);

        Single<ResourceResponse> handlePatch(Context context, PatchRequest request);

        /** Emits the resources found, then the closing {@link QueryResponse}. */
        Flowable<Response> handleQuery(Context context, QueryRequest request);

        Single<ResourceResponse> handleRead(Context context, ReadRequest request);

        Single<ResourceResponse> handleUpdate(Context context, UpdateRequest request);
    }

    /**
     * Each returned method calls toPromise, which subscribes at once, so the Rx work starts as
     * soon as the operation is invoked.
     */
    static RequestHandler toRequestHandler(RxRequestHandler handler) {
        return new RequestHandler() {
            @Override
            public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
                // defaultIfEmpty turns the Maybe into the Single that toPromise needs, so an empty
                // result becomes {} instead of an error.
                return toPromise(() -> handler.handleAction(context, request)
                                              .defaultIfEmpty(Responses.newActionResponse(json(object()))));
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
                return toPromise(() -> handler.handleCreate(context, request));
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
                return toPromise(() -> handler.handleDelete(context, request));
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
                return toPromise(() -> handler.handlePatch(context, request));
            }

            // Trace with resources A and B, then QueryResponse Q. A and B are each passed to
            // handleResource. If handleResource returns false for A, takeUntil emits A, cancels
            // the upstream and completes, so B and Q are never seen. ofType then finds no
            // QueryResponse, and last supplies newQueryResponse(null). An error from the source
            // fails the promise, even after some resources were delivered.
            @Override
            public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
                    QueryResourceHandler resourceHandler) {
                // Each resource goes to the resource handler; the closing query response settles
                // the promise.
                return toPromise(() -> handler.handleQuery(context, request)
                                              .takeUntil(response -> response instanceof ResourceResponse
                                                      && !resourceHandler.handleResource((ResourceResponse) response))
                                              .ofType(QueryResponse.class)
                                              .last(Responses.newQueryResponse(null)));
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
                return toPromise(() -> handler.handleRead(context, request));
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
                return toPromise(() -> handler.handleUpdate(context, request));
            }
        };
    }

    /** Calls the handler at subscription, so that an exception it throws fails the promise too. */
    private static <T> Promise<T, ResourceException> toPromise(Supplier<Single<T>> handlerCall) {
        // Created before subscribing so that the callbacks have a target. When the source finishes
        // synchronously, the promise is already settled by the time it is returned.
        PromiseImpl<T, ResourceException> promise = PromiseImpl.create();
        // Single.defer calls the supplier at subscription. If the handler throws instead of
        // returning an error Single, defer catches the exception and it still reaches the error
        // callback. There asResourceException maps it; for example, an LdapException with result
        // code 32 becomes a 404.
        Single.defer(handlerCall::get).subscribe(promise::handleResult, error -> promise.handleException(Rest2Ldap.asResourceException(error)));
        return promise;
    }

    private RxRequestHandlerAdapter() {
        // Static methods only.
    }
}
