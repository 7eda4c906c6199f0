package com.garnolor.dqc.server.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host server framework's service registry: services by type, and by type and
 * name.
 */
public class ServiceRegistry {

    private static final String UNNAMED = "";

    private final Map<Class<?>, Map<String, Object>> services = new ConcurrentHashMap<>();

    public <T> void registerService(Class<T> type, T service) {
        registerService(type, UNNAMED, service);
    }

    public <T> void registerService(Class<T> type, String name, T service) {
        services.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(name, service);
    }

    /**
     * @return the service registered for the type without a name, or null
     */
    public <T> T findService(Class<T> type) {
        return findService(type, UNNAMED);
    }

    public <T> T findService(Class<T> type, String name) {
        Map<String, Object> named = services.get(type);
        return named == null ? null : type.cast(named.get(name));
    }
}
