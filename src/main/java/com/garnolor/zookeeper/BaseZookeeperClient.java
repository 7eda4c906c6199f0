package com.garnolor.zookeeper;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.io.json.JsonParseException;
import com.garnolor.dqc.io.json.JsonUtil;
import com.garnolor.dqc.server.config.ConfigException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListener;
import org.apache.curator.framework.recipes.leader.Participant;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

/**
 * Base Zookeeper cluster client. Provides methods for cluster connection.
 * */
public class BaseZookeeperClient implements LeaderSelectorListener {
	private final String ZOOKEEPER_PATH;
	// path to new leader node for forced re-election
	private final String ZOOKEEPER_PATH_FORCE_NEW_LEADER;
	// path of election participants
	private final String ZOOKEEPER_PATH_ELECTION;

	// path with procesed modes of election participants
	private final String ZOOKEEPER_PATH_MODE_DIR;
	// path of my processed mode
	private final String ZOOKEEPER_PATH_MY_MODE;
	// zookeeper connect string
	private final String ZOOKEEPER_HOSTNAME;

	private CuratorFramework client;	//zookeeper client
	private boolean isLeader;			//whether the leader selector has selected me as leader
	private Object leaderLock = new Object();  //monitor used for leader synchronization
	private LeaderSelector selector;   //leader selector

	protected Collection<Participant> participants;  //collection of particpants
	protected volatile ConcurrentHashMap<String, ZookeeperClientEntity> clientsMap = new ConcurrentHashMap<String, ZookeeperClientEntity>();  //clients by name
	private ZookeeperClientEntity zookeeperClientEntity; //own client entity
	private NodeCache newLeaderNodeWatcher; //watches the forced new leader node
	private NodeCache currentActiveWatcher;
	private PathChildrenCache clusterChangeWatcher;  //watches election participants
	private IZookeeperClientListener zookeeperClientComponent;
	private String ZOOKEEPER_PATH_CURRENT_ACTIVE;	//holds the name of the currently active node
	private InterProcessReadWriteLock currentActiveLock;	//Offers a readers-writer lock that can be shared between processes, backed by a ZNode.

	private final int RETRY_SLEEP_TIME = 1000;
	private ILogger logger;
	private boolean registeredAsActive = false;
	private ZookeeperClientEntity leader = null;  //client currently holding leadership
	private volatile boolean acceptLeadership = false;
	private boolean started = false;
	private ConnectionState connectionState = null;

	public BaseZookeeperClient(IZookeeperClientListener zookeeperClientComponent, ILogger logger, String zookeeperPath, String zookeeperHostname, ZookeeperClientEntity zookeeperClientEntity) {
		this.logger = logger;
		this.zookeeperClientComponent = zookeeperClientComponent;
		this.zookeeperClientEntity = zookeeperClientEntity;

		ZOOKEEPER_HOSTNAME = zookeeperHostname;
		ZOOKEEPER_PATH = zookeeperPath;
		ZOOKEEPER_PATH_FORCE_NEW_LEADER = ZOOKEEPER_PATH + "/forceNewLeader";  //node saying who should get leadership
		ZOOKEEPER_PATH_CURRENT_ACTIVE = ZOOKEEPER_PATH + "/currentActive"; 	//node saying who is currently active
		ZOOKEEPER_PATH_ELECTION = ZOOKEEPER_PATH + "/election";				//info about all the candidates in the election

		ZOOKEEPER_PATH_MODE_DIR = ZOOKEEPER_PATH + "/mode";   //folder where zookeeper saves the mode infos about all the clients
		ZOOKEEPER_PATH_MY_MODE = ZOOKEEPER_PATH_MODE_DIR + "/" + zookeeperClientEntity.getName();
	}

