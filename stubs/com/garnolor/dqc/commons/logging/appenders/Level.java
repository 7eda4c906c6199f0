package com.garnolor.dqc.commons.logging.appenders;

/**
 * Stand-in for the host server framework's log levels.
 */
public enum Level {
    TRACE, DEBUG, INFO, WARN, ERROR, FATAL
}
