/*
 * Holds the settings a ZooKeeper-backed server component receives through setters: the base znode
 * path and connect string, the server's own host, ports and name, two timing values, and the names
 * of a database logger and a console listener. Annotations on the getters mark which values are
 * required and which numbers may not be negative.
 */
package com.garnolor.zookeeper;

import com.garnolor.dqc.commons.annotations.Range;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.server.services.BaseServerComponent;

// Zookeeper configuration of component
public abstract class BaseZookeeperClientComponent extends BaseServerComponent {
	private String zookeeperPath;		//base znode path used by the client
	private String zookeeperHostname;	//zookeeper cluster
	private String serverHostname;
	private Integer serverWritePort;	
	private Integer serverRESTWritePort;
	private String serverName;
	/**
	 * Like the other Integer fields, this stays null until its setter is called, because a boxed
	 * field does not default to zero.
	 */
	private Integer revokeLeadershipOnDisconnectTimeout;
	private Integer maxActiveToPassiveSwitchingTime;
	
	private String databaseLogger;
	private String consoleListenerName;

	public String getZookeeperPath() {
		return zookeeperPath;
	}
	public void setZookeeperPath(String zookeeperPath) {
		this.zookeeperPath = zookeeperPath;
	}
	public String getZookeeperHostname() {
		return zookeeperHostname;
	}
	public void setZookeeperHostname(String zookeeperHostname) {
		this.zookeeperHostname = zookeeperHostname;
	}

	/**
	 * The server hostname is the only property marked as required.
	 */
	@Required
	public String getServerHostname() {
		return serverHostname;
	}
	public void setServerHostname(String serverHostname) {
		this.serverHostname = serverHostname;
	}

	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	/**
	 * BaseZookeeperClient.start reads a value of this name from its listener in milliseconds and
	 * refuses anything under 3000. It then derives its retry count and session timeout from that
	 * value.
	 */
	@Range(lowerBound = 0)
	public Integer getRevokeLeadershipOnDisconnectTimeout() {
		return revokeLeadershipOnDisconnectTimeout;
	}
	public void setRevokeLeadershipOnDisconnectTimeout(Integer revokeLeadershipOnDisconnectTimeout) {
		this.revokeLeadershipOnDisconnectTimeout = revokeLeadershipOnDisconnectTimeout;
	}

	/**
	 * This property has the same lower bound of zero as the revoke timeout.
	 */
	@Range(lowerBound = 0)
	public Integer getMaxActiveToPassiveSwitchingTime() {
		return maxActiveToPassiveSwitchingTime;
	}
	public void setMaxActiveToPassiveSwitchingTime(Integer maxActiveToPassiveSwitchingTime) {
		this.maxActiveToPassiveSwitchingTime = maxActiveToPassiveSwitchingTime;
	}

	/**
	 * @return Database logger properties.
	 * */
	public String getDatabaseLogger() {
		return databaseLogger;
	}
	/**
	 * @param databaseLogger Database logger properties.
	 * */
	public void setDatabaseLogger(String databaseLogger) {
		this.databaseLogger = databaseLogger;
	}
	
	/**
	 * Get console port listener name.
	 * @return Console listener name.
	 * */
	public String getConsoleListenerName() {
		return consoleListenerName;
	}
	/**
	 * Set console port listener name.
	 * @param consoleListenerName Console listener name.
	 * */
	public void setConsoleListenerName(String consoleListenerName) {
		this.consoleListenerName = consoleListenerName;
	}
}
