// Stand-in for org.braledex.util, written from this project's calls.
package org.braledex.util;

/**
 * A typed key of {@link Options}, with the value that it has when it is not set. Keys compare by identity.
 *
 * @param <T> the type of the option's value
 */
public final class Option<T> {
    private final Class<T> type;
    private final T defaultValue;

    private Option(Class<T> type, T defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns a new option of the given type and default value.
     *
     * @param type the type of the option's value
     * @param defaultValue the value when the option is not set
     * @param <T> the type of the option's value
     * @return a new option
     */
    public static <T> Option<T> of(Class<T> type, T defaultValue) {
        return new Option<>(type, defaultValue);
    }

    /**
     * Returns the value of this option when it is not set.
     *
     * @return the default value
     */
    public T getDefaultValue() {
        return defaultValue;
    }

    T cast(Object value) {
        return type.cast(value);
    }
}
