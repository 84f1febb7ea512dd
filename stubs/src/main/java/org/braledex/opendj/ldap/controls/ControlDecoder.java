// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;

/**
 * Decodes the response control of one OID into its typed form.
 *
 * @param <C> the typed control
 */
public interface ControlDecoder<C extends Control> {
    String getOid();

    C decode(Control control, DecodeOptions options) throws DecodeException;

    /**
     * Returns a decoder of this OID that hands the control, in UnboundID's form, to the function; whatever the
     * function throws becomes a {@link DecodeException}.
     *
     * @param oid the OID
     * @param function the decoding
     * @param <C> the typed control
     * @return the decoder
     */
    static <C extends Control> ControlDecoder<C> of(String oid, UnboundIdDecoder<C> function) {
        return new ControlDecoder<>() {
            @Override
            public String getOid() {
                return oid;
            }

            @Override
            public C decode(Control control, DecodeOptions options) throws DecodeException {
                try {
                    return function.decode(GenericControl.toUnboundId(control), options);
                } catch (Exception e) {
                    throw new DecodeException("Cannot decode the control " + oid + ": " + e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Decodes a control given in UnboundID's form.
     *
     * @param <C> the typed control
     */
    @FunctionalInterface
    interface UnboundIdDecoder<C> {
        C decode(com.unboundid.ldap.sdk.Control control, DecodeOptions options) throws Exception;
    }
}
