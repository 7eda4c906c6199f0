/*
 * Builds the Jetty connection factories for one listener in a high-availability group, so that a
 * node that is not the leader passes each incoming connection on to the leader. If the listener
 * uses SSL and names a keystore, TLS is removed first by an SslConnectionFactory that hands off to
 * the "forward" protocol, and the same SSL context also opens client sockets to the leader. For
 * each new connection, HAConnectionFactoryInstance checks the Zookeeper component. If another node
 * is leader, it connects to that leader's port for this listener name and bridges bytes both ways.
 * Otherwise the local HTTP factory handles the connection. ForwardingConnection copies bytes from
 * the caller to the leader on Jetty callbacks, BackConnection copies bytes from the leader to the
 * caller on a pooled thread, and a shared BridgeConnectionPair tears down both sides exactly once.
 */
package com.garnolor.zookeeper;

import com.garnolor.dqc.commons.annotations.Implementation;
import com.garnolor.dqc.commons.shareddata.IDisposableContext;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.resources.local.PathException;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.WebServerUtil;
import com.garnolor.dqc.web.config.ListenerBean;
import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageBuilder;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.ssl.SslContextFactory;

@Implementation(ListenerBean.ConnectionFactoryConfig.class)
public class HAConnectionFactory implements ListenerBean.ConnectionFactoryConfig {

    /**
     * The factories are returned in order: for SSL, the SslConnectionFactory comes first, so
     * decrypted bytes reach the forwarding instance, which is always last. ConfigException is
     * thrown when the keystore cannot be resolved or does not exist, when the SSL context fails to
     * start, or when no Zookeeper component is registered.
     */
    @Override
    public ConnectionFactory[] createConnectionFactories(ListenerBean listenerBean, IServerConfig serverConfig, SemanticLogger logger, IDisposableContext disposableCtx) throws ConfigException {
        List<ConnectionFactory> factories = new ArrayList<>();

        HttpConnectionFactory httpFactory = null;
        SSLSocketFactory sslSocketFactory = null;

        // An SSL listener with no keystore path takes the plain branch, so no TLS factory and no
        // SSL socket factory are created.
        if (listenerBean.isSsl() && null != listenerBean.getKeyStoreFile()) {
            File keystoreFile = null;
            try {
                // A PathException and a missing file both end in the same ConfigException message.
                keystoreFile = serverConfig.getFileSystem().getFile(listenerBean.getKeyStoreFile());
            } catch (PathException e) {
                throw new ConfigException("Cannot create forwarding SSL connection, keystore file not found");
            }
            if (null == keystoreFile || !keystoreFile.exists()) {
                throw new ConfigException("Cannot create forwarding SSL connection, keystore file not found");
            }
            HttpConfiguration httpConfig = new HttpConfiguration();
            httpConfig.setSecureScheme("https");
            httpConfig.setSecurePort(listenerBean.getPort());

            //config
            SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
            sslContextFactory.setKeyStorePassword(listenerBean.getKeyStorePassword());
            sslContextFactory.setKeyManagerPassword(listenerBean.getKeyPassword());
            try {
                // The context factory is started here, before getSslContext is called below, and
                // any start failure is wrapped in a ConfigException.
                sslContextFactory.start();
            } catch (Exception e) {
                throw new ConfigException("Cannot create forwarding SSL connection", e);
            }

            // The copy keeps the https scheme and port from httpConfig, and
            // SecureRequestCustomizer marks requests handled locally over TLS as secure.
            HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
            httpsConfig.addCustomizer(new SecureRequestCustomizer());

            // The next-protocol name "forward" matches the name that HAConnectionFactoryInstance
            // passes to super, which is how TLS output is routed to it.
            factories.add(new SslConnectionFactory(sslContextFactory, "forward"));
            httpFactory = new HttpConnectionFactory(httpsConfig);
            // A non-null socket factory later makes the link to the leader use TLS as well.
            sslSocketFactory = sslContextFactory.getSslContext().getSocketFactory();
        } else {
            httpFactory = new HttpConnectionFactory();
        }

        // The anonymous context gives the instance service lookup, the logger and the listener
        // bean without handing it the whole server config.
        HAConnectionFactoryInstance haConnectionFactory = new HAConnectionFactoryInstance(httpFactory, sslSocketFactory, new IHAConfigContext() {
            @Override
            public <T> T getComponentService(Class<T> serviceClass) {
                return serverConfig.getServiceRegistry().findService(serviceClass);
            }

            @Override
            public SemanticLogger getLogger() {
                return logger;
            }

            @Override
            public ListenerBean getListenerBean() {
                return listenerBean;
            }
        });
        factories.add(haConnectionFactory);
        // The instance is registered as disposable so that its forwarding thread pool is shut down
        // with the context.
        disposableCtx.addDisposableHandler(haConnectionFactory);

        return factories.toArray(new ConnectionFactory[0]);
    }

