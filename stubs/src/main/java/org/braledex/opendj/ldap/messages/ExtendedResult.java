// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ResultCode;

/**
 * The result of an extended operation.
 */
public class ExtendedResult extends Result {
    ExtendedResult(ResultCode resultCode) {
        super(resultCode);
    }
}
