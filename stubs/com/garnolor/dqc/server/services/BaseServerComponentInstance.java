package com.garnolor.dqc.server.services;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.zookeeper.ServerMode;

/**
 * Stand-in for the host server framework's component instance. It keeps the server's mode, which
 * only the host switches; the component hears of each switch through onServerModeSwitched.
 */
public abstract class BaseServerComponentInstance {

    private final ILogger logger;
    private volatile ServerMode mode;

    public BaseServerComponentInstance(BaseServerComponent configBean, ILogger logger) {
        this.logger = logger;
    }

    public ILogger getLogger() {
        return logger;
    }

    /**
     * @return the mode the host last switched the server to, null before the first switch
     */
    public ServerMode getMode() {
        return mode;
    }

    /**
     * The host's switch: the server runs in the new mode, then the component is told.
     */
    protected void switchServerMode(ServerMode targetMode) {
        mode = targetMode;
        onServerModeSwitched(targetMode);
    }

    public abstract void onServerModeSwitched(ServerMode targetMode);

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;
}
