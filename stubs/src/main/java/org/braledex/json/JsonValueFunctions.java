// Stand-in for org.braledex.json, written from this project's calls.
package org.braledex.json;

import org.braledex.util.Function;

/**
 * Functions that transform JSON values, for {@link JsonValue#as}.
 */
public final class JsonValueFunctions {
    private JsonValueFunctions() {
    }

    /**
     * Returns a function that gives the enum constant whose {@code name()} or {@code toString()} equals the
     * value's string, ignoring case; null stays null.
     *
     * @param type the enum type
     * @param <T> the enum type
     * @return the function, which throws a {@link JsonValueException} when no constant matches
     */
    public static <T extends Enum<T>> Function<JsonValue, T, JsonValueException> enumConstant(Class<T> type) {
        return value -> {
            String s = value.asString();
            if (s == null) {
                return null;
            }
            for (T constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(s) || constant.toString().equalsIgnoreCase(s)) {
                    return constant;
                }
            }
            throw new JsonValueException(value, "'" + s + "' is not a " + type.getSimpleName());
        };
    }
}