	public synchronized void start() throws Exception {
		if (isStarted()) {
			return;
		}

		int connectionTimeout = 3000;
		// A timeout below the connection timeout would give a negative retry count, so start()
		// rejects it before setting the started flags.
		if (zookeeperClientComponent.getRevokeLeadershipOnDisconnectTimeout() < connectionTimeout) {
			throw new ConfigException("revokeLeadershipOnDisconnectTimeout cannot be smaller than " + connectionTimeout);
		}
		started = true;
		acceptLeadership = true;

		// The retry budget fills the time left after the first connect attempt. For example, a
		// timeout of 10000 ms gives (10000 - 3000) / 1000 = 7 retries, 1000 ms apart, and a
		// session timeout of 15000 ms.
		int retryN = (zookeeperClientComponent.getRevokeLeadershipOnDisconnectTimeout() - connectionTimeout) / RETRY_SLEEP_TIME;
		int sessionTimeout = zookeeperClientComponent.getRevokeLeadershipOnDisconnectTimeout() + 5000;

		RetryPolicy retryPolicy = new RetryNTimes(retryN, RETRY_SLEEP_TIME);
		this.client = CuratorFrameworkFactory.builder().
				connectString(ZOOKEEPER_HOSTNAME).
				connectionTimeoutMs(connectionTimeout).
				sessionTimeoutMs(sessionTimeout).
				retryPolicy(retryPolicy).
				build();

		newLeaderNodeWatcher = new NodeCache(client, ZOOKEEPER_PATH_FORCE_NEW_LEADER);
		newLeaderNodeWatcher.getListenable().addListener(new NodeCacheListener() {
			@Override
			public void nodeChanged() throws Exception {
				// The forced-leader node is persistent, so an old value survives restarts. Only
				// changes made within the last 5 s are acted on, judged against this host's clock.
				if(!isRecentlyChanged(newLeaderNodeWatcher.getCurrentData().getStat())) { //ignore stale forced leader changes
					return;
				}

				String forcedNewLeaderId = new String(newLeaderNodeWatcher.getCurrentData().getData()); //new leader of the cluster
				// Forcing my own name, or a name not in the participant list, is ignored.
				if(!zookeeperClientEntity.getName().equals(forcedNewLeaderId) && clientsMap.containsKey(forcedNewLeaderId)) {	//another known client should become leader
					if (isLeader) {
						logger.debug("Canceling leadership to make " + forcedNewLeaderId + " new leader.");
						revokeLeadership();
					} else {
						logger.debug("Reconnecting to make " + forcedNewLeaderId + " new leader.");
						// A non-leader rejoins the election so it gets a new place in it. start()
						// checks the client state rather than the started flag, so it rebuilds
						// everything after close().
						close();
						start();
					}
				}
			}
		});

		clusterChangeWatcher = new PathChildrenCache(client, ZOOKEEPER_PATH_ELECTION, true);
		clusterChangeWatcher.getListenable().addListener(new PathChildrenCacheListener() {
			@Override
			public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
				// The whole client map is rebuilt from the selector on every child event, whatever
				// the event type.
				setParticipants(selector.getParticipants());
			}
		});

		selector = new LeaderSelector(client, ZOOKEEPER_PATH_ELECTION, this);
		// Other clients parse this JSON id back in setParticipants, so the entity must stay
		// serializable both ways.
		selector.setId(JsonUtil.objectToString(zookeeperClientEntity));
		selector.autoRequeue();													//requeue for leadership after it is relinquished

		currentActiveLock = new InterProcessReadWriteLock(client, ZOOKEEPER_PATH_CURRENT_ACTIVE);

