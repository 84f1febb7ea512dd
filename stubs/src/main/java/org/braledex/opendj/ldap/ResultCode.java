// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

/**
 * An LDAP result code, over UnboundID's {@link com.unboundid.ldap.sdk.ResultCode}; equal when the ints are.
 */
public final class ResultCode {
    public static final ResultCode SUCCESS = valueOf(0);
    public static final ResultCode OPERATIONS_ERROR = valueOf(1);
    public static final ResultCode SIZE_LIMIT_EXCEEDED = valueOf(4);
    public static final ResultCode INVALID_ATTRIBUTE_SYNTAX = valueOf(21);
    public static final ResultCode NO_SUCH_OBJECT = valueOf(32);
    public static final ResultCode INVALID_CREDENTIALS = valueOf(49);
    public static final ResultCode INSUFFICIENT_ACCESS_RIGHTS = valueOf(50);
    public static final ResultCode UNAVAILABLE = valueOf(52);
    /** The connection to the server was lost (UnboundID "server down"). */
    public static final ResultCode CLIENT_SIDE_SERVER_DOWN = valueOf(81);
    /** A single-entry search found no entry. */
    public static final ResultCode CLIENT_SIDE_NO_RESULTS_RETURNED = valueOf(94);
    /** A single-entry search found more than one entry. */
    public static final ResultCode CLIENT_SIDE_UNEXPECTED_RESULTS_RETURNED = valueOf(95);
    public static final ResultCode ASSERTION_FAILED = valueOf(122);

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
