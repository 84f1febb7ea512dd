// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldif.ChangeRecord;

/**
 * An add request: the new entry's name and attributes.
 */
public final class AddRequest extends AbstractRequest<AddRequest> implements ChangeRecord {
    private final LinkedHashMapEntry entry;

    AddRequest(Dn name) {
        this.entry = new LinkedHashMapEntry(name);
    }

    public Dn getName() {
        return entry.getName();
    }

    public AddRequest addAttribute(Attribute attribute) {
        entry.addAttribute(attribute);
        return this;
    }

    public Iterable<Attribute> getAllAttributes() {
        return entry.getAllAttributes();
    }
}
