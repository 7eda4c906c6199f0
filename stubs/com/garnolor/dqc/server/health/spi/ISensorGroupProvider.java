package com.garnolor.dqc.server.health.spi;

/**
 * Stand-in for the host server framework's group of health sensors.
 */
public interface ISensorGroupProvider {

    ISensorGroupProvider createSubGroup(String id, String name);

    ISensorProvider createSensor(String id, String name);
}
