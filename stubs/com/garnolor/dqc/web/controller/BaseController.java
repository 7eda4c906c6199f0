package com.garnolor.dqc.web.controller;

import com.garnolor.dqc.server.config.IServerConfig;

/**
 * Stand-in for the host server framework's base of MVC controllers.
 */
public abstract class BaseController {

    protected final IServerConfig serverConfig;

    protected BaseController(IServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }
}
