package com.garnolor.dqc.server.health;

/**
 * Stand-in for the host server framework's health states.
 */
public enum HealthState {
    OK, MAJOR_FAILURE, CRITICAL_FAILURE
}
