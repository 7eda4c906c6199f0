package com.garnolor.dqc.server.health;

import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.dqc.server.health.spi.ISensorGroupProvider;
import com.garnolor.dqc.server.health.spi.ISensorProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host server's health service: keeps each sensor's state under its path
 * (group ids and sensor id joined by '/') and prints each change.
 */
public class HealthStatusService implements IHealthStatusProviderService {

    private final Map<String, HealthState> states = new ConcurrentHashMap<>();

    @Override
    public ISensorGroupProvider getRootSensorGroupProvider() {
        return group("");
    }

    public HealthState getState(String sensorPath) {
        return states.get(sensorPath);
    }

    private ISensorGroupProvider group(String path) {
        return new ISensorGroupProvider() {
            @Override
            public ISensorGroupProvider createSubGroup(String id, String name) {
                return group(path + "/" + id);
            }

            @Override
            public ISensorProvider createSensor(String id, String name) {
                String sensorPath = path + "/" + id;
                return state -> {
                    if (states.put(sensorPath, state) != state) {
                        System.out.println("health " + sensorPath + ": " + state);
                    }
                };
            }
        };
    }
}
