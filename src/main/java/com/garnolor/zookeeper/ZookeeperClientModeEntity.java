/*
 * Adds the node's ServerMode to the shared entity fields. Copying from a mode entity keeps its
 * mode, while copying from a plain entity leaves the mode null.
 */
package com.garnolor.zookeeper;

public class ZookeeperClientModeEntity extends ZookeeperClientEntity {

    private ServerMode mode;

    public ZookeeperClientModeEntity() {
    }

    public ZookeeperClientModeEntity(ZookeeperClientModeEntity zookeeperClientEntity) {
        super(zookeeperClientEntity);
        this.mode = zookeeperClientEntity.mode;
    }

    public ZookeeperClientModeEntity(ZookeeperClientEntity zookeeperClientEntity) {
        super(zookeeperClientEntity);
    }

    public ServerMode getMode() {
        return mode;
    }

    public void setMode(ServerMode mode) {
        this.mode = mode;
    }

}
