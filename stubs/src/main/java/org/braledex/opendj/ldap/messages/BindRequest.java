// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import java.util.function.Function;

import org.braledex.opendj.ldap.controls.GenericControl;

/**
 * A bind request (simple or SASL); it builds the UnboundID bind request that performs the bind.
 */
public final class BindRequest extends AbstractRequest<BindRequest> {
    private final Function<com.unboundid.ldap.sdk.Control[], com.unboundid.ldap.sdk.BindRequest> factory;

    BindRequest(Function<com.unboundid.ldap.sdk.Control[], com.unboundid.ldap.sdk.BindRequest> factory) {
        this.factory = factory;
    }

    /** Returns a new UnboundID bind request carrying this request's controls. */
    public com.unboundid.ldap.sdk.BindRequest toUnboundId() {
        return factory.apply(GenericControl.toUnboundId(getControls()));
    }
}
