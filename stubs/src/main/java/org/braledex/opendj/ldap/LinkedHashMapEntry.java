// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.DN;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.opendj.ldap.schema.Schema;

/**
 * An entry keeping its attributes in insertion order.
 */
public final class LinkedHashMapEntry implements Entry {
    private final Dn name;
    private final Map<AttributeDescription, Attribute> attributes = new LinkedHashMap<>();

    public LinkedHashMapEntry(Dn name) {
        this.name = name;
    }

    /**
     * Converts an UnboundID entry; attribute names unknown to the schema get placeholder types.
     *
     * @param entry the entry
     * @param schema the schema that resolves the attribute descriptions
     * @return the entry
     */
    public static LinkedHashMapEntry valueOf(com.unboundid.ldap.sdk.Entry entry, Schema schema) {
        Schema lenient = schema.asNonStrictSchema();
        DN dn;
        try {
            dn = entry.getParsedDN();
        } catch (com.unboundid.ldap.sdk.LDAPException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        LinkedHashMapEntry result = new LinkedHashMapEntry(Dn.valueOf(dn));
        for (com.unboundid.ldap.sdk.Attribute a : entry.getAttributes()) {
            LinkedAttribute attribute = new LinkedAttribute(AttributeDescription.valueOf(a.getName(), lenient));
            for (byte[] value : a.getValueByteArrays()) {
                attribute.add(value);
            }
            result.addAttribute(attribute);
        }
        return result;
    }

    @Override
    public Dn getName() {
        return name;
    }

    @Override
    public Iterable<Attribute> getAllAttributes() {
        return attributes.values();
    }

    @Override
    public int getAttributeCount() {
        return attributes.size();
    }

    @Override
    public Attribute getAttribute(AttributeDescription attributeDescription) {
        return attributes.get(attributeDescription);
    }

    @Override
    public boolean addAttribute(Attribute attribute) {
        Attribute old = attributes.get(attribute.getAttributeDescription());
        if (old == null) {
            LinkedAttribute copy = new LinkedAttribute(attribute.getAttributeDescription());
            attribute.forEach(copy::add);
            attributes.put(attribute.getAttributeDescription(), copy);
            return true;
        }
        boolean added = false;
        for (ByteString v : attribute) {
            // Values merge by byte-for-byte comparison, because LinkedAttribute in this stub
            // ignores the equality matching rule that the OpenDJ SDK applies. Values that differ
            // only in case therefore both stay here.
            added |= old.add(v);
        }
        return added;
    }
}
