package com.garnolor.core.persistence.logging;

import java.sql.Timestamp;

/**
 * Stand-in for the host's database log row.
 */
public class DbLogBean {

    private final Timestamp time;
    private final String level;
    private final String origin;
    private final String message;

    public DbLogBean(Timestamp time, String level, String origin, String message) {
        this.time = time;
        this.level = level;
        this.origin = origin;
        this.message = message;
    }

    public Timestamp getTime() {
        return time;
    }

    public String getLevel() {
        return level;
    }

    public String getOrigin() {
        return origin;
    }

    public String getMessage() {
        return message;
    }
}
