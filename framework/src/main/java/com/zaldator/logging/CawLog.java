package com.zaldator.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's log, written through java.util.logging, which WildFly routes into the server
 * log.
 */
public class CawLog {

    private static final Logger LOGGER = Logger.getLogger("com.zaldator");

    public static void info(Object message) {
        LOGGER.info(String.valueOf(message));
    }

    /** The message with each "%p" in it replaced by the next of the values, in turn. */
    public static void info(String message, Object... values) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object value : values) {
            int at = message.indexOf("%p", from);
            if (at < 0) {
                break;
            }
            sb.append(message, from, at).append(value);
            from = at + 2;
        }
        LOGGER.info(sb.append(message.substring(from)).toString());
    }

    /** The message with the class and method that logged it. */
    public static void infoSrc(String message) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String source = stack.length > 1 ? stack[1].getClassName() + "." + stack[1].getMethodName() + ": " : "";
        LOGGER.info(source + message);
    }

    public static void warn(String message) {
        LOGGER.warning(message);
    }

    /** An error message, or a Throwable with its stack trace. */
    public static void error(Object message) {
        if (message instanceof Throwable) {
            LOGGER.log(Level.SEVERE, ((Throwable) message).getMessage(), (Throwable) message);
        } else {
            LOGGER.severe(String.valueOf(message));
        }
    }

    public static void log(Level level, String message) {
        LOGGER.log(level, message);
    }

    public static void logException(Exception e) {
        LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }
}
