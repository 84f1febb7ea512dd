// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

import com.unboundid.asn1.ASN1OctetString;

import java.util.List;

import org.braledex.opendj.ldap.ByteString;

/**
 * A control of any OID, and the base of the typed controls; converts to and from UnboundID's controls.
 */
public class GenericControl implements Control {
    private final String oid;
    private final boolean critical;
    private final ByteString value;

    protected GenericControl(String oid, boolean critical, ByteString value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    /** A control without a value. */
    public static GenericControl newControl(String oid, boolean critical) {
        return new GenericControl(oid, critical, null);
    }

    /** A control whose value is converted by {@link ByteString#valueOfObject}; null means no value. */
    public static GenericControl newControl(String oid, boolean critical, Object value) {
        return new GenericControl(oid, critical, value == null ? null : ByteString.valueOfObject(value));
    }

    /** Converts an UnboundID control, keeping its OID, criticality and value. */
    public static GenericControl valueOf(com.unboundid.ldap.sdk.Control control) {
        return new GenericControl(control.getOID(), control.isCritical(),
                control.hasValue() ? ByteString.valueOfBytes(control.getValue().getValue()) : null);
    }

    /** Converts a control to UnboundID's form. */
    public static com.unboundid.ldap.sdk.Control toUnboundId(Control control) {
        return new com.unboundid.ldap.sdk.Control(control.getOid(), control.isCritical(),
                control.getValue() == null ? null : new ASN1OctetString(control.getValue().toByteArray()));
    }

    /** Converts controls to UnboundID's form, in order. */
    public static com.unboundid.ldap.sdk.Control[] toUnboundId(List<Control> controls) {
        return controls.stream().map(GenericControl::toUnboundId).toArray(com.unboundid.ldap.sdk.Control[]::new);
    }

    @Override
    public String getOid() {
        return oid;
    }

    @Override
    public boolean isCritical() {
        return critical;
    }

    @Override
    public ByteString getValue() {
        return value;
    }
}
