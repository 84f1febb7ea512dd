// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ResultCode;

/**
 * The result of a bind.
 */
public final class BindResult extends Result {
    BindResult(ResultCode resultCode) {
        super(resultCode);
    }
}
