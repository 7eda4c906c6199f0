/*
 * Provides the JSON endpoints under /rest for a ZooKeeper-backed client. They read the cluster
 * status, pick a new active node, start and stop the client, report local or per-node info, and
 * read filtered rows from the database log. Both the client and the component are fetched once by
 * init from the server config's service registry, and each handler then uses those fields. Cluster
 * queries and leader changes first require a live connection and answer 503 without one. myInfo
 * and log skip that check.
 */
package com.garnolor.zookeeper;

import com.garnolor.core.persistence.logging.DbLogBean;
import com.garnolor.dqc.commons.logging.appenders.Level;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.BaseRestController;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller for zookeeper client.
 */
@RestController
@RequestMapping("/rest")
public class ZookeeperClientRestController extends BaseRestController {
    /**
     * Assigned once in init from the component and not reassigned afterwards.
     */
    private BaseZookeeperClient zookeeperClient;
    private IZookeeperClientComponent zookeeperComponent;
    private SemanticLogger logger = SemanticLoggerFactory.getLogger(ZookeeperClientRestController.class);

    @Autowired
    public ZookeeperClientRestController(IServerConfig serverConfig) {
        super(serverConfig);
    }

    /**
     * Runs after construction, once the inherited serverConfig is set. A thrown ConfigException
     * fails bean creation, so these endpoints never serve without a component.
     */
    @PostConstruct
    private void init() throws ConfigException {
        zookeeperComponent = serverConfig.getServiceRegistry().findService(IZookeeperClientComponent.class);

        if (zookeeperComponent == null) {
            throw new ConfigException("IZookeeperClientComponent not found");
        }

        zookeeperClient = zookeeperComponent.getClient();
    }

    /**
     * Returns zookeeper cluster status.
     */
    @RequestMapping(value = "/clusterStatus", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody
    List<ZookeeperClientModeEntity> clusterStatus() {
        // Checks the connection before querying, so a disconnected client yields a 503 response
        // instead of reaching getClientsWithMode.
        checkZookeeperConnectedOrResponseError();
        return zookeeperClient.getClientsWithMode();
    }

    /**
     * Sets active server node.
     *
     * @param nodeName new active node name
     */
    @RequestMapping(value = "/setActiveNode", method = RequestMethod.POST, produces = "application/json")
    public @ResponseBody
    void setActiveNode(@RequestParam(value = "nodeName") String nodeName) {
        checkZookeeperConnectedOrResponseError();
        // Any exception from setNewLeader is turned into a 400 response that carries the
        // exception's message.
        try {
            zookeeperClient.setNewLeader(nodeName);
        } catch (Exception e) {
            throw new ResponseException("error while setting new active node: " + e.getMessage(), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Starts zookeeper client.
     */
    @RequestMapping(value = "/connect", method = RequestMethod.POST, produces = "application/json")
    public @ResponseBody
    void connect() {
        // Starts only when the client is neither connected nor connecting, so a repeated call does
        // nothing rather than starting it twice.
        if (!zookeeperClient.isConnected() && !zookeeperClient.isConnecting()) {
            try {
                zookeeperClient.start();
            } catch (Exception e) {
                // The full exception goes to the log, while the caller only gets a generic 500
                // message.
                logger.messageId("error while connecting to zookeeper").throwable(e).warn();
                throw new ResponseException("Error while connecting to zookeeper", HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Stops zookeeper client.
     */
    @RequestMapping(value = "/disconnect", method = RequestMethod.POST, produces = "application/json")
    public @ResponseBody
    void disconnect() {
        // Stops a client that is connected or still connecting. An idle client is left alone, so
        // repeated calls do nothing.
        if (zookeeperClient.isConnected() || zookeeperClient.isConnecting()) {
            zookeeperClient.stop();
        }
    }

    /**
     * Returns info about local instance.
     */
    @RequestMapping(value = "/myInfo", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody
    ZookeeperClientLocalEntity myInfo() {
        // Has no connection guard, so this answers even while the client is disconnected.
        return zookeeperClient.getMyInfo();
    }

    /**
     * Returns info about specific node.
     */
    @RequestMapping(value = "/nodeInfo", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody
    ZookeeperClientModeEntity nodeInfo(@RequestParam(value = "nodeName") String nodeName) {
        checkZookeeperConnectedOrResponseError();
        return zookeeperClient.getClientWithMode(nodeName);
    }

    /**
     * Log getter.
     *
     * @param limitInteger  limit
     * @param originFilter  origin filter
     * @param messageFilter message filter
     * @param levelStr      level filter
     * @return log rows
     */
    @RequestMapping(value = "/log", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody
    List<DbLogBean> log(@RequestParam(value = "limit", required = false) Integer limitInteger,
                        @RequestParam(value = "originFilter", required = false) String originFilter,
                        @RequestParam(value = "messageFilter", required = false) String messageFilter,
                        @RequestParam(value = "levelFilter", required = false) String levelStr) {
        // Always reads from offset 0; only the row limit comes from the caller. It defaults to 500
        // when limit is omitted, and ?limit=50 passes 50 through.
        final int offset = 0;
        final int limit = limitInteger == null ? 500 : limitInteger;
        Level level = null;
        // An absent levelFilter leaves level null. A present one must be a name that Level.valueOf
        // accepts.
        if (levelStr != null) {
            level = Level.valueOf(levelStr);
        }
        return zookeeperComponent.getDatabaseLog(offset, limit, replaceStarWithPercentage(originFilter), replaceStarWithPercentage(messageFilter), level);
    }

    /**
     * Maps the user-facing * wildcard to the SQL LIKE %; for example "zk*node*" becomes
     * "zk%node%". Null stays null, so an omitted filter is passed on as null.
     */
    private String replaceStarWithPercentage(String sqlLikeValue) {
        return sqlLikeValue == null ? null : sqlLikeValue.replace("*", "%");
    }

    /**
     * Shared guard for the handlers that need a live connection. It reports a missing connection
     * as 503 Service Unavailable.
     */
    private void checkZookeeperConnectedOrResponseError() {
        if (!zookeeperClient.isConnected()) {
            throw new ResponseException("zookeeper is not connected", HttpStatus.SERVICE_UNAVAILABLE);
        }
    }
}
