// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

/**
 * An LDAP result code, over UnboundID's {@link com.unboundid.ldap.sdk.ResultCode}; equal when the ints are.
 */
public final class ResultCode {
    public static final ResultCode SUCCESS = valueOf(0);
    public static final ResultCode OPERATIONS_ERROR = valueOf(1);
    public static final ResultCode PROTOCOL_ERROR = valueOf(2);
    public static final ResultCode TIME_LIMIT_EXCEEDED = valueOf(3);
    public static final ResultCode SIZE_LIMIT_EXCEEDED = valueOf(4);
    public static final ResultCode UNAVAILABLE_CRITICAL_EXTENSION = valueOf(12);
    public static final ResultCode NO_SUCH_ATTRIBUTE = valueOf(16);
    public static final ResultCode UNDEFINED_ATTRIBUTE_TYPE = valueOf(17);
    public static final ResultCode CONSTRAINT_VIOLATION = valueOf(19);
    public static final ResultCode ATTRIBUTE_OR_VALUE_EXISTS = valueOf(20);
    public static final ResultCode INVALID_ATTRIBUTE_SYNTAX = valueOf(21);
    public static final ResultCode NO_SUCH_OBJECT = valueOf(32);
    public static final ResultCode INVALID_DN_SYNTAX = valueOf(34);
    public static final ResultCode INVALID_CREDENTIALS = valueOf(49);
    public static final ResultCode INSUFFICIENT_ACCESS_RIGHTS = valueOf(50);
    public static final ResultCode BUSY = valueOf(51);
    public static final ResultCode UNAVAILABLE = valueOf(52);
    public static final ResultCode UNWILLING_TO_PERFORM = valueOf(53);
    public static final ResultCode OBJECTCLASS_VIOLATION = valueOf(65);
    public static final ResultCode NOT_ALLOWED_ON_NONLEAF = valueOf(66);
    public static final ResultCode NOT_ALLOWED_ON_RDN = valueOf(67);
    public static final ResultCode ENTRY_ALREADY_EXISTS = valueOf(68);
    /** The connection to the server was lost (UnboundID "server down"). */
    public static final ResultCode CLIENT_SIDE_SERVER_DOWN = valueOf(81);
    public static final ResultCode CLIENT_SIDE_TIMEOUT = valueOf(85);
    public static final ResultCode CLIENT_SIDE_CONNECT_ERROR = valueOf(91);
    /** A single-entry search found no entry. */
    public static final ResultCode CLIENT_SIDE_NO_RESULTS_RETURNED = valueOf(94);
    /** A single-entry search found more than one entry. */
    public static final ResultCode CLIENT_SIDE_UNEXPECTED_RESULTS_RETURNED = valueOf(95);
    public static final ResultCode ASSERTION_FAILED = valueOf(122);
    public static final ResultCode NO_OPERATION = valueOf(16654);

    private final com.unboundid.ldap.sdk.ResultCode resultCode;

    private ResultCode(com.unboundid.ldap.sdk.ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public static ResultCode valueOf(int intValue) {
        return new ResultCode(com.unboundid.ldap.sdk.ResultCode.valueOf(intValue));
    }

    public static ResultCode valueOf(com.unboundid.ldap.sdk.ResultCode resultCode) {
        return new ResultCode(resultCode);
    }

    public int intValue() {
        return resultCode.intValue();
    }

    public String getName() {
        return resultCode.getName();
    }

    /**
     * True when the code reports a failure: anything but success, compare false/true, SASL bind in progress and
     * no-operation.
     *
     * @return whether the code is an error
     */
    public boolean isExceptional() {
        switch (intValue()) {
        case 0: case 5: case 6: case 14: case 16654:
            return false;
        default:
            return true;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResultCode && ((ResultCode) o).intValue() == intValue();
    }

    @Override
    public int hashCode() {
        return intValue();
    }

    @Override
    public String toString() {
        return intValue() + " (" + getName() + ")";
    }
}