		logger.info("Trying to connect to zookeeper cluster");
		// The client must be started before the selector and the caches that use it.
		client.start();
		selector.start();
		// The selector adds this listener in its start(), so a connection made before that is
		// reported here.
		if (client.getZookeeperClient().isConnected()) {
			stateChanged(client, ConnectionState.CONNECTED);
		}
		try {
			clusterChangeWatcher.start();
			newLeaderNodeWatcher.start();
		} catch (Exception e) {
			throw new Exception("starting zookeeper failed", e);
		}
	}

	//Report my processed mode to Zookeeper path.
	public void reportMyMode(ServerMode targetMode) {
		if (!isConnected()) {
			logger.debug("Trying to report mode when not started");
			return;
		}

		Stat stat = null;
		try {
			stat = client.checkExists().forPath(ZOOKEEPER_PATH_MY_MODE);	//does my mode exists in zookeeper
			// A node left over from an older session can still exist until that session expires.
			// Writing to it would leave the mode tied to the dying session.
			if (stat != null && stat.getEphemeralOwner() != client.getZookeeperClient().getZooKeeper().getSessionId()) {
				// the ephemeral node belongs to previous session, so remove it and create a new node
				client.delete().guaranteed().forPath(ZOOKEEPER_PATH_MY_MODE);
				stat = null;
			}
		} catch (Exception e) {	// just log and continue, next zookeeper access will fail the zookeeper client
			logger.fatal("Cannot connect to zookeeper: " + e.toString());
		}

		try {
			if (stat == null) {
				client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(ZOOKEEPER_PATH_MY_MODE, targetMode.toString().getBytes());
			} else {
				client.setData().forPath(ZOOKEEPER_PATH_MY_MODE, targetMode.toString().getBytes());
			}
			logger.debug("Reported my mode: " + targetMode);
		} catch (Exception e) {	// just log and continue, next zookeeper access will fail the zookeeper client
			logger.fatal("Cannot connect to zookeeper: " + e.toString());
		}

		// Registration as active runs even when the mode report above failed.
		if (targetMode == ServerMode.ACTIVE) {
			registerAsCurrentlyActive();
		} else if (registeredAsActive && targetMode == ServerMode.PASSIVE) {	//means to change to passive
			unregisterAsCurrentlyActive();
		}
	}

	protected void close() {
		try {
			clusterChangeWatcher.close();
			newLeaderNodeWatcher.close();
		} catch (IOException e) {
			logger.warn("closing clusterChange or newLeaderNode watcher failed: " + e.toString());
		}
		selector.close();
		client.close();
	}

	@Override
	public void takeLeadership(CuratorFramework client) throws Exception {
		// Returning at once gives leadership straight back. After stop() this keeps auto-requeue
		// from handing it to this client again.
		if(!acceptLeadership) {
			return;
		}

		synchronized (leaderLock) {
			onLeadershipAcquired();
			try {
				// wait() releases leaderLock, so revokeLeadership and stateChanged can enter and
				// notify. Leadership ends on the first wake-up of any kind, including a spurious
				// one.
				leaderLock.wait();  //hold leadership until revoked
			} catch (Exception e) {
				// leadership ends on interruption too
			}
			onLeadershipLost();
		}
	}

	private void onLeadershipAcquired() { //common events when you get leadership
		logger.debug("Leadership acquired");
		isLeader = true;
		zookeeperClientComponent.onLeadershipAcquired();
		setUpCurrentActiveListener();
	}

	private void onLeadershipLost() { //common events when you loose leadership
		logger.debug("Leadership lost");
		isLeader = false;
		cancelCurrentActiveListener();
		zookeeperClientComponent.onLeadershipLost();
	}

	private void setUpCurrentActiveListener() { //notifies the component once the old active node has unregistered
		currentActiveWatcher = new NodeCache(client, ZOOKEEPER_PATH_CURRENT_ACTIVE);
		currentActiveWatcher.getListenable().addListener(new NodeCacheListener() {
			@Override
			public void nodeChanged() throws Exception {
				// An empty value is what unregisterAsCurrentlyActive writes, so it confirms that
				// the previous active node stepped down.
				// A deleted node (null data) says nothing about the previous active node.
				if(currentActiveWatcher.getCurrentData() != null && currentActiveWatcher.getCurrentData().getData().length == 0) {
					zookeeperClientComponent.onOldActiveToPassiveConfirmation();
					cancelCurrentActiveListener();
				}
			}
		});
		try {
			currentActiveWatcher.start();
		} catch (Exception e) {
			logger.warn("setting current active watcher failed: " + e.toString());
		}
	}

	private void cancelCurrentActiveListener() {
		if(currentActiveWatcher != null) {
			try {
				currentActiveWatcher.close();
			} catch (IOException e) {
				logger.warn("closing current Active watcher failed: " + e.toString());
			}
			currentActiveWatcher = null;
		}
	}

	@Override
	public void stateChanged(CuratorFramework curatorFramework, ConnectionState connectionState) {
		zookeeperClientComponent.onZookeeperClientStateChanged(connectionState);
		this.connectionState = connectionState;
		if (connectionState == ConnectionState.CONNECTED) {
			logger.info("Connected to zookeeper cluster");
		} else if (connectionState == ConnectionState.LOST) {
			logger.warn("connection state: " + connectionState);
			synchronized (leaderLock) {
				// Wakes takeLeadership so leadership ends while the session is lost.
				leaderLock.notifyAll();
			}
			leader = null;
		} else {
			logger.info("connection state: " + connectionState);
		}
		if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED) {
			// The mode node is ephemeral and may have gone with the old session, so it is written
			// again on every (re)connect.
			reportMyMode(zookeeperClientComponent.getMode());
		}
	}

	/**
	 * Set new leader node ID.
	 * @param newLeaderName New leader node ID.
	 * */
	public void setNewLeader(String newLeaderName) throws Exception {
		// The node is persistent and outlives this session, which is why nodeChanged filters stale
		// values by mtime.
		if (client.checkExists().forPath(ZOOKEEPER_PATH_FORCE_NEW_LEADER) == null) {
			client.create().withMode(CreateMode.PERSISTENT).forPath(ZOOKEEPER_PATH_FORCE_NEW_LEADER, newLeaderName.getBytes());
		} else {
			client.setData().forPath(ZOOKEEPER_PATH_FORCE_NEW_LEADER, newLeaderName.getBytes());
		}
	}

	/**
	 * @return Own Zookeeper node information as {@link ZookeeperClientLocalEntity}
	 * */
	public ZookeeperClientLocalEntity getMyInfo() {
		ZookeeperClientLocalEntity info = null;
		if (isConnected()) {
			info = new ZookeeperClientLocalEntity(getClientWithMode(zookeeperClientEntity.getName()));
		} else {
			info = new ZookeeperClientLocalEntity(zookeeperClientEntity);
		}
		info.setStarted(started);
		info.setZookeeperPath(ZOOKEEPER_PATH);
		// The last known connection state is only reported while started.
		if (started) {
			info.setConnectionState(connectionState);
		}
		return info;
	}

	/**
	 * @return List of all registered clients to Zookeeper cluster as {@link ZookeeperClientEntity}
	 * */
	public List<ZookeeperClientEntity> getClients() {
		// The copy gives the caller a list that later map rebuilds do not change.
		return new ArrayList<ZookeeperClientEntity>(clientsMap.values());
	}

	/**
	 * @return List of all registered clients to Zookeeper cluster as {@link ZookeeperClientModeEntity}
	 * */
	public synchronized List<ZookeeperClientModeEntity> getClientsWithMode() {
		ArrayList<ZookeeperClientModeEntity> list = new ArrayList<ZookeeperClientModeEntity>();
		for (String clientName: clientsMap.keySet()) {
			list.add(getClientWithMode(clientName));
		}
		return list;
	}

	/**
	 * Get registered client from client's name as {@link ZookeeperClientModeEntity}
	 * @param clientName Client's name.
	 * @return Zookeeper entity with processed mode for server.
	 * */
	public ZookeeperClientModeEntity getClientWithMode(String clientName) {
		ZookeeperClientEntity entity = clientsMap.get(clientName);
		ZookeeperClientModeEntity entityWithMode = new ZookeeperClientModeEntity(entity);
		try {
			// The mode is stored as the enum name. A missing node or an unknown name gives a null
			// mode.
			String value = new String(client.getData().forPath(ZOOKEEPER_PATH_MODE_DIR + "/" + clientName));
			entityWithMode.setMode(ServerMode.valueOf(value));
		} catch (Exception e) {
			logger.warn("Getting node mode failed: " + e.toString());
			entityWithMode.setMode(null);
		}
		return entityWithMode;
	}

	protected void setParticipants(Collection<Participant> participants) {
		this.participants = participants;
		// The new map replaces the old one whole, so readers never see it half built.
		ConcurrentHashMap<String, ZookeeperClientEntity> newClientsMap = new ConcurrentHashMap<String, ZookeeperClientEntity>();
		for (Participant p: participants) {
			try {
				// Participants whose id cannot be parsed are left out of the map.
				ZookeeperClientEntity zookeeperClientEntity = JsonUtil.stringToObject(p.getId(), ZookeeperClientEntity.class);
				newClientsMap.put(zookeeperClientEntity.getName(), zookeeperClientEntity);
				if (p.isLeader()) { //set leader client
					leader = zookeeperClientEntity;
				}
			} catch (JsonParseException e) {
				logger.warn("cannot parse node id: " + e.toString());
			}
		}
		clientsMap = newClientsMap;
	}

	private void registerAsCurrentlyActive() {
		try {
			// The shared write lock keeps processes from interleaving their updates to the
			// currentActive node.
			currentActiveLock.writeLock().acquire();

			if (client.checkExists().forPath(ZOOKEEPER_PATH_CURRENT_ACTIVE) == null) {
				// It is created empty and filled by the setData below.
				client.create().forPath(ZOOKEEPER_PATH_CURRENT_ACTIVE);
			}
			client.setData().forPath(ZOOKEEPER_PATH_CURRENT_ACTIVE, zookeeperClientEntity.getName().getBytes());

			registeredAsActive = true;
			logger.debug("Registered as current Active");
		} catch (Exception e) {
			logger.warn("Failed to write as current Active: " + e.toString());
		} finally {
			try {
				currentActiveLock.writeLock().release();
			} catch (Exception e) {
				logger.warn("Failed to release currentActiveLock: " + e.toString());
			}
		}
	}

	private void unregisterAsCurrentlyActive() {
		try {
			currentActiveLock.writeLock().acquire();
			// The node is cleared only if it still names me, so a newer active node's entry is not
			// wiped.
			if(new String(client.getData().forPath(ZOOKEEPER_PATH_CURRENT_ACTIVE)).equals(zookeeperClientEntity.getName())) {
				client.setData().forPath(ZOOKEEPER_PATH_CURRENT_ACTIVE, "".getBytes());
				logger.debug("Unregistered as currently Active");
			}
			// The flag is cleared even when another name was found.
			registeredAsActive = false;
		} catch (Exception e) {
			logger.warn("Failed to unregister as currently Active: " + e.toString());
		} finally {
			try {
				currentActiveLock.writeLock().release();
			} catch (Exception e) {
				logger.warn("Failed to release currentActiveLock: " + e.toString());
			}
		}
	}

	/**
	 * @return TRUE if client is connected to Zookeeper, false otherwise
	 * */
	public boolean isConnected() {
		return isStarted() && client.getZookeeperClient().isConnected();
	}

	/**
	 * @return TRUE if client is already started.
	 * */
	public boolean isStarted() {
		return client != null && client.getState() == CuratorFrameworkState.STARTED;
	}

	/**
	 * @return Zookeeper leader entity {@link ZookeeperClientEntity}
	 * */
	public ZookeeperClientEntity getLeader() {
		return leader;
	}

	private boolean isRecentlyChanged(Stat stat) {
		// The window is 5 s; mtime comes from the server, the current time from this host.
		return (System.currentTimeMillis() - stat.getMtime()) < 5 * 1000L;
	}

	private void revokeLeadership() {
		synchronized (leaderLock) {
			leaderLock.notifyAll();
		}
	}

	/**
	 * @return TRUE if client is connecting.
	 * */
	public boolean isConnecting() {
		// Means start() was called but the session is not connected yet.
		return !isConnected() && started;
	}

	/**
	 * Close Zookeeper client and stop to watch the configurations.
	 * */
	public synchronized void stop() {
		if (!isStarted()) {
			return;
		}
		started = false;
		// acceptLeadership is cleared first so a requeued takeLeadership returns at once. Then the
		// waiting leader is woken, then everything is closed.
		acceptLeadership = false;
		revokeLeadership();
		close();
		// A closed client reports no state change itself, so the listener is told that the
		// connection is gone.
		stateChanged(client, ConnectionState.LOST);
	}
}
