// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.ResultCode;

/**
 * Response factories.
 */
public final class Responses {
    private Responses() {
    }

    public static Result newResult(ResultCode resultCode) {
        return new Result(resultCode);
    }

    public static BindResult newBindResult(ResultCode resultCode) {
        return new BindResult(resultCode);
    }

    public static SearchResultEntry newSearchResultEntry(Entry entry) {
        return new SearchResultEntry(entry);
    }
}
