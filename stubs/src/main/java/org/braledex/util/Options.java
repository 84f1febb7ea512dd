// Stand-in for org.braledex.util, written from this project's calls.
package org.braledex.util;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A set of option values keyed by {@link Option}; an option that is not set has its default value.
 */
public final class Options {
    private final Map<Option<?>, Object> values;
    private final boolean modifiable;

    private Options(Map<Option<?>, Object> values, boolean modifiable) {
        this.values = values;
        this.modifiable = modifiable;
    }

    /**
     * Returns a new, empty and modifiable set of options.
     *
     * @return new options
     */
    public static Options defaultOptions() {
        return new Options(new IdentityHashMap<>(), true);
    }

    /**
     * Returns an unmodifiable copy of the given options.
     *
     * @param options the options to copy
     * @return the copy
     */
    public static Options unmodifiableCopyOf(Options options) {
        return new Options(new IdentityHashMap<>(options.values), false);
    }

    /**
     * Sets an option.
     *
     * @param option the option
     * @param value its value
     * @param <T> the type of the option's value
     * @return these options
     * @throws UnsupportedOperationException when these options are unmodifiable
     */
    public synchronized <T> Options set(Option<T> option, T value) {
        if (!modifiable) {
            throw new UnsupportedOperationException("These options are unmodifiable");
        }
        values.put(option, value);
        return this;
    }

    /**
     * Returns the value of an option, or its default when it has not been set.
     *
     * @param option the option
     * @param <T> the type of the option's value
     * @return the value
     */
    public synchronized <T> T get(Option<T> option) {
        return values.containsKey(option) ? option.cast(values.get(option)) : option.getDefaultValue();
    }
}
