package com.garnolor.zookeeper;

import com.garnolor.core.persistence.logging.DatabaseLogReader;
import com.garnolor.core.persistence.logging.DbLogBean;
import com.garnolor.dqc.commons.logging.appenders.Level;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.health.HealthState;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.dqc.server.health.spi.ISensorGroupProvider;
import com.garnolor.dqc.server.health.spi.ISensorProvider;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.jetty.IJettyListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.curator.framework.state.ConnectionState;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Base implementation of ZookeeperClient component
 */
public abstract class BaseZookeeperClientComponentInstance extends BaseServerComponentInstance implements IZookeeperClientListener, IZookeeperClientComponent {

    String zookeeperHostname;
    private String zookeeperPath;
    private String serverHostname;
    /**
     * Milliseconds, 15000 unless configured; it is only stored here, copied into the client entity
     * and returned by its getter.
     */
    private int revokeLeadershipOnDisconnectTimeout;
    /**
     * Milliseconds allowed for a switch to passive before the process exits, 10000 unless
     * configured; the same value also sets the delayed switch to active (value plus 3000) and the
     * longest wait in stop() (value plus 4000).
     */
    private int maxActiveToPassiveSwitchingTime;
    private String serverName;
    protected IServerConfig serverConfig;
    
    private BaseZookeeperClient zookeeperClient;
    /**
     * Describes this server; it is built once in the constructor, handed to every new client, and
     * receives HA group ports through setHaGroupPort.
     */
    private ZookeeperClientEntity zookeeperClientEntity;

    /**
     * Pending delayed switch to active; it is non-null only while one is scheduled, and whoever
     * runs or cancels it sets it back to null.
     */
    private Timer switchPassiveToActiveTimer;
    /**
     * Watchdog for a switch to passive; it is non-null from switchToMode(PASSIVE) until
     * onServerModeSwitched(PASSIVE) cancels it or it fires.
     */
    private Timer switchActiveToPassiveTimer;

    private Timer repeatedSyncTimer;

    private final ILogger logger;
    /**
     * Set only by onLeadershipAcquired and onLeadershipLost, and read by the sync check and by
     * stop().
     */
    private boolean isLeader = false;

    private ISensorProvider sensor;

    /**
     * Used as both the first delay and the period of the sync timer, in milliseconds.
     */
    private static final int SYNC_TIMEOUT = 60*1000;

    /**
     * Thread waiting in stop() for the switch to passive; onServerModeSwitched interrupts it to
     * end that wait early.
     */
    private Thread stopThread = null;

    /**
     * Last state reported for the client; it is null until prepareServicesAndClient sets LOST.
     */
    private ConnectionState connectionState;
    private DatabaseLogReader databaseLogReader;
    private String consoleListenerName = null; //no console when null

