package com.garnolor.dqc.web.config;

import com.garnolor.dqc.commons.shareddata.IDisposableContext;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;

import org.eclipse.jetty.server.ConnectionFactory;

/**
 * Stand-in for the host server framework's listener settings: a named port, its TLS keystore and
 * what builds its connection factories.
 */
public class ListenerBean {

    /**
     * Builds the connection factories of a listener.
     */
    public interface ConnectionFactoryConfig {
        ConnectionFactory[] createConnectionFactories(ListenerBean listenerBean, IServerConfig serverConfig, SemanticLogger logger, IDisposableContext disposableCtx) throws ConfigException;
    }

    private final String name;
    private final int port;
    private final ConnectionFactoryConfig connectionFactoryConfig;
    private String keyStoreFile;
    private String keyStorePassword;
    private String keyPassword;

    /**
     * @param connectionFactoryConfig null for a plain HTTP listener
     */
    public ListenerBean(String name, int port, ConnectionFactoryConfig connectionFactoryConfig) {
        this.name = name;
        this.port = port;
        this.connectionFactoryConfig = connectionFactoryConfig;
    }

    /**
     * Makes the listener an SSL one.
     */
    public void setKeyStore(String keyStoreFile, String keyStorePassword, String keyPassword) {
        this.keyStoreFile = keyStoreFile;
        this.keyStorePassword = keyStorePassword;
        this.keyPassword = keyPassword;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public ConnectionFactoryConfig getConnectionFactoryConfig() {
        return connectionFactoryConfig;
    }

    public boolean isSsl() {
        return keyStoreFile != null;
    }

    public String getKeyStoreFile() {
        return keyStoreFile;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }
}
