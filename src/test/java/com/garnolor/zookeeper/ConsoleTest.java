package com.garnolor.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnolor.example.ExampleNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The console over HTTP, as each node deploys it: node1 with a database log, node2 without.
 */
class ConsoleTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database until the JVM ends, so the table and
     * its rows stay visible to DatabaseLogReader, which opens its own connection for each query.
     */
    private static final String LOG_DB = "jdbc:h2:mem:halog;DB_CLOSE_DELAY=-1";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Opened in startNodes and held until stopNodes closes it.
     */
    private static Connection logConnection;
    private static int port1;
    private static int port2;
    private static ExampleNode node1;
    private static ExampleNode node2;

    @BeforeAll
    static void startNodes() throws Exception {
        logConnection = DriverManager.getConnection(LOG_DB);
        try (Statement statement = logConnection.createStatement()) {
            // The schema script is read relative to the working directory, so the tests expect to
            // run from the project root.
            statement.execute(Files.readString(Path.of("stubs/dblog.sql")));
            // The three rows have distinct times, so ORDER BY time DESC gives a fixed order of
            // 12:00, 11:00, 10:00; two rows have origin 'zookeeper' and one has level WARN, which
            // the log filter test counts on.
            statement.execute("INSERT INTO ha_log(time, level, origin, message) VALUES"
                    + " ('2026-01-01 10:00:00', 'WARN', 'zookeeper', 'connection lost'),"
                    + " ('2026-01-01 11:00:00', 'INFO', 'console', 'node connected'),"
                    + " ('2026-01-01 12:00:00', 'INFO', 'zookeeper', 'leader elected')");
        }
        port1 = Cluster.freePort();
        port2 = Cluster.freePort();
        // With logdb, ExampleNode.start registers a DatabaseLogReader as "haLog" and names it as
        // the database logger; node2 gets neither.
        node1 = Cluster.node("/console", "node1", "console=" + port1, "logdb=" + LOG_DB);
        // The bound is SWITCH_TIME (1000 ms) plus 4000 ms; node1 is ACTIVE before node2 exists, so
        // node2 joins as the passive node.
        Cluster.waitFor("node1 ACTIVE", Cluster.SWITCH_TIME + 4000, () -> node1.getMode() == ServerMode.ACTIVE);
        node2 = Cluster.node("/console", "node2", "console=" + port2);
        // modes throws while node2's console or ZooKeeper link is not up yet, or when the answer
        // is not 200; Cluster.waitFor counts a throw as not holding and keeps polling.
        Cluster.waitFor("node2 connected", 5000,
                () -> modes(port2).size() == 2 && "PASSIVE".equals(modes(port2).get("node2")));
    }

    @AfterAll
    static void stopNodes() throws Exception {
        node2.stop();
        node1.stop();
        logConnection.close();
    }

    /**
     * Returns the response without checking its status, so tests can assert 500 and 503 answers;
     * the path is appended below /ha/.
     */
    private static HttpResponse<String> call(String method, int port, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/ha/" + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The response body is the assertion message, so a failing call shows the console's error
     * text.
     */
    private static <T> T json(int port, String path, TypeReference<T> type) throws Exception {
        HttpResponse<String> response = call("GET", port, path);
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readValue(response.body(), type);
    }

    /**
     * The anonymous TypeReference subclasses keep the generic target type that Jackson needs at
     * run time.
     */
    private static Map<String, Object> object(int port, String path) throws Exception {
        return json(port, path, new TypeReference<Map<String, Object>>() { });
    }

    private static List<Map<String, Object>> list(int port, String path) throws Exception {
        return json(port, path, new TypeReference<List<Map<String, Object>>>() { });
    }

    private static Map<Object, Object> modes(int port) throws Exception {
        // Maps each node's name to its mode as a string; String.valueOf turns a missing mode into
        // "null" rather than a null value, and a duplicate name makes toMap throw.
        return list(port, "rest/clusterStatus").stream().collect(Collectors.toMap(node -> node.get("name"), node -> String.valueOf(node.get("mode"))));
    }

    @Test
    void clusterStatusNodeInfoAndMyInfo() throws Exception {
        // node2's console reports both nodes' modes, and each must equal what that node's own
        // getMode returns.
        Map<Object, Object> modes = modes(port2);
        assertEquals(2, modes.size());
        assertEquals(String.valueOf(node1.getMode()), modes.get("node1"));
        assertEquals(String.valueOf(node2.getMode()), modes.get("node2"));
        // node1's console answers for another node, node2.
        assertEquals(String.valueOf(node2.getMode()), object(port1, "rest/nodeInfo?nodeName=node2").get("mode"));

        Map<String, Object> myInfo = object(port2, "rest/myInfo");
        assertEquals("node2", myInfo.get("name"));
        assertEquals(true, myInfo.get("started"));
        assertEquals("CONNECTED", myInfo.get("connectionState"));
        assertEquals("/console", myInfo.get("zookeeperPath"));
    }

    @Test
    void setActiveNodeMovesActiveAndIgnoresUnknownNames() throws Exception {
        // Tests run in any order and setActiveNode may already have moved the active node, so the
        // roles are read from the nodes instead of assumed.
        Cluster.waitFor("one node ACTIVE", Cluster.SWITCH_TIME + 4000, () -> node1.getMode() != node2.getMode());
        ExampleNode passive = node1.getMode() == ServerMode.PASSIVE ? node1 : node2;
        ExampleNode active = passive == node1 ? node2 : node1;
        // An unknown name is accepted with 200; the 1000 ms sleep equals SWITCH_TIME, giving a
        // wrong switch time to show before the active node is checked.
        assertEquals(200, call("POST", port1, "rest/setActiveNode?nodeName=nobody").statusCode());
        Thread.sleep(1000);
        assertEquals(ServerMode.ACTIVE, active.getMode());

        // The name comes from the client's own info, the name the console knows the node by.
        String name = passive.getClient().getMyInfo().getName();
        assertEquals(200, call("POST", port1, "rest/setActiveNode?nodeName=" + name).statusCode());
        // Both sides of the swap must hold at once: the old passive node ACTIVE and the old active
        // node PASSIVE.
        Cluster.waitFor(name + " ACTIVE", Cluster.SWITCH_TIME + 4000,
                () -> passive.getMode() == ServerMode.ACTIVE && active.getMode() == ServerMode.PASSIVE);
    }

    @Test
    void disconnectAnswers503UntilConnect() throws Exception {
        // Only node2's ZooKeeper client is disconnected; its console then answers clusterStatus
        // with 503 and the message, while myInfo still answers 200 with started false.
        assertEquals(200, call("POST", port2, "rest/disconnect").statusCode());
        HttpResponse<String> status = call("GET", port2, "rest/clusterStatus");
        assertEquals(503, status.statusCode());
        assertTrue(status.body().contains("zookeeper is not connected"));
        assertEquals(false, object(port2, "rest/myInfo").get("started"));

        assertEquals(200, call("POST", port2, "rest/connect").statusCode());
        // Waits until node2 is connected and sees both clients again, so later tests find the
        // cluster whole.
        Cluster.waitFor("node2 back", 5000, () -> node2.getClient().isConnected() && node2.getClient().getClients().size() == 2);
        assertEquals(2, modes(port2).size());
    }

    @Test
    void logReadsTheDatabaseWithFilters() throws Exception {
        // Newest first, following the times of the inserted rows.
        List<Map<String, Object>> all = list(port1, "rest/log");
        assertEquals(List.of("leader elected", "node connected", "connection lost"),
                all.stream().map(row -> row.get("message")).collect(Collectors.toList()));
        assertEquals(1, list(port1, "rest/log?limit=1").size());
        // The test expects '*' to act as a wildcard and a pattern without it to match whole
        // origins only: 'zoo*' finds the two 'zookeeper' rows, 'zoo' finds none.
        assertEquals(2, list(port1, "rest/log?originFilter=zoo*").size());
        assertEquals(0, list(port1, "rest/log?originFilter=zoo").size());
        // '*conn*' matches "connection lost" and "node connected", but not "leader elected".
        assertEquals(2, list(port1, "rest/log?messageFilter=*conn*").size());
        List<Map<String, Object>> warnings = list(port1, "rest/log?levelFilter=WARN");
        assertEquals(1, warnings.size());
        assertEquals("connection lost", warnings.get(0).get("message"));

        // node2 has no database logger, so its log endpoint answers 500 with that message.
        HttpResponse<String> withoutLogger = call("GET", port2, "rest/log");
        assertEquals(500, withoutLogger.statusCode());
        assertTrue(withoutLogger.body().contains("database logger is not configured on HA component"));
    }

    @Test
    void consolePageHasALogSectionOnlyWithADatabaseLogger() throws Exception {
        // The page itself answers 200 on both nodes; only node1's contains the element with id
        // logSection, and node2's still refers to rest/clusterStatus.
        HttpResponse<String> withLogger = call("GET", port1, "console");
        HttpResponse<String> withoutLogger = call("GET", port2, "console");
        assertEquals(200, withLogger.statusCode());
        assertEquals(200, withoutLogger.statusCode());
        assertTrue(withLogger.body().contains("id=\"logSection\""));
        assertFalse(withoutLogger.body().contains("id=\"logSection\""));
        assertTrue(withoutLogger.body().contains("rest/clusterStatus"));
    }
}