    public BaseZookeeperClientComponentInstance(IServerConfig serverConfig, 
            ILogger logger, 
            BaseZookeeperClientComponent configBean) throws ConfigException{
        super(configBean, logger);

        this.logger = getLogger();

        this.serverConfig = serverConfig;

        // The server hostname and the ZooKeeper hostname are the only required settings; every
        // other value falls back to a default.
        if (configBean.getServerHostname() == null) {
            throw new ConfigException("server hostname is required");
        }else {
            this.serverHostname = configBean.getServerHostname();
        }
        
        if (configBean.getZookeeperPath() != null) {
            this.zookeeperPath = configBean.getZookeeperPath();
        } else {
            this.zookeeperPath = "/garnolor/mdc_ha_default";
        }
        
        if (configBean.getServerName() != null) {
            this.serverName = configBean.getServerName();
        } else {
            // Without a configured name, the server is named by its hostname.
            this.serverName = serverHostname;
        }

        if (configBean.getZookeeperHostname() == null) {
            throw new ConfigException("zookeeper hostname is required");
        }else {
            this.zookeeperHostname = configBean.getZookeeperHostname();
        }

        if (configBean.getRevokeLeadershipOnDisconnectTimeout() != null) {
            this.revokeLeadershipOnDisconnectTimeout = configBean.getRevokeLeadershipOnDisconnectTimeout();
        } else {
            this.revokeLeadershipOnDisconnectTimeout = 15000;
        }

        if (configBean.getMaxActiveToPassiveSwitchingTime() != null) {
            this.maxActiveToPassiveSwitchingTime = configBean.getMaxActiveToPassiveSwitchingTime();
        } else {
            this.maxActiveToPassiveSwitchingTime = 10000;
        }

        if (configBean.getDatabaseLogger() != null) {
            // The configured value names which DatabaseLogReader service to use.
            this.databaseLogReader = serverConfig.getServiceRegistry().findService(DatabaseLogReader.class, configBean.getDatabaseLogger());
        }
        this.consoleListenerName = configBean.getConsoleListenerName();

        IHealthStatusProviderService hsps =
                serverConfig.getServiceRegistry().findService(IHealthStatusProviderService.class);

        // Without a health service no sensor exists, and onZookeeperClientStateChanged then only
        // records the state.
        if (hsps != null) {
            ISensorGroupProvider sensorGroup = hsps.getRootSensorGroupProvider().createSubGroup(getClass().getSimpleName(), "Zookeeper");
            sensor = sensorGroup.createSensor("client", "client");
        }

        //make client entity
        this.zookeeperClientEntity  = new ZookeeperClientEntity(serverHostname, serverName);
        this.zookeeperClientEntity.setMaxActiveToPassiveSwitchingTime(maxActiveToPassiveSwitchingTime);
        this.zookeeperClientEntity.setRevokeLeadershipOnDisconnectTimeout(revokeLeadershipOnDisconnectTimeout);
        this.zookeeperClientEntity.setZookeeperHostname(zookeeperHostname);

        if (databaseLogReader != null) {
            this.zookeeperClientEntity.setLoggerDataSourceUrl(databaseLogReader.getDataSourceUrl());
            this.zookeeperClientEntity.setLoggerTableName(databaseLogReader.getTableName());
        }

        // Registration happens at construction, before start(), so getClient returns null until
        // start() runs.
        serverConfig.getServiceRegistry().registerService(IZookeeperClientComponent.class, this);

    }

