// Stand-in for org.braledex.json.resource, written from this project's calls.
package org.braledex.json.resource;

import org.braledex.json.JsonPointer;

/** A sort key of a query: a field and a direction. Its text form is "+field" or "-field". */
public final class SortKey {

    private final JsonPointer field;
    private final boolean ascendingOrder;

    private SortKey(JsonPointer field, boolean ascendingOrder) {
        this.field = field;
        this.ascendingOrder = ascendingOrder;
    }

    /** Parses "+field" (ascending), "-field" (descending) or "field"; IllegalArgumentException without a field. */
    public static SortKey valueOf(String key) {
        String k = key == null ? "" : key.trim();
        boolean ascending = !k.startsWith("-");
        if (k.startsWith("+") || k.startsWith("-")) {
            k = k.substring(1);
        }
        if (k.isEmpty() || k.equals("/")) {
            throw new IllegalArgumentException("Sort key '" + key + "' names no field");
        }
        return new SortKey(new JsonPointer(k), ascending);
    }

    /** Returns the field. */
    public JsonPointer getField() {
        return field;
    }

    /** Tells the direction. */
    public boolean isAscendingOrder() {
        return ascendingOrder;
    }
}