    /**
     * A factory named "forward" that chooses, per connection, between local HTTP handling and
     * bridging to the remote leader. Each bridged connection holds one pool thread for its whole
     * life in BackConnection. With FORWARDERS_COUNT at 10, an eleventh bridged connection has its
     * responses queued until one of the ten ends.
     */
    private static class HAConnectionFactoryInstance extends AbstractConnectionFactory implements IDisposableHandler {

        private static final int FORWARDERS_COUNT = 10;
        /**
         * This is the size of each read chunk. A 10000-byte response is relayed in at least three
         * reads (4096 + 4096 + 1808), or more if a read returns fewer bytes.
         */
        private static final int BUFFER_SIZE = 4096;

        private final SemanticLogger logger;
        /**
         * The listener name, used as the key for this listener's port in every node's ports map.
         */
        private final String haGroup;
        private final IZookeeperClientComponent zookeeperComponent;
        private HttpConnectionFactory httpFactory;
        private ExecutorService executor;
        private final SSLSocketFactory sslFactory;
        private AtomicLong correlationIdGenerator = new AtomicLong();

        /**
         * The local port is published under haGroup before the pool exists. If the component is
         * missing, the ConfigException is thrown before either step, so no threads are created.
         */
        public HAConnectionFactoryInstance(HttpConnectionFactory httpFactory, SSLSocketFactory sslFactory, IHAConfigContext context) throws ConfigException {
            super("forward");
            this.httpFactory = httpFactory;
            this.sslFactory = sslFactory;
            logger = context.getLogger();
            haGroup = context.getListenerBean().getName();
            this.zookeeperComponent = context.getComponentService(IZookeeperClientComponent.class);
            if (zookeeperComponent == null) {
                throw new ConfigException("Did not find IZookeeperClientComponent in service registry");
            }
            zookeeperComponent.setHaGroupPort(haGroup, context.getListenerBean().getPort());
            executor = Executors.newFixedThreadPool(FORWARDERS_COUNT);
        }

        /**
         * New tasks are refused, running bridges get up to two seconds to finish, and shutdownNow
         * interrupts whatever is left. An interrupt during the wait is restored and logged, and
         * the forced shutdown still runs.
         */
        @Override
        public void dispose() throws Exception {
            executor.shutdown();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.messageId("Interrupted while waiting for shutdown of executorService " + this.toString())
                        .throwable(e)
                        .warn();
            }
            if (!executor.isTerminated()) {
                executor.shutdownNow();
            }
        }

        /**
         * The socket to the leader is connected synchronously on the calling thread. If the leader
         * has no port registered for haGroup, or the socket cannot be opened, the caller's
         * endpoint is closed and a RuntimeException is thrown, so no Connection is returned.
         */
        @Override
        public Connection newConnection(Connector connector, EndPoint endPoint) {
            ZookeeperClientEntity leader = getRemoteLeader();
            if (leader == null) {
                logger.messageId("Handle request").debug();
                return httpFactory.newConnection(connector, endPoint);
            }

            try {
                Integer port = leader.getPort(haGroup);
                if (port != null) {
                    logger.messageId("Forwarding request to " + leader.getHostname() + ":" + port).debug();
                    if (sslFactory != null) {
                        Socket leaderSslSocket = sslFactory.createSocket(leader.getHostname(), port);
                        return bridge(connector, endPoint, leaderSslSocket, true);
                    } else {
                        Socket leaderSocket = new Socket(leader.getHostname(), port);
                        return bridge(connector, endPoint, leaderSocket, false);
                    }
                } else {
                    logger.messageId("Cannot detect port for " + haGroup + " listener at node + " + leader.getHostname()).error();
                    endPoint.close();
                }
            } catch (UnknownHostException e) {
                logger.messageId("Unknown hostname of leader").throwable(e).error();
                endPoint.close();
            } catch (IOException e) {
                logger.messageId("Failed to open socket to leader").throwable(e).error();
                endPoint.close();
            }

            // Reached only after one of the failure branches above has already closed the
            // endpoint.
            throw new RuntimeException("Failed to forward request");
        }

