// Stand-in for org.braledex.i18n, written from this project's calls.
package org.braledex.i18n;

/**
 * Message descriptors: typed {@link String#format} patterns whose {@code get} methods give messages.
 */
public final class LocalizableMessageDescriptor {
    private LocalizableMessageDescriptor() {
    }

    /**
     * A message without arguments.
     */
    public static final class Arg0 {
        private final String format;

        /**
         * Creates a descriptor.
         *
         * @param format the message text
         */
        public Arg0(String format) {
            this.format = format;
        }

        /**
         * Returns the message.
         *
         * @return the message
         */
        public LocalizableMessage get() {
            return LocalizableMessage.raw(format);
        }
    }

    /**
     * A message with one argument.
     *
     * @param <T1> the argument type
     */
    public static final class Arg1<T1> {
        private final String format;

        /**
         * Creates a descriptor.
         *
         * @param format the message pattern
         */
        public Arg1(String format) {
            this.format = format;
        }

        /**
         * Returns the message with its argument.
         *
         * @param a1 the argument
         * @return the message
         */
        public LocalizableMessage get(T1 a1) {
            return LocalizableMessage.raw(format, a1);
        }
    }

    /**
     * A message with two arguments.
     *
     * @param <T1> the first argument type
     * @param <T2> the second argument type
     */
    public static final class Arg2<T1, T2> {
        private final String format;

        /**
         * Creates a descriptor.
         *
         * @param format the message pattern
         */
        public Arg2(String format) {
            this.format = format;
        }

        /**
         * Returns the message with its arguments.
         *
         * @param a1 the first argument
         * @param a2 the second argument
         * @return the message
         */
        public LocalizableMessage get(T1 a1, T2 a2) {
            return LocalizableMessage.raw(format, a1, a2);
        }
    }
}
