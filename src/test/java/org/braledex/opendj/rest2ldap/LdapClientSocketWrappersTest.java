/*
 * Sends LDAP requests through wrappers around a socket that records every request and answers each
 * one on a new thread. One test checks the controls RequestControlLdapClientSocketDecorator adds:
 * every request gets a transaction id control, and only non-bind requests get proxied
 * authorization. The other runs a read through InInvokerThreadFilter. It checks that the handler's
 * response mapping runs on the thread that called the filter, even though the socket emits on
 * another thread, and that the promise is complete when the filter returns.
 */
package org.braledex.opendj.rest2ldap;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.opendj.ldap.controls.TransactionIdControl;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.opendj.ldap.ConnectionEventListener;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.RequestHandle;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ProxiedAuthorizationV2RequestControl;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.services.TransactionId;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.Promise;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The controls that {@link RequestControlLdapClientSocketDecorator} adds, and the thread in which
 * {@link InInvokerThreadFilter} handles responses.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LdapClientSocketWrappersTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty list of
     * sent requests.
     */
    private final RecordingSocket socket = new RecordingSocket();

    /**
     * A base-object search with an always-true filter; its content does not matter, it only serves
     * as a request that is not a bind.
     */
    private static org.braledex.opendj.ldap.messages.SearchRequest search() {
        return org.braledex.opendj.ldap.messages.Requests.newSearchRequest(
                Dn.valueOf("dc=example,dc=com"), SearchScope.BASE_OBJECT, Filter.alwaysTrue());
    }

    @Test
    void everyRequestGetsFreshSubTransactionIdAndOnlyNonBindsGetProxiedAuthorization() {
        Control proxiedAuthz = ProxiedAuthorizationV2RequestControl.newControl("dn:uid=bjensen,dc=example,dc=com");
        LdapClientSocket decorated =
                new RequestControlLdapClientSocketDecorator(socket, new TransactionId("tx"), null, proxiedAuthz);
        // Requests are sent in a known order, two searches then a bind, so the indexes below refer
        // to them.
        decorated.send(search());
        decorated.send(search());
        decorated.send(org.braledex.opendj.ldap.messages.Requests.newSimpleBindRequest(
                "uid=bjensen,dc=example,dc=com", "secret".getBytes()));

        Set<String> subTransactionIds = new HashSet<>();
        // Each request must carry exactly one transaction id control derived from "tx". Collecting
        // them in a set and finding three entries shows every request got its own sub-transaction
        // id.
        for (Request request : socket.sent) {
            List<String> ids = request.getControls().stream()
                    .filter(control -> control.getOid().equals(TransactionIdControl.OID))
                    .map(control -> control.getValue().toString()).toList();
            assertEquals(1, ids.size());
            assertTrue(ids.get(0).startsWith("tx/"), ids.get(0));
            subTransactionIds.add(ids.get(0));
        }
        assertEquals(3, subTransactionIds.size());
        assertTrue(socket.sent.get(0).getControls().contains(proxiedAuthz));
        assertTrue(socket.sent.get(1).getControls().contains(proxiedAuthz));
        // The bind, sent third, is the only request left without the proxied authorization
        // control.
        assertFalse(socket.sent.get(2).getControls().contains(proxiedAuthz));
    }

    @Test
    void responseHandlingRunsInInvokingThread() throws Exception {
        AtomicReference<Thread> handlingThread = new AtomicReference<>();
        RequestHandler handler = RxRequestHandlerAdapter.toRequestHandler(new AbstractRequestHandler() {
            @Override
            public Single<ResourceResponse> handleRead(Context context, ReadRequest request) {
                // The socket is taken from the context, and lastOrError maps the final response;
                // the thread running that map is recorded.
                return Utils.ldapClientSocketFrom(context).send(search()).lastOrError().map(result -> {
                    handlingThread.set(Thread.currentThread());
                    return Responses.newResourceResponse("example", null, json(object()));
                });
            }
        });
        // The context holds the recording socket and no LDAP client.
        Context context = new LdapClientContext(new RootContext(), null, socket);

        Promise<ResourceResponse, ResourceException> promise =
                InInvokerThreadFilter.INSTANCE.filterRead(context, Requests.newReadRequest("example"), handler);

        // The socket emits on a new thread, so the promise being done as soon as filterRead
        // returns shows the filter waited for the response on the calling thread.
        assertTrue(promise.isDone());
        assertEquals("example", promise.getOrThrow(1, SECONDS).getId());
        // The mapping ran on the test's own thread, not on the thread the socket emitted from.
        assertSame(Thread.currentThread(), handlingThread.get());
    }

    /** Records the requests it is sent; answers each with a success result emitted on another thread. */
    private static final class RecordingSocket implements LdapClientSocket {
        final List<Request> sent = new CopyOnWriteArrayList<>();

        @Override
        public Flowable<Response> send(Request request, RequestHandle handle) {
            sent.add(request);
            // subscribeOn makes each subscription emit on a newly created thread, so any response
            // handling not moved back by the filter would run there.
            return Flowable.<Response>just(org.braledex.opendj.ldap.messages.Responses.newResult(ResultCode.SUCCESS))
                           .subscribeOn(Schedulers.newThread());
        }

        @Override
        public boolean isValid() {
            // The socket always reports itself as valid and open.
            return true;
        }

        @Override
        public boolean isClosed() {
            return false;
        }

        @Override
        public void addConnectionEventListener(ConnectionEventListener listener) {
        }

        @Override
        public void removeConnectionEventListener(ConnectionEventListener listener) {
        }

        @Override
        public void close(UnbindRequest request, String reason) {
        }

        @Override
        public void close() {
        }
    }
}