        /**
         * Returns null, meaning the request is handled locally, when the Zookeeper data is not
         * valid, when this node is the leader, or when no leader is known. Only a known leader
         * that is another node is returned.
         */
        private ZookeeperClientEntity getRemoteLeader() {
            if (!zookeeperComponent.hasValidData()) {
                return null;
            }

            ZookeeperClientEntity leader = zookeeperComponent.getLeader();

            if (!zookeeperComponent.isLeader() && leader != null) {
                return leader;
            }
            return null;
        }

        /**
         * Both directions share one log builder and one pair, so either side can close both. The
         * back pump is queued before the ForwardingConnection is returned, so leader output is
         * relayed as soon as it arrives.
         */
        private ForwardingConnection bridge(Connector connector, EndPoint endPoint, Socket leaderSocket, boolean ssl) throws IOException {
            LogMessageBuilder subLogger = logger.actionId("Forward started").start();
            BridgeConnectionPair pair = new BridgeConnectionPair(endPoint, leaderSocket, ssl, subLogger);
            executor.execute(new BackConnection(leaderSocket, endPoint, pair, subLogger));
            return new ForwardingConnection(connector, endPoint, leaderSocket, pair, subLogger);
        }

        /**
         * Blocking pump from the leader socket to the Jetty endpoint, running on a pool thread
         * until the leader stream ends or fails.
         */
        private static class BackConnection implements Runnable {

            private final Socket sourceSocket;
            private final EndPoint endPoint;
            private final BridgeConnectionPair pair;
            private final LogMessageBuilder logger;

            public BackConnection(Socket sourceSocket, EndPoint endPoint, BridgeConnectionPair pair, LogMessageBuilder logger) {
                this.sourceSocket = sourceSocket;
                this.endPoint = endPoint;
                this.pair = pair;
                this.logger = logger;
            }

            @Override
            public void run() {
                byte[] bytes = new byte[BUFFER_SIZE];
                ByteBuffer buffer = BufferUtil.allocate(BUFFER_SIZE);
                int count = 0;
                InputStream source = null;
                try {
                    source = sourceSocket.getInputStream();
                    // A read into a non-empty array returns at least one byte or -1, so the loop
                    // ends only at end of stream or on an exception.
                    while ((count = source.read(bytes)) > 0) {
                        // Each chunk is copied into the Jetty buffer and set for flushing. For
                        // count 1500, the buffer ends with position 0 and limit 1500, so the flush
                        // sees exactly those bytes.
                        BufferUtil.clearToFill(buffer);
                        buffer.put(bytes, 0, count);
                        BufferUtil.flipToFlush(buffer, 0);
                        logger.param("Action", "Forwarding response (" + count + " bytes) back...").debug();
                        // A flush may write only part of the buffer, so it is repeated until the
                        // buffer is empty, before the next read overwrites the array.
                        while (buffer.hasRemaining()) {
                            endPoint.flush(buffer);
                        }
                    }
                } catch (IOException e) {
                    if (!pair.isClosing()) {
                        logger.param("Error", "Failed to forward response back to caller").throwable(e).warn();
                    }
                } finally {
                    logger.param("Action", "Leaving BackConnection...").debug();
                    // Every exit, including a normal end of stream from the leader, closes both
                    // sides, so the caller's connection ends with the leader's.
                    pair.close();
                }
            }
        }


        /**
         * The caller side of the bridge. Jetty fill callbacks read from the endpoint, and each
         * chunk is written synchronously to the leader socket. The buffer and array are reused
         * across fills.
         */
        private static class ForwardingConnection extends AbstractConnection {

            private final ByteBuffer buffer = BufferUtil.allocate(BUFFER_SIZE);
            private final byte[] bytes = new byte[BUFFER_SIZE];
            private final Socket targetSocket;
            private final OutputStream target;
            private final BridgeConnectionPair pair;
            private final LogMessageBuilder logger;

