// Stand-in for org.braledex.opendj.ldap.controls, written from this project's calls.
package org.braledex.opendj.ldap.controls;

import com.unboundid.asn1.ASN1OctetString;

import org.braledex.opendj.ldap.ByteString;

/**
 * The simple paged results control (RFC 2696), both request (page size, cookie) and response (estimated total,
 * cookie of the next page, empty on the last page).
 */
public final class SimplePagedResultsControl extends GenericControl {
    public static final String OID = com.unboundid.ldap.sdk.controls.SimplePagedResultsControl.PAGED_RESULTS_OID;
    public static final ControlDecoder<SimplePagedResultsControl> DECODER = ControlDecoder.of(OID, (c, options) -> {
        com.unboundid.ldap.sdk.controls.SimplePagedResultsControl control =
                new com.unboundid.ldap.sdk.controls.SimplePagedResultsControl(c.getOID(), c.isCritical(), c.getValue());
        return new SimplePagedResultsControl(c.isCritical(), control.getSize(),
                                             ByteString.valueOfBytes(control.getCookie().getValue()));
    });

    private final int size;
    private final ByteString cookie;

    private SimplePagedResultsControl(boolean critical, int size, ByteString cookie) {
        super(OID, critical, GenericControl.valueOf(new com.unboundid.ldap.sdk.controls.SimplePagedResultsControl(
                size, new ASN1OctetString(cookie.toByteArray()), critical)).getValue());
        this.size = size;
        this.cookie = cookie;
    }

    /**
     * Returns a request for a page.
     *
     * @param critical whether the control is critical
     * @param size the page size
     * @param cookie empty for the first page, else the cookie of the previous response
     * @return the control
     */
    public static SimplePagedResultsControl newControl(boolean critical, int size, ByteString cookie) {
        return new SimplePagedResultsControl(critical, size, cookie);
    }

    /** Returns the page size of a request, or the server's estimate of the total (0 when unknown) of a response. */
    public int getSize() {
        return size;
    }

    public ByteString getCookie() {
        return cookie;
    }
}
