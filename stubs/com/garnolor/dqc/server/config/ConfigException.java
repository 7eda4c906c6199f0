package com.garnolor.dqc.server.config;

/**
 * Stand-in for the host server framework's configuration failure.
 */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
