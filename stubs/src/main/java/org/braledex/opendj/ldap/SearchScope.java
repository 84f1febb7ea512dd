// Stand-in for org.braledex.opendj.ldap, written from this project's calls.
package org.braledex.opendj.ldap;

import java.util.List;
import java.util.Locale;

/**
 * The scope of a search. A class, not an enum: {@link #valueOf(String)} gives null for an unknown name.
 */
public final class SearchScope {
    public static final SearchScope BASE_OBJECT =
            new SearchScope("base", "base_object", com.unboundid.ldap.sdk.SearchScope.BASE);
    public static final SearchScope SINGLE_LEVEL =
            new SearchScope("one", "single_level", com.unboundid.ldap.sdk.SearchScope.ONE);
    public static final SearchScope WHOLE_SUBTREE =
            new SearchScope("sub", "whole_subtree", com.unboundid.ldap.sdk.SearchScope.SUB);
    public static final SearchScope SUBORDINATES =
            new SearchScope("subordinates", "subordinate_subtree",
                            com.unboundid.ldap.sdk.SearchScope.SUBORDINATE_SUBTREE);
    private static final List<SearchScope> VALUES = List.of(BASE_OBJECT, SINGLE_LEVEL, WHOLE_SUBTREE, SUBORDINATES);

    private final String name;
    private final String longName;
    private final com.unboundid.ldap.sdk.SearchScope scope;

    private SearchScope(String name, String longName, com.unboundid.ldap.sdk.SearchScope scope) {
        this.name = name;
        this.longName = longName;
        this.scope = scope;
    }

    /**
     * Returns the scope of this name, ignoring case: "base", "one", "sub", "subordinates" (the LDAP URL names) or
     * "base_object", "single_level", "whole_subtree", "subordinate_subtree"; null for any other name.
     *
     * @param name the name
     * @return the scope, or null
     */
    public static SearchScope valueOf(String name) {
        String s = name.toLowerCase(Locale.ROOT);
        return VALUES.stream().filter(v -> v.name.equals(s) || v.longName.equals(s)).findFirst().orElse(null);
    }

    public com.unboundid.ldap.sdk.SearchScope toUnboundId() {
        return scope;
    }

    @Override
    public String toString() {
        return name;
    }
}
