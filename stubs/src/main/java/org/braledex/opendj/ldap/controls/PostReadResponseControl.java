// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedHashMapEntry;

/**
 * The post-read response control (RFC 4527): the entry as it is after the change, decoded with the schema that
 * the decode options resolve for its name.
 */
public final class PostReadResponseControl extends GenericControl {
    public static final String OID = com.unboundid.ldap.sdk.controls.PostReadResponseControl.POST_READ_RESPONSE_OID;
    public static final ControlDecoder<PostReadResponseControl> DECODER = ControlDecoder.of(OID, (c, options) -> {
        com.unboundid.ldap.sdk.ReadOnlyEntry entry =
                new com.unboundid.ldap.sdk.controls.PostReadResponseControl(c.getOID(), c.isCritical(), c.getValue())
                        .getEntry();
        return new PostReadResponseControl(GenericControl.valueOf(c), LinkedHashMapEntry.valueOf(entry,
                options.getSchemaResolver().resolveSchema(entry.getDN())));
    });

    private final Entry entry;

    private PostReadResponseControl(Control control, Entry entry) {
        super(control.getOid(), control.isCritical(), control.getValue());
        this.entry = entry;
    }

    public Entry getEntry() {
        return entry;
    }
}
