package com.garnolor.zookeeper;

/**
 * Mode of a cluster node. The two switching values are transitional states between PASSIVE and
 * ACTIVE.
 */
public enum ServerMode {
    /**
     * This node is the active one.
     */
    ACTIVE,

    /**
     * Server is in a passive mode.
     */
    PASSIVE,

    /**
     * This server is becoming the {@link #ACTIVE} one.
     */
    SWITCHTING_TO_ACTIVE,

    /**
     * This server is in progress of switching to passive.
     */
    SWITCHING_TO_PASSIVE
}
