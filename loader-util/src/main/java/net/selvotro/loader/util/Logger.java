package net.selvotro.loader.util;

import org.apache.logging.log4j.LogManager;

/**
 * The loader's log, through the game's log4j; "{}" placeholders, and a trailing Throwable is printed
 * with its stack.
 */
public class Logger {

    private static final org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger("Feather-Loader");

    public static void info(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void debug(String message, Object... args) {
        LOGGER.debug(message, args);
    }

    public static void error(String message, Object... args) {
        LOGGER.error(message, args);
    }

    public static void error(Throwable throwable) {
        LOGGER.error(throwable.getMessage(), throwable);
    }

}
