// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Rdn;
import org.braledex.opendj.ldif.ChangeRecord;

/**
 * A modify DN (rename or move) request.
 */
public final class ModifyDnRequest extends AbstractRequest<ModifyDnRequest> implements ChangeRecord {
    private final Dn name;
    private final Rdn newRdn;
    private Dn newSuperior;
    private boolean deleteOldRdn;

    ModifyDnRequest(Dn name, Rdn newRdn) {
        this.name = name;
        this.newRdn = newRdn;
    }

    public Dn getName() {
        return name;
    }

    public Rdn getNewRdn() {
        return newRdn;
    }

    /** Returns the new parent, or null to keep the entry under its parent. */
    public Dn getNewSuperior() {
        return newSuperior;
    }

    public ModifyDnRequest setNewSuperior(Dn newSuperior) {
        this.newSuperior = newSuperior;
        return this;
    }

    public boolean isDeleteOldRdn() {
        return deleteOldRdn;
    }

    public ModifyDnRequest setDeleteOldRdn(boolean deleteOldRdn) {
        this.deleteOldRdn = deleteOldRdn;
        return this;
    }
}
