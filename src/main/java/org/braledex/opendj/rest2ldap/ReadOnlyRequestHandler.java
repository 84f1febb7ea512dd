/*
 * Wraps a request handler so that query and read requests go straight to the wrapped handler. Any
 * request that reaches handleRequest is answered with a bad request error carrying the read-only
 * endpoint message.
 */
package org.braledex.opendj.rest2ldap;

import static org.braledex.opendj.rest2ldap.Rest2ldapMessages.ERR_READ_ONLY_ENDPOINT;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Response;
import org.braledex.services.context.Context;

final class ReadOnlyRequestHandler extends AbstractRequestHandler {

    private final RxRequestHandlerAdapter.RxRequestHandler delegate;

    ReadOnlyRequestHandler(RxRequestHandlerAdapter.RxRequestHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public Flowable<Response> handleQuery(Context context, QueryRequest request) {
        return delegate.handleQuery(context, request);
    }

    @Override
    public Single<ResourceResponse> handleRead(Context context, ReadRequest request) {
        return delegate.handleRead(context, request);
    }

    @Override
    protected Throwable handleRequest(Context context, Request request) {
        // The error is returned rather than thrown, and the localized message is turned into a
        // plain string for the exception.
        return new BadRequestException(ERR_READ_ONLY_ENDPOINT.get().toString());
    }
}
