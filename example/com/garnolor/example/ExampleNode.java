package com.garnolor.example;

import com.garnolor.core.persistence.logging.DatabaseLogReader;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.ServerConfig;
import com.garnolor.dqc.server.health.HealthStatusService;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.dqc.server.services.ServiceRegistry;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.config.ListenerBean;
import com.garnolor.dqc.web.jetty.JettyHttpDispatcher;
import com.garnolor.zookeeper.BaseZookeeperClientComponent;
import com.garnolor.zookeeper.BaseZookeeperClientComponentInstance;
import com.garnolor.zookeeper.HAConnectionFactory;
import com.garnolor.zookeeper.ServerMode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * The example start: one cluster node and the host's part around it, with the stand-in host of
 * stubs/. Settings are key=value arguments:
 * name, zookeeper (connect string), host (default localhost), path (ZooKeeper path),
 * console (port of the listener "console" with the HA console under /ha),
 * forward (port of the listener "service", forwarded to the leader by HAConnectionFactory),
 * keystore and password (TLS on "service"), logdb (JDBC URL of the table ha_log),
 * switchTime (maxActiveToPassiveSwitchingTime) and revokeTimeout (revokeLeadershipOnDisconnectTimeout), in ms.
 */
public class ExampleNode extends BaseZookeeperClientComponentInstance {

    /**
     * The component's configuration bean.
     */
    public static class Settings extends BaseZookeeperClientComponent {
    }

    /**
     * What the node serves on the listener "service": which node answered, then the request body.
     */
    @RestController
    public static class WhoAnswers {
        private final String nodeName;

        public WhoAnswers(String nodeName) {
            this.nodeName = nodeName;
        }

        @RequestMapping("/**")
        public String answer(@RequestBody(required = false) String body) {
            return "answered by " + nodeName + "\n" + (body == null ? "" : body);
        }
    }

    private final JettyHttpDispatcher dispatcher;
    private final String name;

    public ExampleNode(ServerConfig serverConfig, Settings settings, JettyHttpDispatcher dispatcher) throws ConfigException {
        super(serverConfig, new ILogger() { }, settings);
        this.dispatcher = dispatcher;
        this.name = settings.getServerName();
    }

    @Override
    protected void loadExtraServices() {
    }

    /**
     * The host switches the server's mode at once.
     */
    @Override
    public void applyModeChange(ServerMode targetMode) {
        switchServerMode(targetMode);
        System.out.println(name + ": server switched to " + targetMode);
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        dispatcher.stop();
    }

    /**
     * Creates the host's services, the node and its listeners, then starts the node and the
     * listeners. The listeners are built before the node starts, so that the ports they publish
     * go with the node's entry into the election.
     */
    public static ExampleNode start(Map<String, String> args) throws Exception {
        ServerConfig serverConfig = new ServerConfig(new File("."));
        ServiceRegistry registry = serverConfig.getServiceRegistry();
        registry.registerService(IHealthStatusProviderService.class, new HealthStatusService());
        JettyHttpDispatcher dispatcher = new JettyHttpDispatcher(serverConfig);
        registry.registerService(IHttpDispatcher.class, dispatcher);

        Settings settings = new Settings();
        settings.setServerName(args.get("name"));
        settings.setServerHostname(args.getOrDefault("host", "localhost"));
        settings.setZookeeperHostname(args.get("zookeeper"));
        settings.setZookeeperPath(args.get("path"));
        if (args.containsKey("switchTime")) {
            settings.setMaxActiveToPassiveSwitchingTime(Integer.valueOf(args.get("switchTime")));
        }
        if (args.containsKey("revokeTimeout")) {
            settings.setRevokeLeadershipOnDisconnectTimeout(Integer.valueOf(args.get("revokeTimeout")));
        }
        if (args.containsKey("logdb")) {
            registry.registerService(DatabaseLogReader.class, "haLog", new DatabaseLogReader(args.get("logdb"), "ha_log"));
            settings.setDatabaseLogger("haLog");
        }
        if (args.containsKey("console")) {
            settings.setConsoleListenerName("console");
        }
        ExampleNode node = new ExampleNode(serverConfig, settings, dispatcher);

        if (args.containsKey("console")) {
            dispatcher.addListener(new ListenerBean("console", Integer.parseInt(args.get("console")), null));
        }
        if (args.containsKey("forward")) {
            ListenerBean service = new ListenerBean("service", Integer.parseInt(args.get("forward")), new HAConnectionFactory());
            if (args.containsKey("keystore")) {
                service.setKeyStore(args.get("keystore"), args.get("password"), args.get("password"));
            }
            AnnotationConfigWebApplicationContext answers = new AnnotationConfigWebApplicationContext();
            answers.addBeanFactoryPostProcessor(beanFactory -> beanFactory.registerSingleton("whoAnswers", new WhoAnswers(node.name)));
            dispatcher.addListener(service).deploy("/*", answers);
        }
        node.start();
        dispatcher.start();
        return node;
    }

    public static void main(String[] argv) throws Exception {
        Map<String, String> args = new HashMap<>();
        for (String arg : argv) {
            String[] keyValue = arg.split("=", 2);
            args.put(keyValue[0], keyValue[1]);
        }
        ExampleNode node = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.stop();
                System.out.println(node.name + ": stopped");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }
}
