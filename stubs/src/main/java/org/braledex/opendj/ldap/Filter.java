// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.LDAPException;

import java.util.Arrays;
import java.util.Collection;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;

/**
 * A search filter over UnboundID's {@link com.unboundid.ldap.sdk.Filter}; values are converted with
 * {@link ByteString#valueOfObject}. Equality compares the normalised LDAP string forms.
 */
public final class Filter {
    private static final Filter TRUE = new Filter(com.unboundid.ldap.sdk.Filter.createANDFilter());
    private static final Filter FALSE = new Filter(com.unboundid.ldap.sdk.Filter.createORFilter());
    private final com.unboundid.ldap.sdk.Filter filter;

    private Filter(com.unboundid.ldap.sdk.Filter filter) {
        this.filter = filter;
    }

    /** Parses an LDAP filter string; a malformed one gives a LocalizedIllegalArgumentException. */
    public static Filter valueOf(String ldapFilter) {
        try {
            return new Filter(com.unboundid.ldap.sdk.Filter.create(ldapFilter));
        } catch (LDAPException e) {
            throw new LocalizedIllegalArgumentException(
                    LocalizableMessage.raw("Invalid filter '%s': %s", ldapFilter, e.getDiagnosticMessage()), e);
        }
    }

    /** The absolute true filter "(&amp;)". */
    public static Filter alwaysTrue() {
        return TRUE;
    }

    /** The absolute false filter "(|)". */
    public static Filter alwaysFalse() {
        return FALSE;
    }

    public static Filter and(Filter... filters) {
        return and(Arrays.asList(filters));
    }

    public static Filter and(Collection<Filter> filters) {
        return new Filter(com.unboundid.ldap.sdk.Filter.createANDFilter(filters.stream().map(f -> f.filter).toList()));
    }

    public static Filter or(Collection<Filter> filters) {
        return new Filter(com.unboundid.ldap.sdk.Filter.createORFilter(filters.stream().map(f -> f.filter).toList()));
    }

    public static Filter not(Filter filter) {
        return new Filter(com.unboundid.ldap.sdk.Filter.createNOTFilter(filter.filter));
    }

    public static Filter present(String attribute) {
        return new Filter(com.unboundid.ldap.sdk.Filter.createPresenceFilter(attribute));
    }

    public static Filter equality(String attribute, Object value) {
        return new Filter(com.unboundid.ldap.sdk.Filter.createEqualityFilter(attribute, bytes(value)));
    }

    /** A substring filter; initial and fin may be null, any may be null or empty. */
    public static Filter substrings(String attribute, Object initial, Collection<?> any, Object fin) {
        byte[][] anyBytes = any == null ? null : any.stream().map(Filter::bytes).toArray(byte[][]::new);
        return new Filter(com.unboundid.ldap.sdk.Filter.createSubstringFilter(attribute,
                initial == null ? null : bytes(initial), anyBytes, fin == null ? null : bytes(fin)));
    }

    public static Filter lessOrEqual(String attribute, Object value) {
        return new Filter(com.unboundid.ldap.sdk.Filter.createLessOrEqualFilter(attribute, bytes(value)));
    }

    public static Filter greaterOrEqual(String attribute, Object value) {
        return new Filter(com.unboundid.ldap.sdk.Filter.createGreaterOrEqualFilter(attribute, bytes(value)));
    }

    /** LDAP has no strict ordering filter: (&amp;(a&lt;=v)(!(a=v))). */
    public static Filter lessThan(String attribute, Object value) {
        return and(lessOrEqual(attribute, value), not(equality(attribute, value)));
    }

    /** LDAP has no strict ordering filter: (&amp;(a&gt;=v)(!(a=v))). */
    public static Filter greaterThan(String attribute, Object value) {
        return and(greaterOrEqual(attribute, value), not(equality(attribute, value)));
    }

    public static Filter extensible(String matchingRule, String attribute, Object value, boolean dnAttributes) {
        return new Filter(com.unboundid.ldap.sdk.Filter.createExtensibleMatchFilter(attribute, matchingRule,
                dnAttributes, bytes(value)));
    }

    private static byte[] bytes(Object value) {
        return ByteString.valueOfObject(value).toByteArray();
    }

    public com.unboundid.ldap.sdk.Filter toUnboundId() {
        return filter;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Filter && filter.equals(((Filter) o).filter);
    }

    @Override
    public int hashCode() {
        return filter.hashCode();
    }

    @Override
    public String toString() {
        return filter.toString();
    }
}
