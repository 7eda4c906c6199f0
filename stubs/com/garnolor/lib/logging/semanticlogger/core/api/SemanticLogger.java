package com.garnolor.lib.logging.semanticlogger.core.api;

/**
 * Stand-in for the host's semantic logger: each line names its logger, its message or action and
 * its parameters.
 */
public class SemanticLogger {

    private final String name;

    SemanticLogger(String name) {
        this.name = name;
    }

    public LogMessageBuilder messageId(String messageId) {
        return new LogMessageBuilder(name, messageId, "", null);
    }

    public LogMessageBuilder actionId(String actionId) {
        return new LogMessageBuilder(name, actionId, "", null);
    }
}
