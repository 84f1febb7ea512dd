/*
 * Supplies a default for each of the seven Rx operations, and each default wraps the Throwable
 * from handleRequest in an error source of the matching kind. A concrete resource overrides just
 * the operations it supports. It can change how the others are rejected by overriding
 * handleRequest alone. The error is built when the handler method is called, not when the returned
 * source is subscribed.
 */
package org.braledex.opendj.rest2ldap;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Response;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.services.context.Context;

/**
 * An Rx request handler whose operations, unless overridden, fail with the error that
 * {@link #handleRequest(Context, Request)} returns.
 */
abstract class AbstractRequestHandler implements RxRequestHandlerAdapter.RxRequestHandler {

    @Override
    public Maybe<ActionResponse> handleAction(Context context, ActionRequest request) {
        // The Maybe signals an error rather than completing empty, so the adapter's empty-object
        // default for actions is not applied.
        return Maybe.error(handleRequest(context, request));
    }

    @Override
    public Single<ResourceResponse> handleCreate(Context context, CreateRequest request) {
        return Single.error(handleRequest(context, request));
    }

    @Override
    public Single<ResourceResponse> handleDelete(Context context, DeleteRequest request) {
        return Single.error(handleRequest(context, request));
    }

    @Override
    public Single<ResourceResponse> handlePatch(Context context, PatchRequest request) {
        return Single.error(handleRequest(context, request));
    }

    @Override
    public Flowable<Response> handleQuery(Context context, QueryRequest request) {
        // The Flowable fails before emitting any resource or a closing QueryResponse, so the
        // caller's resource handler is never called.
        return Flowable.error(handleRequest(context, request));
    }

    @Override
    public Single<ResourceResponse> handleRead(Context context, ReadRequest request) {
        return Single.error(handleRequest(context, request));
    }

    @Override
    public Single<ResourceResponse> handleUpdate(Context context, UpdateRequest request) {
        return Single.error(handleRequest(context, request));
    }

    /** The error of every operation that is not overridden: by default, not supported. */
    protected Throwable handleRequest(Context context, Request request) {
        // A new exception is created on each call, so every failed request gets its own instance
        // and stack trace rather than sharing one. Subclasses can return a different
        // ResourceException to change the status for all the operations they leave unimplemented.
        return new NotSupportedException("This operation is not supported by the resource");
    }
}
