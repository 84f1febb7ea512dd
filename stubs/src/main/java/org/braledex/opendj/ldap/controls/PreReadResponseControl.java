// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedHashMapEntry;

/**
 * The pre-read response control (RFC 4527): the entry as it was before the change, decoded with the schema that
 * the decode options resolve for its name.
 */
public final class PreReadResponseControl extends GenericControl {
    public static final String OID = com.unboundid.ldap.sdk.controls.PreReadResponseControl.PRE_READ_RESPONSE_OID;
    public static final ControlDecoder<PreReadResponseControl> DECODER = ControlDecoder.of(OID, (c, options) -> {
        com.unboundid.ldap.sdk.ReadOnlyEntry entry =
                new com.unboundid.ldap.sdk.controls.PreReadResponseControl(c.getOID(), c.isCritical(), c.getValue())
                        .getEntry();
        return new PreReadResponseControl(GenericControl.valueOf(c), LinkedHashMapEntry.valueOf(entry,
                options.getSchemaResolver().resolveSchema(entry.getDN())));
    });

    private final Entry entry;

    private PreReadResponseControl(Control control, Entry entry) {
        super(control.getOid(), control.isCritical(), control.getValue());
        this.entry = entry;
    }

    public Entry getEntry() {
        return entry;
    }
}
