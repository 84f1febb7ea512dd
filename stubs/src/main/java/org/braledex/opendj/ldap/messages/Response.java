// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import java.util.List;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;

/**
 * An LDAP response (a search result entry or a result) and its response controls.
 */
public interface Response {
    /** Returns the response controls (a live list). */
    List<Control> getControls();

    /**
     * Decodes the first control of the decoder's OID.
     *
     * @param decoder the decoder
     * @param options the decode options
     * @param <C> the typed control
     * @return the control, or null when the response has none of that OID
     * @throws DecodeException when the control cannot be decoded
     */
    default <C extends Control> C getControl(ControlDecoder<C> decoder, DecodeOptions options)
            throws DecodeException {
        for (Control control : getControls()) {
            if (control.getOid().equals(decoder.getOid())) {
                return decoder.decode(control, options);
            }
        }
        return null;
    }
}
