/*
 * Decorates an LDAP client socket so every request sent through it gains request-scoped controls
 * before reaching the delegate. A transaction id yields a fresh sub-transaction id control per
 * request, an affinity value yields one control built once and shared, and a proxied authorization
 * control is attached except on bind requests. A null constructor argument disables the matching
 * control.
 */
package org.braledex.opendj.rest2ldap;

import com.braledex.opendj.ldap.controls.AffinityControl;
import com.braledex.opendj.ldap.controls.TransactionIdControl;

import io.reactivex.rxjava3.core.Flowable;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.RequestHandle;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.services.TransactionId;

/**
 * LDAP Client Socket decorator which adds request-scoped controls to all outgoing LDAP requests.
 */
public final class RequestControlLdapClientSocketDecorator extends AbstractLdapClientSocketDecorator {
    private final TransactionId optionalTransactionId;
    private final AffinityControl optionalAffinityControl;
    private final Control optionalProxiedAuthzControl;

    public RequestControlLdapClientSocketDecorator(final LdapClientSocket delegate,
                                            final TransactionId optionalTransactionId,
                                            final String optionalAffinityValue,
                                            final Control optionalProxiedAuthzControl) {
        super(delegate);
        this.optionalTransactionId = optionalTransactionId;
        // The affinity control is built once here from the UTF-8 bytes of the value and reused on
        // every request.
        this.optionalAffinityControl = optionalAffinityValue != null
                ? AffinityControl.newControl(ByteString.valueOfUtf8(optionalAffinityValue), false)
                : null;
        this.optionalProxiedAuthzControl = optionalProxiedAuthzControl;
    }

    @Override
    public Flowable<Response> send(final Request request, final RequestHandle handle) {
        // Controls are added to the request object itself before delegating, so the caller's
        // request is modified.
        return super.send(addControls(request), handle);
    }

    private <R extends Request> R addControls(R request) {
        if (optionalTransactionId != null) {
            // A new sub-transaction id is created on each call, so every outgoing request carries
            // its own id derived from the shared transaction.
            request.addControl(TransactionIdControl.newControl(
                    optionalTransactionId.createSubTransactionId().getValue()));
        }
        if (optionalAffinityControl != null) {
            request.addControl(optionalAffinityControl);
        }
        // Bind requests never receive the proxied authorization control; all other request types
        // do when it is set.
        if (optionalProxiedAuthzControl != null && !(request instanceof BindRequest)) {
            request.addControl(optionalProxiedAuthzControl);
        }
        return request;
    }

}
