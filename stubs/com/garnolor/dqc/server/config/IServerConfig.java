package com.garnolor.dqc.server.config;

import com.garnolor.dqc.resources.local.LocalFileSystem;
import com.garnolor.dqc.server.services.ServiceRegistry;

/**
 * Stand-in for the host server framework's server configuration.
 */
public interface IServerConfig {

    ServiceRegistry getServiceRegistry();

    LocalFileSystem getFileSystem();
}
