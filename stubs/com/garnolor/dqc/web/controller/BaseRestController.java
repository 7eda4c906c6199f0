package com.garnolor.dqc.web.controller;

import com.garnolor.dqc.server.config.IServerConfig;

/**
 * Stand-in for the host server framework's base of REST controllers.
 */
public abstract class BaseRestController {

    protected final IServerConfig serverConfig;

    protected BaseRestController(IServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }
}
