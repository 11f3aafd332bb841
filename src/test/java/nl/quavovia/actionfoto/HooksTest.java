/*
 * Tests the plugin's TrainCarts sign actions and its ThemePark panel hook on one server that has a
 * two-frame board. The start method writes a ThemePark config whose remote database is an H2 file,
 * builds the board and has a second player join. Before each test, the panel hook is switched off,
 * the board is reset to frame 0 and all messages are cleared, so tests can run in any order. Steps
 * that render wait for their exact render count through server.render, so no render lands in a
 * later test, and rows() reads the panel table straight from the same H2 file.
 */
package nl.quavovia.actionfoto;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The TrainCarts signs and the ThemePark panel, with board Coaster (two frames) an attraction of the
 * park and its "remote" database an H2 file.
 */
class HooksTest {

    /**
     * Being static, the folder is shared by every test of the class and holds the server, the
     * images and the database file for the whole run.
     */
    @TempDir
    static File folder;
    static TestServer server;
    static String database;

    @BeforeAll
    static void start() throws Exception {
        // MySQL mode makes H2 accept MySQL syntax, and rows() opens this same URL, so it reads
        // exactly what the plugin wrote.
        database = "jdbc:h2:" + new File(folder, "panel").getAbsolutePath() + ";MODE=MySQL";
        File themePark = new File(folder, "plugins/ThemePark/config.yml");
        themePark.getParentFile().mkdirs();
        // The config is written before the TestServer is built, so ThemePark finds Coaster and the
        // database when the server starts.
        Files.writeString(themePark.toPath(), "attractions: [Coaster]\ndatabases:\n  remote: '" + database + "'\n");
        server = new TestServer(folder);
        server.board("Coaster", 2);
        // The reset when adding ends (2), the first-run reset at Bob's join (2) and one for the frame he finds unrendered.
        server.render(5, "join Bob");
    }

    @BeforeEach
    void resetBoard() {
        // The hook is set off in memory before every test, so the panel test's switch to true
        // never carries over into the tests that follow it.
        Main.getSConfig().getFile().set("ThemeParkPanelHook", false);
        // Resetting all renders both frames (2) and sets the frame counter back to 0, which the
        // frame counts asserted by the tests rely on.
        server.render(2, "af reset Coaster all");
        server.player("Alice").getMessages().clear();
        server.player("Bob").getMessages().clear();
    }

    /**
     * The counter is the index of the frame the next photo goes to: each photo adds one and a
     * reset sets it to 0.
     */
    static int nextFrame() {
        return Main.getData().getFile().getInt("Data.Coaster.NextFrameNumber");
    }

    @Test
    void photoSignsPhotographTheRiders() {
        // A [train] sign takes one photo per rider, so two riders fill both frames and the counter
        // reaches 2; the second frame, at x 11, shows the blue layer over the red one.
        server.render(2, "sign [train] actionfoto Coaster - Alice Bob");
        assertEquals(2, nextFrame());
        assertEquals(Color.BLUE, server.shown("Alice", "world 11 64 0"));
        // The [cart] sign photographs only the first cart, ridden by Bob, and [!train] fires on
        // power alone for Alice, so each player ends up with two Smile messages, one from the
        // first sign and one from these.
        server.render(2, "sign [cart] actionfoto Coaster - Bob Alice", "sign [!train] actionfoto Coaster - Alice");
        assertEquals(List.of("§9Smile!", "§9Smile!"), server.player("Bob").getMessages());
        assertEquals(List.of("§9Smile!", "§9Smile!"), server.player("Alice").getMessages());
    }

    @Test
    void buildingASignNeedsAdmin() {
        // Only run is used here because building renders nothing; the non-operator is refused and
        // the operator is told the sign was built.
        server.run("buildsign Bob [train] actionfoto Coaster -", "buildsign Alice [cart] afreset Coaster -");
        assertEquals(List.of("§cYou don't have permission to do that."), server.player("Bob").getMessages());
        assertTrue(server.player("Alice").getMessages().get(0).startsWith("You built a cart actionfoto resetter!"));
    }

    @Test
    void resetSignsResetNowLaterOrNotAtAll() {
        // With an empty seconds line the reset happens at once, so the counter is back at 0
        // straight after the take.
        server.run("af take Coaster Alice", "sign [train] afreset Coaster - Alice");
        assertEquals(0, nextFrame());
        // A "1" on the third line delays the reset by a second, so right after the take the
        // counter still reads 1.
        server.run("af take Coaster Alice", "sign [cart] afreset Coaster 1 Alice");
        assertEquals(1, nextFrame());
        // Both takes and both resets of the two frames.
        server.render(6);
        assertEquals(0, nextFrame());
        // "soon" is not a number of seconds: the sign only logs the message, so after the take
        // (the one render) and 30 more ticks the counter still reads 1.
        server.render(1, "af take Coaster Alice", "sign [!train] afreset Coaster soon", "wait 30");
        assertEquals(1, nextFrame());
        assertTrue(TestServer.log.contains("[ActionFoto] Traincarts sign tried to reset Coaster, but has a incorrect amount of seconds."));
    }

    @Test
    void photosOfAnAttractionGoToThePanel() throws Exception {
        // This switch lasts only for this test; resetBoard turns it off again before the next one.
        Main.getSConfig().getFile().set("ThemeParkPanelHook", true);
        server.render(1, "af take Coaster Alice");
        // The row only appears some ticks after the render, so the test polls for it instead of
        // checking at once.
        assertTrue(server.await(() -> rows().size() == 1));
        server.render(1, "af take Coaster Alice");
        assertTrue(server.await(() -> server.player("Alice").getMessages().size() == 4));
        // Ten more ticks let any late write land before the table is read.
        server.run("wait 10");
        List<String> rows = rows();
        assertEquals(1, rows.size(), "the second photo replaces the first");
        // The uuid is stored without dashes, and the third part is bytes 1 to 3 of the decoded
        // image, which spell PNG in every PNG file's signature.
        assertEquals(server.player("Alice").getUniqueId().toString().replace("-", "") + " Coaster PNG", rows.get(0));
        assertTrue(server.player("Alice").getMessages().contains("§aYour photo is sent to the park panel."));
    }

    /**
     * Each call opens its own JDBC connection and returns one "uuid ride PNG" string per row. SQL
     * errors are rethrown unchecked so that rows() can be used inside the BooleanSupplier passed
     * to await.
     */
    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(database);
             ResultSet result = connection.createStatement().executeQuery("SELECT uuid, ride, base64 FROM actionfotos")) {
            while (result.next()) {
                byte[] png = Base64.getDecoder().decode(result.getString(3));
                rows.add(result.getString(1) + " " + result.getString(2) + " " + new String(png, 1, 3));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        return rows;
    }
}
