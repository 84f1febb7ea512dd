// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Modification;
import org.braledex.opendj.ldif.ChangeRecord;

/**
 * A modify request: a name and a list of modifications.
 */
public final class ModifyRequest extends AbstractRequest<ModifyRequest> implements ChangeRecord {
    private final Dn name;
    private final List<Modification> modifications = new ArrayList<>();

    ModifyRequest(Dn name) {
        this.name = name;
    }

    public Dn getName() {
        return name;
    }

    public ModifyRequest addModification(Modification modification) {
        modifications.add(modification);
        return this;
    }

    /** Returns the modifications (a live list). */
    public List<Modification> getModifications() {
        return modifications;
    }
}
