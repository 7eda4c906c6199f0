package com.garnolor.dqc.web.jetty;

import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Stand-in for the host server framework's Jetty listener.
 */
public interface IJettyListener {

    void deploy(String pathSpec, AnnotationConfigWebApplicationContext context);
}
