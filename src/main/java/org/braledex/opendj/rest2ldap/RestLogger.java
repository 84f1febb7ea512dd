package org.braledex.opendj.rest2ldap;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;

/**
 * The two loggers of the endpoint, on {@code java.util.logging}. A {@link Throwable} argument of a
 * message is also attached to the log record.
 */
public final class RestLogger {
    /** Messages about the HTTP Directory API itself. */
    public static final RestLogger HDAP = new RestLogger("org.braledex.opendj.rest2ldap.hdap");
    /** Messages about the REST to LDAP mapping. */
    public static final RestLogger REST = new RestLogger("org.braledex.opendj.rest2ldap");

    private final Logger logger;

    private RestLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    /** Logs a notice: a normal but significant event. */
    public <T> void note(Arg1<T> descriptor, T arg) {
        log(Level.INFO, descriptor.get(arg), arg);
    }

    public <T1, T2> void info(Arg2<T1, T2> descriptor, T1 arg1, T2 arg2) {
        log(Level.INFO, descriptor.get(arg1, arg2), arg1);
    }

    public <T> void error(Arg1<T> descriptor, T arg) {
        log(Level.SEVERE, descriptor.get(arg), arg);
    }

    public <T1, T2> void error(Arg2<T1, T2> descriptor, T1 arg1, T2 arg2) {
        log(Level.SEVERE, descriptor.get(arg1, arg2), arg1);
    }

    /** Logs a debug message, formatted with {@link String#format} only when debug is enabled. */
    public void debug(String format, Object... args) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format(format, args));
        }
    }

    private void log(Level level, LocalizableMessage message, Object firstArg) {
        if (logger.isLoggable(level)) {
            logger.log(level, message.toString(), firstArg instanceof Throwable ? (Throwable) firstArg : null);
        }
    }
}
