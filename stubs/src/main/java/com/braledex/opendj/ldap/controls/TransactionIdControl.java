// Stand-in for com.braledex.opendj.ldap.controls, written from this project's calls.
package com.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.GenericControl;

/**
 * The transaction id control (OID 1.3.6.1.4.1.36733.2.1.5.1, non-critical): its value is the transaction id in UTF-8,
 * so that the server's logs can be tied to the HTTP request.
 */
public final class TransactionIdControl {
    public static final String OID = "1.3.6.1.4.1.36733.2.1.5.1";

    private TransactionIdControl() {
    }

    public static Control newControl(String transactionId) {
        return GenericControl.newControl(OID, false, transactionId);
    }
}
