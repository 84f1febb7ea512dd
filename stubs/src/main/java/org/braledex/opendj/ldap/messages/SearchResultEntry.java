// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;

/**
 * An entry returned by a search: an entry and a response, but not a result.
 */
public final class SearchResultEntry implements Entry, Response {
    private final Entry entry;
    private final List<Control> controls = new ArrayList<>();

    SearchResultEntry(Entry entry) {
        this.entry = entry;
    }

    /** Decodes the first control of the decoder's OID with default decode options; null when absent. */
    public <C extends Control> C getControl(ControlDecoder<C> decoder) throws DecodeException {
        return getControl(decoder, new DecodeOptions());
    }

    @Override
    public List<Control> getControls() {
        return controls;
    }

    @Override
    public Dn getName() {
        return entry.getName();
    }

    @Override
    public Iterable<Attribute> getAllAttributes() {
        return entry.getAllAttributes();
    }

    @Override
    public int getAttributeCount() {
        return entry.getAttributeCount();
    }

    @Override
    public Attribute getAttribute(AttributeDescription attributeDescription) {
        return entry.getAttribute(attributeDescription);
    }

    @Override
    public boolean addAttribute(Attribute attribute) {
        return entry.addAttribute(attribute);
    }
}