            public ForwardingConnection(Connector connector, EndPoint endPoint, Socket targetSocket, BridgeConnectionPair pair, LogMessageBuilder logger) throws IOException {
                super(endPoint, connector.getExecutor());
                this.targetSocket = targetSocket;
                this.target = targetSocket.getOutputStream();
                this.pair = pair;
                this.logger = logger;
            }

            @Override
            public void onOpen() {
                super.onOpen();
                fillInterested();
            }

            @Override
            public void onClose() {
                super.onClose();
                logger.param("Action", "onClose forward...").debug();
                pair.close();
            }

            @Override
            protected void onFillInterestedFailed(Throwable cause) {
                // Idle timeouts and failures after the pair has begun closing are expected, so
                // only other causes are logged.
                if (!(cause instanceof TimeoutException) && !pair.isClosing()) {
                    logger.param("Error", "onFillInterestedFailed").throwable(cause).warn();
                }
                super.onFillInterestedFailed(cause);
            }

            @Override
            public void onFillable() {
                EndPoint endPoint = getEndPoint();
                while (true) {
                    int filled = fill(endPoint, buffer);
                    if (filled == 0) {
                        fillInterested();
                        return;
                    } else if (filled < 0) {
                        pair.close();
                        return;
                    } else {
                        logger.param("Action", "Forward received " + filled + " bytes and sending...").debug();
                        try {
                            send(buffer);
                        } catch (IOException e) {
                            logger.param("Error", "Failed to forward request to leader").throwable(e).warn();
                            pair.close();
                            return;
                        }
                    }
                }
            }

            /**
             * Input shutdown and read errors both map to -1, so onFillable treats them like end of
             * stream.
             */
            private int fill(EndPoint endPoint, ByteBuffer buffer) {
                try {
                    if (endPoint.isInputShutdown()) {
                        return -1;
                    }
                    return endPoint.fill(buffer);
                } catch (IOException e) {
                    logger.param("Error", "Failed to forward request to leader while reading from caller").throwable(e).warn();
                    return -1;
                }
            }

            /**
             * The buffer is emptied (position 0, limit 0) before the socket write, so the next
             * fill starts at index 0. For example, 300 filled bytes are copied to bytes[0..299]
             * and written. n never exceeds BUFFER_SIZE, so the array always fits.
             */
            private void send(ByteBuffer buffer) throws IOException {
                int n = buffer.remaining();
                buffer.get(bytes, 0, n);
                BufferUtil.clearToFill(buffer);
                BufferUtil.flipToFlush(buffer, 0);
                target.write(bytes, 0, n);
                target.flush();
            }
        }


    }

    /**
     * Shared by both directions. The synchronized flag makes close idempotent, so whichever side
     * ends first tears down both and any later call returns at once. isClosing lets each side hide
     * errors that the teardown itself causes.
     */
    private static class BridgeConnectionPair {

        private final EndPoint endPoint;
        private final Socket socket;
        private final LogMessageBuilder logger;
        private final boolean ssl;
        private boolean closed = false;

        public BridgeConnectionPair(EndPoint endPoint, Socket socket, boolean ssl, LogMessageBuilder logger) {
            this.endPoint = endPoint;
            this.socket = socket;
            this.ssl = ssl;
            this.logger = logger;
        }

        public synchronized void close() {
            if (!closed) {
                logger.param("Action", "Closing bridge...").debug();
                closed = true;
                // Only plain sockets are half-closed first. For TLS sockets, the close below ends
                // both directions.
                if (!ssl) {
                    try {
                        socket.shutdownInput();
                    } catch (IOException e) {
                        logger.param("Error", "Failed to shutdownInput").throwable(e).warn();
                    }
                }
                // Closing the socket also ends a blocked read in BackConnection with an
                // IOException, which isClosing keeps out of the log.
                WebServerUtil.safeClose(socket);
                // Shutting down and closing the endpoint ends the caller side. A close call from
                // ForwardingConnection.onClose then finds closed already set.
                endPoint.shutdownOutput();
                endPoint.close();
            }
        }

        public synchronized boolean isClosing() {
            return closed;
        }

    }

}
