// Stand-in for org.braledex.i18n, written from this project's calls.
package org.braledex.i18n;

/**
 * A message: a {@link String#format} pattern and its arguments, formatted by {@link #toString()}.
 */
public final class LocalizableMessage {
    private final String format;
    private final Object[] args;

    private LocalizableMessage(CharSequence format, Object... args) {
        this.format = String.valueOf(format);
        this.args = args == null ? new Object[0] : args.clone();
    }

    /**
     * Returns a message of the given pattern and arguments.
     *
     * @param format a {@link String#format} pattern, used as it is when there are no arguments
     * @param args the arguments
     * @return the message
     */
    public static LocalizableMessage raw(CharSequence format, Object... args) {
        return new LocalizableMessage(format, args);
    }

    /**
     * Returns the message with its arguments formatted.
     *
     * @return the message text
     */
    @Override
    public String toString() {
        return args.length == 0 ? format : String.format(format, args);
    }
}
