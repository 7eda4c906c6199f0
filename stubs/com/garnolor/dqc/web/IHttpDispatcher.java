package com.garnolor.dqc.web;

import com.garnolor.dqc.web.jetty.IJettyListener;

/**
 * Stand-in for the host server framework's HTTP dispatcher: the listeners by name.
 */
public interface IHttpDispatcher {

    IJettyListener getListener(String name);
}
