// Stand-in for org.braledex.util.time, written from this project's calls.
package org.braledex.util.time;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * An amount of time in a given unit.
 */
public final class Duration {
    private final long value;
    private final TimeUnit unit;

    private Duration(long value, TimeUnit unit) {
        this.value = value;
        this.unit = Objects.requireNonNull(unit);
    }

    /**
     * Returns a duration.
     *
     * @param value the amount
     * @param unit its unit
     * @return the duration
     */
    public static Duration duration(long value, TimeUnit unit) {
        return new Duration(value, unit);
    }

    /**
     * Returns this duration in the given unit, truncated (and saturated on overflow).
     *
     * @param unit the unit
     * @return the amount in that unit
     */
    public long to(TimeUnit unit) {
        return unit.convert(value, this.unit);
    }
}