    @Override
    public void start() throws Exception {
        // Cleared so that a later switch to passive interrupts only a thread waiting in the
        // current stop().
        this.stopThread = null;

        //init base services and client
        prepareServicesAndClient();

        //start zoo client
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the caller's thread so start() does not block while connecting; a
                    // failure is only logged, and the component stays in the passive mode set just
                    // before.
                    zookeeperClient.start();
                } catch (Exception e) {
                    logger.fatal("Zookeeper start failed: " + e.toString());
                }
            }
        }).start();
        


        //start timer for active state check; stop() cancels it, so each start makes a new one
        repeatedSyncTimer = new Timer();
        // The first check runs one full period after start; it catches any mismatch between mode
        // and leadership that the callbacks left behind.
        repeatedSyncTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                synchronizeServerWithZookeeper();
            }
        }, SYNC_TIMEOUT, SYNC_TIMEOUT);


        //init web servlet
        if (consoleListenerName != null) {
            AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();

            appContext.register(AppViewConfig.class);
            appContext.register(ZookeeperClientRestController.class);
            appContext.register(ZookeeperMvcController.class);

            IHttpDispatcher httpDispatcher = serverConfig.getServiceRegistry().findService(IHttpDispatcher.class);

            // Each failure path closes the context before throwing, because it was never deployed.
            if (httpDispatcher == null) {
                appContext.close();
                throw new ConfigException("Could not find required HttpDispatcher component.");
            }

            IJettyListener jettyListener = httpDispatcher.getListener(consoleListenerName);
            if (jettyListener == null) {
                appContext.close();
                throw new ConfigException("Could not find listener with name '" + consoleListenerName + "'");
            }

            // All console controllers are served below /ha on the named listener.
            jettyListener.deploy("/ha/*", appContext);
        }
    }
    
    @Override
    public void setHaGroupPort(String haGroup, Integer port) {
        this.zookeeperClientEntity.setPort(haGroup, port);
    }

    public void prepareServicesAndClient() {
        // Health and hasValidData start from LOST until the new client reports a connection.
        onZookeeperClientStateChanged(ConnectionState.LOST);

        // A new client is built on each call, over the same entity, so ports set earlier are kept.
        this.zookeeperClient = new BaseZookeeperClient(this, getLogger(), zookeeperPath, zookeeperHostname, zookeeperClientEntity);


        // Extra services load before the first mode change, so applyModeChange(PASSIVE) can
        // already use them.
        loadExtraServices();
        // Every start begins passive, which also arms the watchdog that requires passive within
        // maxActiveToPassiveSwitchingTime.
        switchToMode(ServerMode.PASSIVE);
    }


    @Override
    public void stop() throws Exception {
        // Cancelled first so a periodic check cannot schedule a new switch while shutting down.
        repeatedSyncTimer.cancel();
        // a stopped server does not switch to active
        cancelPassiveToActiveTimer();

        if (isLeader()) {
            // Only a leader waits here; the sleep below lasts at most
            // maxActiveToPassiveSwitchingTime plus 4000 ms, 14000 ms with defaults.
            zookeeperClient.stop();

            // An interrupt that arrives before the sleep starts still ends it at once, because the
            // thread's interrupt flag stays set.
            this.stopThread = Thread.currentThread();

            // waits until the switch to passive mode interrupts this thread or the time runs out
            try {
                Thread.sleep(maxActiveToPassiveSwitchingTime + 4000);
            } catch (InterruptedException e) {
            }   
        }   

        // stop() does nothing when the client is already stopped: closing twice would throw.
        zookeeperClient.stop();

    }
    
    /**
     * Called only from onServerModeSwitched(PASSIVE): once passive is reached, the watchdog is no
     * longer needed.
     */
    private synchronized void cancelActiveToPassiveTimer() {
        if(switchActiveToPassiveTimer != null) {
            switchActiveToPassiveTimer.cancel();
            switchActiveToPassiveTimer = null;
        }
    }
    
    /**
     * Subclasses may override this; the default logs and exits the JVM with the status shown.
     */
    protected void onMaxActiveToPassiveTimeouted() {
        logger.fatal("maxActiveToPassiveSwitchingTime passed and still not in Passive. Killing server.");
        System.exit(10001);
    }

    /**
     * At most one delayed switch is pending, so a second call while one waits changes nothing. The
     * delay is maxActiveToPassiveSwitchingTime plus 3000 ms, 13000 ms with defaults, which gives
     * the old active its full watchdog period to go passive first.
     */
    private synchronized void scheduleSwitchToActive() {
        if (switchPassiveToActiveTimer == null) {
            switchPassiveToActiveTimer = new Timer();
            logger.debug("Scheduled Passive to Active switch");
            switchPassiveToActiveTimer.schedule(new TimerTask(){
                @Override
                public void run() {
                    synchronized (BaseZookeeperClientComponentInstance.this) {
                        // The field is null when onOldActiveToPassiveConfirmation, a lost
                        // leadership or stop() already cancelled this switch, so a late run does
                        // nothing.
                        if (switchPassiveToActiveTimer != null) {
                            logger.info("Requesting switch to active mode because of old Active timeout");
                            switchToMode(ServerMode.ACTIVE);

                            switchPassiveToActiveTimer.cancel();
                            switchPassiveToActiveTimer = null;
                        }
                    }
                }
            }, getMaxActiveToPassiveSwitchingTime() + 3000);
        }
    }

    @Override
    public synchronized void onServerModeSwitched(ServerMode targetMode) {
        // The client is null only before the first start().
        if (zookeeperClient != null) {
            zookeeperClient.reportMyMode(targetMode);
        }
        // Reaching passive ends two waits: the watchdog's and a leader's wait in stop().
        if (targetMode == ServerMode.PASSIVE) {
            cancelActiveToPassiveTimer();
            if(stopThread != null) {
                stopThread.interrupt();
            }
        }
    }

    /**
     * Arms the watchdog before asking the subclass to change mode, so a subclass that never
     * reports passive through onServerModeSwitched ends the process. A pending watchdog is kept,
     * not restarted, so its deadline counts from the first request.
     */
    private void switchToMode(ServerMode targetMode) {
        if (targetMode == ServerMode.PASSIVE) {
            if (switchActiveToPassiveTimer == null) {
                switchActiveToPassiveTimer = new Timer();
                logger.debug("Scheduled max Active to Passive timeout switch");
                switchActiveToPassiveTimer.schedule(new TimerTask(){

                    @Override
                    public void run() {

                        synchronized (BaseZookeeperClientComponentInstance.this) {
                            if (switchActiveToPassiveTimer != null) {
                                // The mode is checked again when the timer fires, because the
                                // server may already be passive even though nothing cancelled the
                                // watchdog.
                                if (getMode() != ServerMode.PASSIVE) {
                                    onMaxActiveToPassiveTimeouted();
                                }

                                switchActiveToPassiveTimer.cancel();
                                switchActiveToPassiveTimer = null;
                            }
                        }

                    }


                }, getMaxActiveToPassiveSwitchingTime());
            }
        }

        applyModeChange(targetMode);
    }

    @Override
    public synchronized void onOldActiveToPassiveConfirmation() {
        // The delayed switch is no longer needed, whatever the current mode.
        cancelPassiveToActiveTimer();
        
        // Only a passive server switches, so a repeated confirmation is ignored once the server is
        // active.
        if (getMode() == ServerMode.PASSIVE) {
            logger.info("Requesting switch to active mode because of old active mode confirmation");
            switchToMode(ServerMode.ACTIVE);
        }
    }

    private synchronized void cancelPassiveToActiveTimer() {
        if (switchPassiveToActiveTimer != null) {
            switchPassiveToActiveTimer.cancel();
            switchPassiveToActiveTimer = null;
        }
    }

    private synchronized void synchronizeServerWithZookeeper() {
        // A passive leader goes active only after a delay or a confirmation, and an active
        // non-leader goes passive at once; any other combination already matches.
        if (this.isLeader() && this.getMode() == ServerMode.PASSIVE) {
            scheduleSwitchToActive();
        } else if (!isLeader() && getMode() == ServerMode.ACTIVE) { // no degradation to passive when server's state is consistent with zookeeper
            switchToMode(ServerMode.PASSIVE);
        }
    }


    @Override
    public synchronized void onLeadershipAcquired() {
        isLeader = true;
        
        synchronizeServerWithZookeeper();
    }
    
    @Override
    public synchronized void onLeadershipLost() {
        isLeader = false;
        // a switch to active that is still pending belongs to the lost leadership
        cancelPassiveToActiveTimer();

        synchronizeServerWithZookeeper();
    }

    @Override
    public int getRevokeLeadershipOnDisconnectTimeout() {
        return revokeLeadershipOnDisconnectTimeout;
    }

    @Override
    public int getMaxActiveToPassiveSwitchingTime() {
        return maxActiveToPassiveSwitchingTime;
    }

    @Override
    public void onZookeeperClientStateChanged(ConnectionState connectionState) {
        this.connectionState = connectionState;
        if (sensor != null) {
            // LOST is the only critical state; SUSPENDED and READ_ONLY count as major failures,
            // and any other state leaves the sensor unchanged.
            switch (connectionState) {
            case CONNECTED:
            case RECONNECTED:
                sensor.setState(HealthState.OK);
                break;

            case SUSPENDED:
            case READ_ONLY:
                sensor.setState(HealthState.MAJOR_FAILURE);
                break;

            case LOST:
                sensor.setState(HealthState.CRITICAL_FAILURE);
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean hasValidData() {
        // SUSPENDED still counts as valid, unlike READ_ONLY and LOST; before start() the field is
        // null and this returns false.
        return (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED || connectionState == ConnectionState.SUSPENDED);
    }

    @Override
    public ZookeeperClientEntity getLeader() {
        // Delegates to the current client, which start() must already have created.
        return this.zookeeperClient.getLeader();
    }

    @Override
    public boolean isLeader() {
        return isLeader;
    }

    /**
     * Should be implemented to load extra services
     */
    protected abstract void loadExtraServices();

    /**
     * Called to inform server to switch to required mode
     * @param targetMode mode the server should switch to
     */
    public abstract void applyModeChange(ServerMode targetMode);
    
    @Override
    public BaseZookeeperClient getClient() {
        return zookeeperClient;
    }

    @Override
    public List<DbLogBean> getDatabaseLog(int offset, int limit, String originFilter, String messageFilter, Level level) {
        // Callers can check hasDatabaseLogger first to avoid this exception.
        if (!hasDatabaseLogger()) {
            throw new UnsupportedOperationException("database logger is not configured on HA component");
        }
        return databaseLogReader.getLogs(offset, limit, originFilter, messageFilter, level);
    }
    
    @Override
    public boolean hasDatabaseLogger() {
        return this.databaseLogReader != null;
    }

}
