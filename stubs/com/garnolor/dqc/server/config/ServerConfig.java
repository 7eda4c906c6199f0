package com.garnolor.dqc.server.config;

import com.garnolor.dqc.resources.local.LocalFileSystem;
import com.garnolor.dqc.server.services.ServiceRegistry;

import java.io.File;

/**
 * Stand-in for the host server's configuration: one service registry and files under a root
 * folder.
 */
public class ServerConfig implements IServerConfig {

    private final ServiceRegistry serviceRegistry = new ServiceRegistry();
    private final LocalFileSystem fileSystem;

    public ServerConfig(File root) {
        fileSystem = new LocalFileSystem(root);
    }

    @Override
    public ServiceRegistry getServiceRegistry() {
        return serviceRegistry;
    }

    @Override
    public LocalFileSystem getFileSystem() {
        return fileSystem;
    }
}
