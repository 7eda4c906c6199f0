package com.garnolor.dqc.resources.local;

/**
 * Stand-in for the host server framework's failure to resolve a path.
 */
public class PathException extends Exception {

    public PathException(String message) {
        super(message);
    }
}
