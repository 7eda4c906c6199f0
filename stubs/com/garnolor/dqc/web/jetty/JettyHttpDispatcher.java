package com.garnolor.dqc.web.jetty;

import com.garnolor.dqc.commons.shareddata.IDisposableContext;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.config.ListenerBean;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Stand-in for the host server's HTTP dispatcher: one Jetty server per listener, whose connector
 * is built from the factories of the listener's ConnectionFactoryConfig (plain HTTP without one).
 */
public class JettyHttpDispatcher implements IHttpDispatcher {

    private final IServerConfig serverConfig;
    private final Map<String, JettyListener> listeners = new ConcurrentHashMap<>();

    public JettyHttpDispatcher(IServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public JettyListener addListener(ListenerBean listenerBean) throws ConfigException {
        JettyListener listener = new JettyListener(listenerBean, serverConfig);
        listeners.put(listenerBean.getName(), listener);
        return listener;
    }

    @Override
    public JettyListener getListener(String name) {
        return listeners.get(name);
    }

    public void start() throws Exception {
        for (JettyListener listener : listeners.values()) {
            listener.server.start();
        }
    }

    /**
     * Stops every listener, then disposes what was handed to it.
     */
    public void stop() throws Exception {
        for (JettyListener listener : listeners.values()) {
            listener.server.stop();
            for (IDisposableHandler handler : listener.disposables) {
                handler.dispose();
            }
        }
    }

    /**
     * One listener: deployed Spring contexts run in a DispatcherServlet and get the IServerConfig
     * as a bean.
     */
    public static class JettyListener implements IJettyListener, IDisposableContext {

        private final Server server = new Server();
        private final ServletContextHandler handler = new ServletContextHandler();
        private final List<IDisposableHandler> disposables = new ArrayList<>();
        private final IServerConfig serverConfig;

        JettyListener(ListenerBean listenerBean, IServerConfig serverConfig) throws ConfigException {
            this.serverConfig = serverConfig;
            ListenerBean.ConnectionFactoryConfig config = listenerBean.getConnectionFactoryConfig();
            ConnectionFactory[] factories = config == null
                    ? new ConnectionFactory[] {new HttpConnectionFactory()}
                    : config.createConnectionFactories(listenerBean, serverConfig, SemanticLoggerFactory.getLogger(config.getClass()), this);
            ServerConnector connector = new ServerConnector(server, factories);
            connector.setPort(listenerBean.getPort());
            server.addConnector(connector);
            server.setHandler(handler);
        }

        @Override
        public void addDisposableHandler(IDisposableHandler disposableHandler) {
            disposables.add(disposableHandler);
        }

        @Override
        public void deploy(String pathSpec, AnnotationConfigWebApplicationContext context) {
            context.addBeanFactoryPostProcessor(beanFactory -> beanFactory.registerSingleton("serverConfig", serverConfig));
            handler.addServlet(new ServletHolder(new DispatcherServlet(context)), pathSpec);
        }
    }
}
