package com.garnolor.dqc.server.health.spi;

import com.garnolor.dqc.server.health.HealthState;

/**
 * Stand-in for the host server framework's health sensor.
 */
public interface ISensorProvider {

    void setState(HealthState state);
}
