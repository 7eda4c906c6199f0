package com.garnolor.dqc.commons.logging.loggers;

/**
 * Stand-in for the host server framework's logger: prints each line with its level.
 */
public interface ILogger {

    default void debug(String message) {
        print("DEBUG", message);
    }

    default void info(String message) {
        print("INFO", message);
    }

    default void warn(String message) {
        print("WARN", message);
    }

    default void fatal(String message) {
        print("FATAL", message);
    }

    private static void print(String level, String message) {
        System.out.println(level + " " + message);
    }
}
