// Stand-in for org.braledex.http.protocol, written from this project's calls.
package org.braledex.http.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** HTTP headers: names are case-insensitive, insertion order is kept, a name may have several values. */
public final class Headers {

    /** Lower-cased name to the name as first given and its values. */
    private final Map<String, Map.Entry<String, List<String>>> headers = new LinkedHashMap<>();

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the first value of a header.
     *
     * @param name the header name
     * @return the first value, or null when absent
     */
    public String getFirst(String name) {
        List<String> values = get(name);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Returns every value of a header.
     *
     * @param name the header name
     * @return an unmodifiable list of the values, empty when absent
     */
    public List<String> get(String name) {
        Map.Entry<String, List<String>> entry = headers.get(key(name));
        return entry == null ? Collections.emptyList() : Collections.unmodifiableList(entry.getValue());
    }

    /**
     * Replaces the values of a header with one value.
     *
     * @param name the header name
     * @param value the value
     * @return this
     */
    public Headers put(String name, String value) {
        headers.remove(key(name));
        return add(name, value);
    }

    /**
     * Adds a value to a header.
     *
     * @param name the header name
     * @param value the value
     * @return this
     */
    public Headers add(String name, String value) {
        headers.computeIfAbsent(key(name), k -> Map.entry(name, new ArrayList<>())).getValue().add(value);
        return this;
    }

    /**
     * Returns the header names, as first given, in insertion order.
     *
     * @return a copy of the names
     */
    public Set<String> keySet() {
        Set<String> names = new LinkedHashSet<>();
        headers.values().forEach(entry -> names.add(entry.getKey()));
        return names;
    }
}
