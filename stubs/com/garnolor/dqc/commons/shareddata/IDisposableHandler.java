package com.garnolor.dqc.commons.shareddata;

/**
 * Stand-in for the host server framework's disposable resource.
 */
public interface IDisposableHandler {

    void dispose() throws Exception;
}
