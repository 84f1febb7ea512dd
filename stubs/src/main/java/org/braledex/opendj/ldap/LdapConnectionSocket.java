// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.AsyncRequestID;
import com.unboundid.ldap.sdk.AsyncResultListener;
import com.unboundid.ldap.sdk.AsyncSearchResultListener;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.DisconnectType;
import com.unboundid.ldap.sdk.LDAPBindException;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultReference;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.net.SocketFactory;

import org.braledex.opendj.ldap.controls.GenericControl;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.DeleteRequest;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.ModifyDnRequest;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.opendj.ldap.schema.Schema;

/**
 * The socket of {@link LdapClient}: one UnboundID {@link LDAPConnection}. Searches and changes use UnboundID's
 * asynchronous API and emit on its reader thread; binds and extended operations, synchronous in UnboundID, run on an
 * RxJava io thread.
 */
final class LdapConnectionSocket implements LdapClientSocket {
    private final LDAPConnection connection;
    private final Consumer<LdapConnectionSocket> onClose;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();

    LdapConnectionSocket(SocketFactory socketFactory, LDAPConnectionOptions options,
                         Consumer<LdapConnectionSocket> onClose) {
        this.onClose = onClose;
        options.setDisconnectHandler((c, host, port, type, message, cause) -> disconnected(type, message, cause));
        this.connection = new LDAPConnection(socketFactory, options);
    }

    LDAPConnection connection() {
        return connection;
    }

    @Override
    public Flowable<Response> send(Request request, RequestHandle handle) {
        if (request instanceof BindRequest) {
            return Single.<Response>fromCallable(() -> doBind((BindRequest) request))
                         .subscribeOn(Schedulers.io()).toFlowable();
        } else if (request instanceof ExtendedRequest) {
            return Single.<Response>fromCallable(() -> extended((ExtendedRequest<?>) request))
                         .subscribeOn(Schedulers.io()).toFlowable();
        }
        return Flowable.create(emitter -> {
            if (closed.get()) {
                emitter.onError(LdapException.newLdapException(ResultCode.CLIENT_SIDE_SERVER_DOWN, "Socket closed"));
                return;
            }
            AtomicBoolean done = new AtomicBoolean();
            com.unboundid.ldap.sdk.Control[] controls = GenericControl.toUnboundId(request.getControls());
            AsyncRequestID id;
            try {
                if (request instanceof SearchRequest) {
                    id = connection.asyncSearch(searchRequest((SearchRequest) request, controls, emitter, done));
                } else {
                    AsyncResultListener listener = (requestId, result) -> complete(emitter, done, result);
                    id = changeRequest(request, controls, listener);
                }
            } catch (LDAPException e) {
                emitter.onError(LdapException.valueOf(e));
                return;
            }
            emitter.setCancellable(() -> {
                if (done.compareAndSet(false, true) && !closed.get()) {
                    try {
                        connection.abandon(id);
                    } catch (LDAPException e) {
                        // the server may have answered meanwhile
                    }
                }
            });
        }, BackpressureStrategy.BUFFER);
    }

