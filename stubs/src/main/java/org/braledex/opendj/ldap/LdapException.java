// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;

/**
 * An operation that failed, with its result. {@link #newLdapException(Result)} picks the subclass by result code:
 * {@link AssertionFailureException} for 122, {@link EntryNotFoundException} for 32 and the client-side "no results",
 * {@link MultipleEntriesFoundException} for the client-side "unexpected results".
 */
public class LdapException extends Exception {
    private static final long serialVersionUID = 1L;
    private final transient Result result;

    LdapException(Result result, Throwable cause) {
        super(message(result), cause);
        this.result = result;
    }

    private static String message(Result result) {
        String diagnostic = result.getDiagnosticMessage();
        return result.getResultCode() + (diagnostic.isEmpty() ? "" : ": " + diagnostic);
    }

    public static LdapException newLdapException(ResultCode resultCode) {
        return newLdapException(Responses.newResult(resultCode));
    }

    public static LdapException newLdapException(ResultCode resultCode, String diagnosticMessage) {
        return newLdapException(Responses.newResult(resultCode).setDiagnosticMessage(diagnosticMessage));
    }

    public static LdapException newLdapException(ResultCode resultCode, String diagnosticMessage, Throwable cause) {
        return newLdapException(Responses.newResult(resultCode).setDiagnosticMessage(diagnosticMessage), cause);
    }

    public static LdapException newLdapException(Result result) {
        return newLdapException(result, null);
    }

    public static LdapException newLdapException(Result result, Throwable cause) {
        // This stub gives subclasses only to codes 122, 32, 94 and 95. The OpenDJ SDK maps more
        // codes to subclasses of their own, such as 49 and 50 and connection failures such as 81,
        // so those codes arrive here as a plain LdapException.
        switch (result.getResultCode().intValue()) {
        case 122:
            return new AssertionFailureException(result, cause);
        case 32:
        case 94:
            return new EntryNotFoundException(result, cause);
        case 95:
            return new MultipleEntriesFoundException(result, cause);
        default:
            return new LdapException(result, cause);
        }
    }

    /** Converts an UnboundID exception, keeping its result code, message and response controls. */
    public static LdapException valueOf(com.unboundid.ldap.sdk.LDAPException e) {
        Result result = Responses.newResult(ResultCode.valueOf(e.getResultCode()))
                                 .setDiagnosticMessage(e.getDiagnosticMessage() != null
                                         ? e.getDiagnosticMessage() : e.getMessage());
        for (com.unboundid.ldap.sdk.Control c : e.getResponseControls()) {
            result.addControl(org.braledex.opendj.ldap.controls.GenericControl.valueOf(c));
        }
        return newLdapException(result, e);
    }

    public Result getResult() {
        return result;
    }

    public ResultCode getResultCode() {
        return result.getResultCode();
    }
}
