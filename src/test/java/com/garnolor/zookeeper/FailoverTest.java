/*
 * Tests how example nodes change mode: the handover when the active node stops, a pending switch
 * to ACTIVE that ends with lost leadership or with stop, the watchdog on the switch to PASSIVE,
 * and how each ZooKeeper connection state sets valid data and the health sensor. Each started node
 * gets its own ZooKeeper path; the other nodes are only prepared, never started, and are driven by
 * direct calls.
 */
package com.garnolor.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garnolor.dqc.server.config.ServerConfig;
import com.garnolor.dqc.server.health.HealthState;
import com.garnolor.dqc.server.health.HealthStatusService;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.example.ExampleNode;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.state.ConnectionState;
import org.junit.jupiter.api.Test;

class FailoverTest {

    @Test
    void stopOfTheActiveNodeHandsOver() throws Exception {
        ExampleNode node1 = Cluster.node("/handover", "node1");
        Cluster.waitFor("node1 ACTIVE", Cluster.SWITCH_TIME + 4000, () -> node1.getMode() == ServerMode.ACTIVE);
        ExampleNode node2 = Cluster.node("/handover", "node2");
        // hasValidData turns true once node2's client is connected.
        Cluster.waitFor("node2 connected", 5000, node2::hasValidData);

        node1.stop();
        // stop returns with node1 already PASSIVE, before node2 takes over.
        assertEquals(ServerMode.PASSIVE, node1.getMode());
        Cluster.waitFor("node2 ACTIVE", Cluster.SWITCH_TIME + 4000, () -> node2.getMode() == ServerMode.ACTIVE);
        node2.stop();
    }

    @Test
    void pendingSwitchToActiveEndsWithLeadershipOrStopAndAStoppedNodeStartsAgain() throws Exception {
        // A 200 ms switch time; the node is prepared but not started, so leadership is acquired
        // and lost by direct calls, with no election.
        ExampleNode lost = Cluster.unstarted(Cluster.serverConfig(), Cluster.settings(200));
        lost.prepareServicesAndClient();
        lost.onLeadershipAcquired();
        lost.onLeadershipLost();

        ExampleNode stopped = Cluster.node("/pending", "node1");
        Cluster.waitFor("node1 leads", 5000, stopped::isLeader);
        // a leader's stop lasts longer than its pending switch, and than the one of the other node
        stopped.stop();
        assertEquals(ServerMode.PASSIVE, stopped.getMode());
        assertEquals(ServerMode.PASSIVE, lost.getMode());

        // The same instance starts again after stop and must reach ACTIVE on its own.
        stopped.start();
        Cluster.waitFor("node1 ACTIVE again", Cluster.SWITCH_TIME + 5000, () -> stopped.getMode() == ServerMode.ACTIVE);
        stopped.stop();
    }

    @Test
    void watchdogFiresOnlyWhenTheSwitchToPassiveIsNotCompleted() throws Exception {
        AtomicBoolean stuckTimedOut = new AtomicBoolean();
        // The dispatcher is null because neither node is started or stopped. stuck never applies a
        // mode change, so its switch to PASSIVE never completes.
        ExampleNode stuck = new ExampleNode(Cluster.serverConfig(), Cluster.settings(200), null) {
            @Override
            public void applyModeChange(ServerMode targetMode) {
            }

            @Override
            protected void onMaxActiveToPassiveTimeouted() {
                stuckTimedOut.set(true);
            }
        };
        AtomicBoolean completedTimedOut = new AtomicBoolean();
        ExampleNode completed = new ExampleNode(Cluster.serverConfig(), Cluster.settings(200), null) {
            @Override
            protected void onMaxActiveToPassiveTimeouted() {
                completedTimedOut.set(true);
            }
        };
        // After preparation the test expects stuck's watchdog to fire within 2000 ms.
        stuck.prepareServicesAndClient();
        completed.prepareServicesAndClient();
        Cluster.waitFor("watchdog fired", 2000, stuckTimedOut::get);
        // 300 ms is longer than the 200 ms switch time, so completed's watchdog has had its chance
        // to fire and must not have.
        Thread.sleep(300);
        assertFalse(completedTimedOut.get());
    }

    @Test
    void connectionStatesGiveValidDataAndSensorState() throws Exception {
        ServerConfig serverConfig = Cluster.serverConfig();
        HealthStatusService health = new HealthStatusService();
        serverConfig.getServiceRegistry().registerService(IHealthStatusProviderService.class, health);
        ExampleNode node = Cluster.unstarted(serverConfig, Cluster.settings(1000));

        // The three arrays are read in parallel: CONNECTED valid/OK, SUSPENDED
        // valid/MAJOR_FAILURE, READ_ONLY invalid/MAJOR_FAILURE, LOST invalid/CRITICAL_FAILURE,
        // RECONNECTED valid/OK.
        ConnectionState[] states = {ConnectionState.CONNECTED, ConnectionState.SUSPENDED, ConnectionState.READ_ONLY,
                ConnectionState.LOST, ConnectionState.RECONNECTED};
        boolean[] valid = {true, true, false, false, true};
        HealthState[] sensor = {HealthState.OK, HealthState.MAJOR_FAILURE, HealthState.MAJOR_FAILURE,
                HealthState.CRITICAL_FAILURE, HealthState.OK};
        for (int i = 0; i < states.length; i++) {
            // States are fed one after another, so each check also covers the change from the
            // state before; the state's name labels a failure.
            node.onZookeeperClientStateChanged(states[i]);
            assertEquals(valid[i], node.hasValidData(), states[i].name());
            assertEquals(sensor[i], health.getState("/ExampleNode/client"), states[i].name());
        }
    }
}
