/*
 * Wraps each request so that LDAP responses on the request's user connection are delivered on the
 * thread that invoked the filter. For every call, trampoline builds a fresh BlockingScheduler and
 * replaces the user LdapClientSocket in the LdapClientContext with a TrampolineLdapClientSocket,
 * which re-emits responses on that scheduler. It then calls the next handler with the new context
 * and drives the scheduler on the calling thread until the handler's promise finishes. The
 * schema-reading client is passed through unchanged.
 */
package org.braledex.opendj.rest2ldap;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Scheduler;

import java.util.function.Function;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Response;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.opendj.ldap.ConnectionEventListener;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.RequestHandle;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * This filter simulates running all promise code and ldap listener in the invoker thread.
 */
final class InInvokerThreadFilter implements Filter {
    /**
     * One instance is shared; each call builds its own scheduler and context, so the filter keeps
     * no per-request state.
     */
    static final Filter INSTANCE = new InInvokerThreadFilter();

    private InInvokerThreadFilter() {
        // singleton
    }

    @Override
    public Promise<ActionResponse, ResourceException> filterAction(final Context context,
                                                                   final ActionRequest actionRequest,
                                                                   final RequestHandler requestHandler) {
        // The filter methods differ only in which handler method the lambda calls. The lambda
        // receives the trampoline context rather than the original one, so the handler sees the
        // wrapped socket.
        return trampoline(context, ctx -> requestHandler.handleAction(ctx, actionRequest));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(final Context context,
                                                                     final CreateRequest createRequest,
                                                                     final RequestHandler requestHandler) {
        return trampoline(context, ctx -> requestHandler.handleCreate(ctx, createRequest));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(final Context context,
                                                                     final DeleteRequest deleteRequest,
                                                                     final RequestHandler requestHandler) {
        return trampoline(context, ctx -> requestHandler.handleDelete(ctx, deleteRequest));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(final Context context,
                                                                    final PatchRequest patchRequest,
                                                                    final RequestHandler requestHandler) {
        return trampoline(context, ctx -> requestHandler.handlePatch(ctx, patchRequest));
    }

    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(final Context context,
                                                                 final QueryRequest queryRequest,
                                                                 final QueryResourceHandler queryResourceHandler,
                                                                 final RequestHandler requestHandler) {
        return trampoline(context, ctx -> requestHandler.handleQuery(ctx, queryRequest, queryResourceHandler));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(final Context context,
                                                                   final ReadRequest readRequest,
                                                                   final RequestHandler requestHandler) {
        return trampoline(context, ctx -> requestHandler.handleRead(ctx, readRequest));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(final Context context,
                                                                     final UpdateRequest updateRequest,
                                                                     final RequestHandler requestHandler) {
        return trampoline(context, ctx -> requestHandler.handleUpdate(ctx, updateRequest));
    }

    /**
     * Handles requests in the invoker thread to ensure that the promise listener does not end up in a different
     * thread than the invoker one.
     */
    private <T extends Response> Promise<T, ResourceException> trampoline(
            final Context context,
            final Function<Context, Promise<T, ResourceException>> f) {
        BlockingScheduler scheduler = new BlockingScheduler();
        // Requires an LdapClientContext in the chain; the new context is layered on top of the
        // incoming one and keeps the same schema-reading client.
        LdapClientContext ctx = context.asContext(LdapClientContext.class);
        Context trampoline = new LdapClientContext(context,
                ctx.getLdapClientForReadingSchema(),
                new TrampolineLdapClientSocket(ctx.getUserLdapClientSocket(), scheduler));
        // The shutdown hook is attached before execute is entered, so completion of the handler's
        // promise, whether success or failure, is what ends the scheduler's run on this thread.
        Promise<T, ResourceException> response = f.apply(trampoline)
                .thenAlways(scheduler::shutdown);
        // Drives the scheduler from the invoker thread, which is where the observeOn in
        // TrampolineLdapClientSocket hands off each LDAP response.
        scheduler.execute();
        return response;
    }

    /**
     * Delegates everything to the wrapped socket except send, whose response stream is moved onto
     * the per-request scheduler; connection state, listeners and closing stay with the underlying
     * socket.
     */
    private static final class TrampolineLdapClientSocket implements LdapClientSocket {
        private final Scheduler scheduler;
        private final LdapClientSocket socket;

        TrampolineLdapClientSocket(final LdapClientSocket socket, final Scheduler scheduler) {
            this.socket = socket;
            this.scheduler = scheduler;
        }

        @Override
        public Flowable<org.braledex.opendj.ldap.messages.Response> send(final Request request,
                                                                          final RequestHandle handle) {
            // observeOn changes only where downstream subscribers receive responses; the send call
            // itself still runs directly on the underlying socket.
            return socket.send(request, handle)
                         .observeOn(scheduler);
        }

        @Override
        public boolean isValid() {
            return socket.isValid();
        }

        @Override
        public boolean isClosed() {
            return socket.isClosed();
        }

        @Override
        public void addConnectionEventListener(final ConnectionEventListener connectionEventListener) {
            socket.addConnectionEventListener(connectionEventListener);
        }

        @Override
        public void removeConnectionEventListener(final ConnectionEventListener connectionEventListener) {
            socket.removeConnectionEventListener(connectionEventListener);
        }

        @Override
        public void close(final UnbindRequest unbindRequest, final String reason) {
            socket.close(unbindRequest, reason);
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
