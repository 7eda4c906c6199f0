/*
 * Describes one cluster node: its hostname and name, a map from listener name to port, a Zookeeper
 * hostname, two timing settings, and database logger settings. HAConnectionFactory reads the
 * leader's entity and uses getPort with its listener name to find where to forward.
 */
package com.garnolor.zookeeper;

import com.garnolor.dqc.commons.beanwriter.DoNotSerialize;

import java.util.HashMap;
import java.util.Map;

public class ZookeeperClientEntity {

    private String hostname;

    /**
     * Unique name identified cluster node
     */
    private String name;

    /**
     * Ports for each OR listener. Current name is the name of the listener
     */
    private Map<String, Integer> ports;

    private String zookeeperHostname;

    private int revokeLeadershipOnDisconnectTimeout;

    private int maxActiveToPassiveSwitchingTime;

    private String loggerDataSourceUrl;

    private String loggerTableName;

    /**
     * Leaves ports null, so getPort, setPort and the copy constructor throw NullPointerException
     * until setPorts supplies a map.
     */
    public ZookeeperClientEntity() {
    }

    /**
     * Ports are copied into a new HashMap, so setPort on the copy leaves the source unchanged. All
     * other fields are strings or ints and are copied directly.
     */
    public ZookeeperClientEntity(ZookeeperClientEntity zookeeperClientEntity) {
        this.hostname = zookeeperClientEntity.hostname;
        this.name = zookeeperClientEntity.name;
        this.ports = new HashMap<>(zookeeperClientEntity.getPorts());
        this.zookeeperHostname = zookeeperClientEntity.zookeeperHostname;
        this.revokeLeadershipOnDisconnectTimeout = zookeeperClientEntity.revokeLeadershipOnDisconnectTimeout;
        this.maxActiveToPassiveSwitchingTime = zookeeperClientEntity.maxActiveToPassiveSwitchingTime;
        this.loggerDataSourceUrl = zookeeperClientEntity.loggerDataSourceUrl;
        this.loggerTableName = zookeeperClientEntity.loggerTableName;
    }

    /**
     * Starts with an empty mutable ports map, so setPort works at once.
     */
    public ZookeeperClientEntity(String hostname, String name) {
        this.hostname = hostname;
        this.name = name;
        this.ports = new HashMap<>();
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Returns null when no port is registered under the name, and newConnection treats that as a
     * failure to forward.
     */
    @DoNotSerialize
    public Integer getPort(String name) {
        return ports.get(name);
    }

    @DoNotSerialize
    public void setPort(String haGroup, Integer port) {
        ports.put(haGroup, port);
    }

    /**
     * Returns the live map, so changes made through it show up in getPort.
     */
    public Map<String, Integer> getPorts() {
        return ports;
    }

    /**
     * Stores the given map without copying, so the caller and the entity share it.
     */
    public void setPorts(Map<String, Integer> ports) {
        this.ports = ports;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZookeeperHostname() {
        return zookeeperHostname;
    }

    public void setZookeeperHostname(String zookeeperHostname) {
        this.zookeeperHostname = zookeeperHostname;
    }

    public int getRevokeLeadershipOnDisconnectTimeout() {
        return revokeLeadershipOnDisconnectTimeout;
    }

    public void setRevokeLeadershipOnDisconnectTimeout(int revokeLeadershipOnDisconnectTimeout) {
        this.revokeLeadershipOnDisconnectTimeout = revokeLeadershipOnDisconnectTimeout;
    }

    public int getMaxActiveToPassiveSwitchingTime() {
        return maxActiveToPassiveSwitchingTime;
    }

    public void setMaxActiveToPassiveSwitchingTime(int maxActiveToPassiveSwitchingTime) {
        this.maxActiveToPassiveSwitchingTime = maxActiveToPassiveSwitchingTime;
    }

    public String getLoggerDataSourceUrl() {
        return loggerDataSourceUrl;
    }

    public void setLoggerDataSourceUrl(String loggerDataSource) {
        this.loggerDataSourceUrl = loggerDataSource;
    }

    public String getLoggerTableName() {
        return loggerTableName;
    }

    public void setLoggerTableName(String loggerTable) {
        this.loggerTableName = loggerTable;
    }
}
