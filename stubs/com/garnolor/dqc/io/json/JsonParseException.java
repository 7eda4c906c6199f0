package com.garnolor.dqc.io.json;

/**
 * Stand-in for the host server framework's JSON parse failure.
 */
public class JsonParseException extends Exception {

    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
