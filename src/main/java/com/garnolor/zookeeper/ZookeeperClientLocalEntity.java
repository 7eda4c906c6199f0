/*
 * Adds state that is local to this node to the mode entity: whether the client has started, the
 * last Curator connection state, and a Zookeeper path. These three fields are not copied by either
 * constructor and start as false or null.
 */
package com.garnolor.zookeeper;

import org.apache.curator.framework.state.ConnectionState;

public class ZookeeperClientLocalEntity extends ZookeeperClientModeEntity {

    private boolean started;
    private ConnectionState connectionState;
    private String zookeeperPath;

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Copies the base fields and also the mode.
     */
    public ZookeeperClientLocalEntity(ZookeeperClientModeEntity zookeeperClientEntity) {
        super(zookeeperClientEntity);
    }

    /**
     * Copies only the base fields, so the mode stays null.
     */
    public ZookeeperClientLocalEntity(ZookeeperClientEntity zookeeperClientEntity) {
        super(zookeeperClientEntity);
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState zookeeperState) {
        this.connectionState = zookeeperState;
    }

    public String getZookeeperPath() {
        return zookeeperPath;
    }

    public void setZookeeperPath(String zookeeperPath) {
        this.zookeeperPath = zookeeperPath;
    }
}
