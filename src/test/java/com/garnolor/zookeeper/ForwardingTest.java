/*
 * Tests the listener "service" of example nodes: a request to the passive node is answered by the
 * leader, a request to the leader by itself, and once the passive node's ZooKeeper client stops,
 * by the passive node itself. The same check runs over plain HTTP and over TLS. A leader that has
 * no such listener makes the forwarded connection fail with an IOException. The 10000-character
 * body must come back whole, so the echo proves the complete request crossed the forward.
 */
package com.garnolor.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.example.ExampleNode;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * The listener "service" of example nodes, whose connection factories come from HAConnectionFactory.
 */
class ForwardingTest {

    private static final String BODY = "x".repeat(10000);

    /**
     * Each call on a new connection, since the choice to forward is made per connection.
     */
    private static String post(String scheme, int port, SSLContext sslContext) throws Exception {
        // HTTP_1_1 stops the Java client from offering an HTTP/2 upgrade.
        HttpClient.Builder client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
        if (sslContext != null) {
            client.sslContext(sslContext);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(scheme + "://localhost:" + port + "/"))
                .header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(BODY)).build();
        return client.build().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private static void forwardsToTheLeader(String path, String scheme, SSLContext sslContext, String... settings) throws Exception {
        int port1 = Cluster.freePort();
        int port2 = Cluster.freePort();
        // Each node gets its own free port appended to the shared settings.
        ExampleNode node1 = Cluster.node(path, "node1", with(settings, "forward=" + port1));
        Cluster.waitFor("node1 leads", 5000, node1::isLeader);
        ExampleNode node2 = Cluster.node(path, "node2", with(settings, "forward=" + port2));
        // A forward needs a known leader, so the node must have valid data and a leader first.
        Cluster.waitFor("node2 knows the leader", 5000, () -> node2.hasValidData() && node2.getLeader() != null);

        assertAnsweredBy("node1", post(scheme, port2, sslContext));
        assertAnsweredBy("node1", post(scheme, port1, sslContext));
        // Only node2's ZooKeeper client stops; its listener stays up and now answers the request
        // itself.
        node2.getClient().stop();
        assertAnsweredBy("node2", post(scheme, port2, sslContext));
        node2.stop();
        node1.stop();
    }

    private static void assertAnsweredBy(String name, String answer) {
        // The first line names the answering node; the rest must be the echoed body.
        assertEquals("answered by " + name, answer.substring(0, answer.indexOf('\n')));
        assertTrue(answer.endsWith("\n" + BODY), "the whole body comes back");
    }

    private static String[] with(String[] settings, String setting) {
        String[] all = Arrays.copyOf(settings, settings.length + 1);
        all[settings.length] = setting;
        return all;
    }

    @Test
    void passiveNodeForwardsToTheLeaderUntilDisconnected() throws Exception {
        forwardsToTheLeader("/forward", "http", null);
    }

    @Test
    void forwardingOverTls() throws Exception {
        // keytool -genkeypair fails when the alias already exists, so a keystore left by an
        // earlier run is deleted first.
        Path keystore = Path.of("target", "test-ha.p12");
        Files.deleteIfExists(keystore);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "ha", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret123", "-keypass", "secret123")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());

        // The same keystore serves as trust store, so the client trusts the self-signed
        // certificate.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStore.getInstance(new File(keystore.toString()), "secret123".toCharArray()));
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trust.getTrustManagers(), null);
        // ExampleNode.start uses the one password for both the keystore and the key.
        forwardsToTheLeader("/forwardTls", "https", sslContext, "keystore=" + keystore, "password=secret123");
    }

    @Test
    void leaderWithoutThatListenerClosesTheConnection() throws Exception {
        // No forward setting, so the leader has no listener "service" to forward to.
        ExampleNode leader = Cluster.node("/noPort", "leader");
        Cluster.waitFor("leader leads", 5000, leader::isLeader);
        int port = Cluster.freePort();
        ExampleNode node = Cluster.node("/noPort", "node", "forward=" + port);
        Cluster.waitFor("node knows the leader", 5000, () -> node.hasValidData() && node.getLeader() != null);

        assertThrows(IOException.class, () -> post("http", port, null));
        node.stop();
        leader.stop();
    }
}
