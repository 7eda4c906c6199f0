package com.garnolor.dqc.commons.shareddata;

/**
 * Stand-in for the host server framework's owner of things to dispose when it stops.
 */
public interface IDisposableContext {

    void addDisposableHandler(IDisposableHandler handler);
}
