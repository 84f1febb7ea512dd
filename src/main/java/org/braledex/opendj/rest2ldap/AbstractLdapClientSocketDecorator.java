/*
 * Wraps another LDAP client socket and forwards every socket call to it unchanged. A subclass
 * overrides only the calls it must alter and inherits plain delegation for the rest.
 */
package org.braledex.opendj.rest2ldap;

import io.reactivex.rxjava3.core.Flowable;

import org.braledex.opendj.ldap.ConnectionEventListener;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.RequestHandle;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.UnbindRequest;

/** An LDAP client socket that hands everything to the socket it wraps; subclasses change what they need. */
abstract class AbstractLdapClientSocketDecorator implements LdapClientSocket {
    /**
     * Set once in the constructor, and every method below calls it. A null delegate is not
     * rejected here, so the failure would come only at the first forwarded call.
     */
    private final LdapClientSocket delegate;

    AbstractLdapClientSocketDecorator(LdapClientSocket delegate) {
        this.delegate = delegate;
    }

    @Override
    public Flowable<Response> send(Request request, RequestHandle handle) {
        // The returned Flowable is the delegate's own, so responses, errors and the subscriber's
        // cancellation all reach the wrapped socket directly.
        return delegate.send(request, handle);
    }

    @Override
    public boolean isValid() {
        return delegate.isValid();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        delegate.addConnectionEventListener(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        delegate.removeConnectionEventListener(listener);
    }

    @Override
    public void close(UnbindRequest request, String reason) {
        // The two close variants forward separately rather than one calling the other. A subclass
        // that overrides only one leaves the other going straight to the delegate.
        delegate.close(request, reason);
    }

    @Override
    public void close() {
        delegate.close();
    }
}
