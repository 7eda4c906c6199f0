/*
 * Tests a node's start and its configuration rules. Two started nodes must end with the first
 * leader ACTIVE, the other PASSIVE, and each mode written at <path>/mode/<name> in ZooKeeper.
 * Nodes built but not started check the required settings, the defaults and a revoke timeout that
 * is too short.
 */
package com.garnolor.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.example.ExampleNode;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.Test;

class NodeStartTest {

    @Test
    void firstLeaderTurnsActiveAndEachModeIsWritten() throws Exception {
        ExampleNode node1 = Cluster.node("/start", "node1");
        Cluster.waitFor("node1 leads", 5000, node1::isLeader);
        ExampleNode node2 = Cluster.node("/start", "node2");
        // The bound is SWITCH_TIME plus the 3000 ms revokeTimeout that Cluster.node sets, plus
        // 1000 ms.
        Cluster.waitFor("node1 ACTIVE", Cluster.SWITCH_TIME + 3000 + 1000, () -> node1.getMode() == ServerMode.ACTIVE);
        assertEquals(ServerMode.PASSIVE, node2.getMode());

        // A separate Curator client reads the mode znodes; try-with-resources closes it.
        try (CuratorFramework reader = CuratorFrameworkFactory.newClient(Cluster.ZOOKEEPER.getConnectString(), new RetryOneTime(100))) {
            reader.start();
            Cluster.waitFor("modes written", 5000,
                    () -> "ACTIVE".equals(new String(reader.getData().forPath("/start/mode/node1")))
                            && "PASSIVE".equals(new String(reader.getData().forPath("/start/mode/node2"))));
        }
        node2.stop();
        node1.stop();
    }

    @Test
    void configurationRules() throws Exception {
        ExampleNode.Settings settings = new ExampleNode.Settings();
        settings.setZookeeperHostname("localhost:1");
        // Required settings are checked in turn: without a server hostname the constructor fails
        // on that first, even though a ZooKeeper hostname is set.
        assertEquals("server hostname is required",
                assertThrows(ConfigException.class, () -> Cluster.unstarted(Cluster.serverConfig(), settings)).getMessage());
        settings.setServerHostname("host1");
        settings.setZookeeperHostname(null);
        assertEquals("zookeeper hostname is required",
                assertThrows(ConfigException.class, () -> Cluster.unstarted(Cluster.serverConfig(), settings)).getMessage());

        settings.setZookeeperHostname("localhost:1");
        ExampleNode node = Cluster.unstarted(Cluster.serverConfig(), settings);
        node.prepareServicesAndClient();
        // Without those settings the defaults apply, and the server hostname also becomes the
        // node's name.
        assertEquals(15000, node.getRevokeLeadershipOnDisconnectTimeout());
        assertEquals(10000, node.getMaxActiveToPassiveSwitchingTime());
        assertEquals("/garnolor/mdc_ha_default", node.getClient().getMyInfo().getZookeeperPath());
        assertEquals("host1", node.getClient().getMyInfo().getName());

        // Cluster.node's 3000 ms is accepted, so one below it is used; construction and
        // preparation still pass and only the client's start throws.
        settings.setRevokeLeadershipOnDisconnectTimeout(2999);
        ExampleNode tooShort = Cluster.unstarted(Cluster.serverConfig(), settings);
        tooShort.prepareServicesAndClient();
        assertThrows(ConfigException.class, tooShort.getClient()::start);
    }
}
