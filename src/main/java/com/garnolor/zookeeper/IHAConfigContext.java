/*
 * Supplies a connection factory with service lookup, a logger and the listener settings it serves.
 */
package com.garnolor.zookeeper;

import com.garnolor.dqc.web.config.ListenerBean;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;

public interface IHAConfigContext {

    <T> T getComponentService(Class<T> clazz);
    SemanticLogger getLogger();
    ListenerBean getListenerBean();

}
