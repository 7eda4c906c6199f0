package com.garnolor.lib.logging.semanticlogger.core.api;

/**
 * Stand-in for the host's semantic logger factory.
 */
public final class SemanticLoggerFactory {

    private SemanticLoggerFactory() {
    }

    public static SemanticLogger getLogger(Class<?> type) {
        return new SemanticLogger(type.getSimpleName());
    }
}