    private com.unboundid.ldap.sdk.SearchRequest searchRequest(SearchRequest request,
            com.unboundid.ldap.sdk.Control[] controls, FlowableEmitter<Response> emitter, AtomicBoolean done) {
        Schema schema = Schema.getDefaultSchema().asNonStrictSchema();
        AsyncSearchResultListener listener = new AsyncSearchResultListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void searchEntryReturned(com.unboundid.ldap.sdk.SearchResultEntry entry) {
                emit(emitter, () -> {
                    SearchResultEntry e = Responses.newSearchResultEntry(LinkedHashMapEntry.valueOf(entry, schema));
                    for (com.unboundid.ldap.sdk.Control c : entry.getControls()) {
                        e.getControls().add(GenericControl.valueOf(c));
                    }
                    return e;
                });
            }

            // The reference is discarded in this stub, so a search never emits one, unlike the
            // library, which also passes search result references to the subscriber as responses.
            @Override
            public void searchReferenceReturned(SearchResultReference reference) {
                // references are dropped
            }

            @Override
            public void searchResultReceived(AsyncRequestID requestId, SearchResult result) {
                complete(emitter, done, result);
            }
        };
        // This stub always sends the search with aliases never dereferenced, no time limit and
        // types-only off, whatever the request says, unlike the library, which sends the request's
        // own dereference policy, time limit and types-only flag.
        return new com.unboundid.ldap.sdk.SearchRequest(listener, controls, request.getName().toString(),
                request.getScope().toUnboundId(), DereferencePolicy.NEVER, request.getSizeLimit(), 0, false,
                request.getFilter().toUnboundId(), request.getAttributes().toArray(new String[0]));
    }

    private AsyncRequestID changeRequest(Request request, com.unboundid.ldap.sdk.Control[] controls,
                                         AsyncResultListener listener) throws LDAPException {
        if (request instanceof AddRequest) {
            AddRequest add = (AddRequest) request;
            List<com.unboundid.ldap.sdk.Attribute> attributes = new ArrayList<>();
            add.getAllAttributes().forEach(a -> attributes.add(toUnboundId(a)));
            return connection.asyncAdd(new com.unboundid.ldap.sdk.AddRequest(add.getName().toString(), attributes,
                    controls), listener);
        } else if (request instanceof DeleteRequest) {
            return connection.asyncDelete(new com.unboundid.ldap.sdk.DeleteRequest(
                    ((DeleteRequest) request).getName().toString(), controls), listener);
        } else if (request instanceof ModifyRequest) {
            ModifyRequest modify = (ModifyRequest) request;
            List<com.unboundid.ldap.sdk.Modification> mods = new ArrayList<>();
            for (Modification m : modify.getModifications()) {
                com.unboundid.ldap.sdk.Attribute a = toUnboundId(m.getAttribute());
                mods.add(new com.unboundid.ldap.sdk.Modification(m.getModificationType().toUnboundId(), a.getName(),
                                                                 a.getValueByteArrays()));
            }
            return connection.asyncModify(new com.unboundid.ldap.sdk.ModifyRequest(modify.getName().toString(),
                    mods, controls), listener);
        } else if (request instanceof ModifyDnRequest) {
            ModifyDnRequest modDn = (ModifyDnRequest) request;
            return connection.asyncModifyDN(new com.unboundid.ldap.sdk.ModifyDNRequest(modDn.getName().toString(),
                    modDn.getNewRdn().toString(), modDn.isDeleteOldRdn(),
                    modDn.getNewSuperior() == null ? null : modDn.getNewSuperior().toString(), controls), listener);
        }
        // Compare and any other request type not handled above fail here with NOT_SUPPORTED in
        // this stub, unlike the library, which sends a compare request to the server.
        throw new LDAPException(com.unboundid.ldap.sdk.ResultCode.NOT_SUPPORTED,
                                "Unsupported request " + request.getClass().getSimpleName());
    }

    private BindResult doBind(BindRequest request) throws LdapException {
        com.unboundid.ldap.sdk.BindResult result;
        try {
            result = connection.bind(request.toUnboundId());
        } catch (LDAPBindException e) {
            result = e.getBindResult();
        } catch (LDAPException e) {
            // A bind that the client library refuses before sending, such as one without a
            // password, fails like any other bind; only a lost connection is an error.
            if (!e.getResultCode().isConnectionUsable()) {
                throw LdapException.valueOf(e);
            }
            result = new com.unboundid.ldap.sdk.BindResult(e.toLDAPResult());
        }
        return toResult(result, Responses.newBindResult(code(result)));
    }

    private ExtendedResult extended(ExtendedRequest<?> request) throws LdapException {
        try {
            com.unboundid.ldap.sdk.ExtendedResult result = connection.processExtendedOperation(request.toUnboundId());
            return toResult(result, request.decodeResult(result));
        } catch (LDAPException e) {
            throw LdapException.valueOf(e);
        }
    }

    private static void emit(FlowableEmitter<Response> emitter, java.util.function.Supplier<Response> response) {
        try {
            emitter.onNext(response.get());
        } catch (RuntimeException e) {
            emitter.tryOnError(e);
        }
    }

    /** Emits the final result and completes the flow. */
    private static void complete(FlowableEmitter<Response> emitter, AtomicBoolean done, LDAPResult result) {
        done.set(true);
        emit(emitter, () -> toResult(result, Responses.newResult(code(result))));
        emitter.onComplete();
    }

    private static ResultCode code(LDAPResult result) {
        return ResultCode.valueOf(result.getResultCode());
    }

    private static <R extends Result> R toResult(LDAPResult from, R to) {
        to.setDiagnosticMessage(from.getDiagnosticMessage());
        for (com.unboundid.ldap.sdk.Control c : from.getResponseControls()) {
            to.addControl(GenericControl.valueOf(c));
        }
        return to;
    }

    private static com.unboundid.ldap.sdk.Attribute toUnboundId(Attribute attribute) {
        List<byte[]> values = new ArrayList<>();
        attribute.forEach(v -> values.add(v.toByteArray()));
        return new com.unboundid.ldap.sdk.Attribute(attribute.getAttributeDescriptionAsString(),
                                                    values.toArray(new byte[0][]));
    }

    private void disconnected(DisconnectType type, String message, Throwable cause) {
        if (closed.compareAndSet(false, true)) {
            onClose.accept(this);
            LdapException error = LdapException.newLdapException(ResultCode.CLIENT_SIDE_SERVER_DOWN,
                    message != null ? message : String.valueOf(type), cause);
            boolean notice = type == DisconnectType.SERVER_CLOSED_WITH_NOTICE;
            listeners.forEach(l -> l.handleConnectionError(notice, error));
        }
    }

    @Override
    public boolean isValid() {
        return !closed.get() && connection.isConnected();
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void close(UnbindRequest request, String reason) {
        if (closed.compareAndSet(false, true)) {
            connection.close(GenericControl.toUnboundId(request.getControls()));
            onClose.accept(this);
            listeners.forEach(ConnectionEventListener::handleConnectionClosed);
        }
    }

    @Override
    public void close() {
        close(org.braledex.opendj.ldap.messages.Requests.newUnbindRequest(), null);
    }
}
