// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.SearchScope;

/**
 * A search request; changeable.
 */
public final class SearchRequest extends AbstractRequest<SearchRequest> {
    private final Dn name;
    private final SearchScope scope;
    private Filter filter;
    private final List<String> attributes = new ArrayList<>();
    private int sizeLimit;

    SearchRequest(Dn name, SearchScope scope, Filter filter, String... attributes) {
        this.name = name;
        this.scope = scope;
        this.filter = filter;
        addAttribute(attributes);
    }

    public Dn getName() {
        return name;
    }

    public SearchScope getScope() {
        return scope;
    }

    public Filter getFilter() {
        return filter;
    }

    public SearchRequest setFilter(Filter filter) {
        this.filter = filter;
        return this;
    }

    /** Returns the requested attribute descriptions (a live list). */
    public List<String> getAttributes() {
        return attributes;
    }

    public SearchRequest addAttribute(String... attributeDescriptions) {
        Collections.addAll(attributes, attributeDescriptions);
        return this;
    }

    /** Returns the size limit; 0 means none. */
    public int getSizeLimit() {
        return sizeLimit;
    }

    public SearchRequest setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        return this;
    }

    @Override
    public String toString() {
        // The library's toString also lists the size and time limits, alias dereferencing,
        // typesOnly and the controls; this stub prints only the name, scope, filter and
        // attributes.
        return "SearchRequest(" + name + ", " + scope + ", " + filter + ", " + attributes + ")";
    }
}
