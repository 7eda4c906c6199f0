package com.garnolor.lib.logging.semanticlogger.core.api;

/**
 * Stand-in for the host's semantic log line: param and throwable give a new builder, so a
 * builder kept for an action can serve each of its lines; debug, warn and error print the line
 * with its level.
 */
public class LogMessageBuilder {

    private final String logger;
    private final String id;
    private final String params;
    private final Throwable throwable;

    LogMessageBuilder(String logger, String id, String params, Throwable throwable) {
        this.logger = logger;
        this.id = id;
        this.params = params;
        this.throwable = throwable;
    }

    public LogMessageBuilder param(String key, String value) {
        return new LogMessageBuilder(logger, id, params + " " + key + "=" + value, throwable);
    }

    public LogMessageBuilder throwable(Throwable cause) {
        return new LogMessageBuilder(logger, id, params, cause);
    }

    /**
     * Logs the start of the action and returns its builder for the lines that follow.
     */
    public LogMessageBuilder start() {
        debug();
        return this;
    }

    public void debug() {
        print("DEBUG");
    }

    public void warn() {
        print("WARN");
    }

    public void error() {
        print("ERROR");
    }

    private void print(String level) {
        System.out.println(level + " [" + logger + "] " + id + params + (throwable == null ? "" : ": " + throwable));
    }
}
