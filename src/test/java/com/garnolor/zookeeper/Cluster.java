package com.garnolor.zookeeper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.ServerConfig;
import com.garnolor.dqc.web.jetty.JettyHttpDispatcher;
import com.garnolor.example.ExampleNode;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.test.TestingServer;

/**
 * One ZooKeeper server for all tests, and example nodes on it with short timeouts.
 */
final class Cluster {

    static final int SWITCH_TIME = 1000;
    static final TestingServer ZOOKEEPER = startZookeeper();

    private Cluster() {
    }

    private static TestingServer startZookeeper() {
        try {
            return new TestingServer(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts an example node as its main does; settings are key=value pairs.
     */
    static ExampleNode node(String path, String name, String... settings) throws Exception {
        Map<String, String> args = new HashMap<>(Map.of("name", name, "zookeeper", ZOOKEEPER.getConnectString(), "path", path,
                "switchTime", String.valueOf(SWITCH_TIME), "revokeTimeout", "3000"));
        for (String setting : settings) {
            String[] keyValue = setting.split("=", 2);
            args.put(keyValue[0], keyValue[1]);
        }
        return ExampleNode.start(args);
    }

    /**
     * Settings of a node that is built but not started, for the tests of single rules.
     */
    static ExampleNode.Settings settings(int switchTime) {
        ExampleNode.Settings settings = new ExampleNode.Settings();
        settings.setServerHostname("localhost");
        settings.setZookeeperHostname(ZOOKEEPER.getConnectString());
        settings.setMaxActiveToPassiveSwitchingTime(switchTime);
        return settings;
    }

    static ServerConfig serverConfig() {
        return new ServerConfig(new File("."));
    }

    static ExampleNode unstarted(ServerConfig serverConfig, ExampleNode.Settings settings) throws ConfigException {
        return new ExampleNode(serverConfig, settings, new JettyHttpDispatcher(serverConfig));
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A condition that may throw while the cluster is settling: that counts as not holding yet.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            return false;
        }
    }

    static void waitFor(String what, long millis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(holds(condition), what);
    }
}
