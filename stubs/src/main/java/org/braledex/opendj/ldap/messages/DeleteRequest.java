// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldif.ChangeRecord;

/**
 * A delete request.
 */
public final class DeleteRequest extends AbstractRequest<DeleteRequest> implements ChangeRecord {
    private final Dn name;

    DeleteRequest(Dn name) {
        this.name = name;
    }

    public Dn getName() {
        return name;
    }
}
