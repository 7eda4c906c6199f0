package com.garnolor.dqc.server.health.spi;

/**
 * Stand-in for the host server framework's health service.
 */
public interface IHealthStatusProviderService {

    ISensorGroupProvider getRootSensorGroupProvider();
}
