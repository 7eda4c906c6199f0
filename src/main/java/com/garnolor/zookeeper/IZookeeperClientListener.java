package com.garnolor.zookeeper;

import org.apache.curator.framework.state.ConnectionState;

/**
 * Implemented by a server to follow its mode changes, ZooKeeper connection state and leadership
 * timing settings.
 */
public interface IZookeeperClientListener {

    ServerMode getMode();

    /**
     * Old active node when it was in SWITCHING_TO_PASSIVE mode and successfully switched to PASSIVE node
     */
    void onOldActiveToPassiveConfirmation();

    /**
     * Method is called when a server moved from PASSIVE to ACTIVE mode.
     */
    void onLeadershipAcquired();

    /**
     * Method is called when a server moved from ACTIVE to PASSIVE mode.
     */
    void onLeadershipLost();

    int getRevokeLeadershipOnDisconnectTimeout();

    int getMaxActiveToPassiveSwitchingTime();

    void onZookeeperClientStateChanged(ConnectionState newState);

}
