package com.garnolor.dqc.server.services;

/**
 * Stand-in for the host server framework's base of component configuration beans.
 */
public abstract class BaseServerComponent {
}
