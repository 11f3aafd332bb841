/*
 * Tests showing boards on join and on a change of world, posting photos to a Discord webhook and
 * caching images, with Debug on. The start method makes a key pair with keytool, serves HTTPS on
 * port 443 and records each request's path and body in posts. It points the JVM's trust store at
 * that key store, writes a plugin config with the webhook enabled, and waits until the first
 * player sees the green reset image. All tests share one server and one receiver, which stop stops
 * at the end.
 */
package nl.quavovia.actionfoto;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Boards shown on join and on changing world, the Discord webhook and the image cache, with Debug on.
 * Discord is a local HTTPS receiver: the tests' hosts file points discord.com here, and the JVM trusts
 * the receiver's certificate, which keytool makes.
 */
class ListenersTest {

    @TempDir
    static File folder;
    static TestServer server;
    static HttpsServer discord;
    /**
     * The receiver's handler adds to this list on the HTTP server's own thread while the tests
     * read it, hence a copy-on-write list.
     */
    static final List<String> posts = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        File keyStore = new File(folder, "discord.p12");
        // keytool is taken from the running JDK. The subject alternative name makes the
        // certificate match the Discord host name so the hostname check passes, and waitFor
        // ensures the key store exists before it is loaded.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "discord", "-keyalg", "RSA",
                "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(keyStore), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // The webhook URL names no port, so HTTPS connects to 443 and the receiver must listen
        // there.
        discord = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        discord.setHttpsConfigurator(new HttpsConfigurator(tls));
        discord.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // A length of -1 means the 204 reply carries no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        discord.start();
        // These properties are read when the default SSL context is first built, so they are set
        // before the plugin starts and makes its first HTTPS call.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        File config = new File(folder, "plugins/ActionFoto/config.yml");
        config.getParentFile().mkdirs();
        // The URL has no API version, yet eachPhotoIsPostedToDiscordAsAPng expects the post at
        // /api/v9/webhooks/1234/token, so the request arrives with v9 in its path.
        Files.writeString(config.toPath(), "Debug: true\nDiscordWebhook:\n  Enabled: true\n  WebhookURL: https://discord.com/api/webhooks/1234/token\n");
        server = new TestServer(folder);
        server.board("Coaster", 1);
        // The board starts reset, so the green reset image in the first frame shows that the first
        // render is done.
        assertTrue(server.await(() -> Color.GREEN.equals(server.shown("Alice", "world 10 64 0"))));
    }

    @AfterAll
    static void stop() {
        discord.stop(0);
    }

    @Test
    void joiningPlayersSeeTheBoardsOfTheirWorldUntilTheyLeaveIt() {
        server.run("join Erin");
        assertTrue(server.await(() -> Color.GREEN.equals(server.shown("Erin", "world 10 64 0"))));
        server.run("tp Erin nether 0 64 0");
        // This is checked without waiting: leaving the world takes the map from the player at
        // once, so no file is saved and shown gives null.
        assertNull(server.shown("Erin", "world 10 64 0"));
        server.run("tp Erin world 0 64 0");
        assertTrue(server.await(() -> Color.GREEN.equals(server.shown("Erin", "world 10 64 0"))));
    }

    @Test
    void eachPhotoIsPostedToDiscordAsAPng() {
        // The reset before the take leaves the counter at 0, so this take always has a frame to go
        // to.
        server.run("af reset Coaster all", "af take Coaster Alice");
        assertTrue(server.await(() -> posts.size() == 1));
        assertTrue(posts.get(0).startsWith("/api/v9/webhooks/1234/token "));
        // The body is multipart, with the file named after the board and the PNG signature in its
        // bytes.
        assertTrue(posts.get(0).contains("filename=\"Coaster.png\"") && posts.get(0).contains("\u0089PNG"));
        // Resets render too, so 20 ticks pass to prove that a reset alone posts nothing.
        server.run("af reset Coaster all", "wait 20");
        assertEquals(1, posts.size(), "no post for a reset");
    }

    @Test
    void imagesAreFetchedOnceAndThenTakenFromTheCache() {
        server.run("af reset Coaster all", "wait 20");
        String green = new File(folder, "green.png").toURI().toString();
        // The log is shared by the whole JVM, but the URL contains this class's own temp folder,
        // so the count covers only this server: the image is fetched once at start, and every
        // later reset reads it from the cache.
        assertEquals(1, TestServer.log.stream().filter(("[ActionFoto] [DEBUG] Added " + green + " to the cache.")::equals).count());
        assertTrue(TestServer.log.contains("[ActionFoto] [DEBUG] Loading " + green + " from cache..."));
    }
}
