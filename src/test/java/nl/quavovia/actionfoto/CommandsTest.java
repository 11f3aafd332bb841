/*
 * Drives the plugin on a test server that starts once in a temporary folder. Commands run from the
 * console, as a player with "as", or from a command block. Results are read from the data file,
 * the message log and the colour a player sees in a frame or in his hand. All tests share one
 * board, so each one begins by resetting every frame to green, and the removal test runs last. The
 * static cancel flag lets Canceller veto create and remove events when a test asks for it.
 */
package nl.quavovia.actionfoto;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.quavovia.actionfoto.api.AFRender;
import nl.quavovia.actionfoto.api.FrameAPI;
import nl.quavovia.actionfoto.api.events.AFBoardCreateEvent;
import nl.quavovia.actionfoto.api.events.AFBoardRemoveEvent;
import nl.quavovia.actionfoto.api.maps.WeakConcurrentHashMap;
import nl.quavovia.actionfoto.utils.CacheManager;
import nl.quavovia.actionfoto.utils.MainUtil;
import nl.quavovia.actionfoto.utils.RenderAPI;
import nl.quavovia.actionfoto.utils.SpigotPlayerSelector;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The /AF commands on board Coaster, two item frames at x 10 and 11, with Alice (operator) and Bob (no
 * permissions) at 0 64 0 of "world".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {

    @TempDir
    static File folder;
    static TestServer server;
    /**
     * Read by Canceller on every event. A test sets it true only around the commands it wants
     * vetoed.
     */
    static boolean cancel;

    public static class Canceller implements Listener {
        @EventHandler
        public void onCreate(AFBoardCreateEvent event) {
            event.setCancelled(cancel);
        }

        @EventHandler
        public void onRemove(AFBoardRemoveEvent event) {
            event.setCancelled(cancel);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(folder);
        // Registered while cancel is still false, so the board made next is created normally.
        Bukkit.getPluginManager().registerEvents(new Canceller(), Main.getInstance());
        server.board("Coaster", 2);
        // The reset when adding ends (2), the first-run reset at Bob's join (2) and one for the frame he finds unrendered.
        server.render(5, "join Bob");
    }

    @BeforeEach
    void resetBoard() {
        // Two renders, one per frame, bring both frames back to the reset picture.
        server.render(2, "af reset Coaster all");
        assertEquals(Color.GREEN, server.shown("Alice", "world 10 64 0"));
        assertEquals(Color.GREEN, server.shown("Alice", "world 11 64 0"));
    }

    static int count(String message) {
        // Counts exact matches in the shared log. Tests compare against a count taken beforehand,
        // because earlier tests may have logged the same line.
        return (int) TestServer.log.stream().filter(message::equals).count();
    }

    static int nextFrame() {
        // Reads the board's NextFrameNumber straight from the data file.
        return Main.getData().getFile().getInt("Data.Coaster.NextFrameNumber");
    }

    @Test
    void helpIsSentForNoArgumentsHelpAndAWrongCount() {
        int before = count("§8ActionFoto commands:");
        // No arguments, "help", and create without a name each print the help header once.
        server.run("af", "af help", "af create");
        assertEquals(before + 3, count("§8ActionFoto commands:"));
    }

    @Test
    void infoTellsTheVersionAndTheServerPackage() {
        server.run("af info");
        assertTrue(TestServer.log.contains("§6Version: 1.0.0"));
        // v1_19_R3 is the server's package version, the same one as in the CraftWorld import.
        assertTrue(TestServer.log.contains("§6MC version: v1_19_R3"));
    }

    @Test
    void reloadReadsBothFilesAgain() {
        File configFile = new File(folder, "plugins/ActionFoto/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        // Both files are changed on disk rather than through Main, so only the reload can make the
        // new values visible.
        config.set("Message.Reload.Reloaded", "&aRead again");
        File dataFile = new File(folder, "plugins/ActionFoto/data.yml");
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        data.set("Data.Coaster.Layers.3.Value", "Edited");
        assertDoesNotThrow(() -> {
            config.save(configFile);
            data.save(dataFile);
        });
        server.run("af reload");
        assertEquals(1, count("§aRead again"));
        assertEquals("Edited", Main.getData().getFile().getString("Data.Coaster.Layers.3.Value"));
        server.player("Bob").getMessages().clear();
        server.run("as Bob af reload");
        assertEquals(List.of("§cYou don't have permission to do that.", "Usage: /af help"), server.player("Bob").getMessages());
    }

    @Test
    void createWritesTheDefaultsOnce() {
        server.run("af create Ride");
        assertEquals("MESSAGE", Main.getData().getFile().getString("Data.Ride.Options.Take.Type"));
        assertEquals("PLAYERSKIN", Main.getData().getFile().getString("Data.Ride.Layers.2.Type"));
        assertEquals(0, Main.getData().getFile().getInt("Data.Ride.TotalAmountOfFrames"));
        assertEquals(1, Main.getData().getFile().getInt("Version"), "new data is stamped, so the next start doesn't scale it");
        server.run("af create Ride");
        assertTrue(TestServer.log.contains("§cA board with that name already exists."));
        server.player("Bob").getMessages().clear();
        server.run("as Bob af create Other");
        assertEquals(List.of("§cYou don't have permission to do that.", "Usage: /af help"), server.player("Bob").getMessages());
        assertFalse(Main.getData().getFile().contains("Data.Other"));
    }

    @Test
    void clickedFramesAreAddedUntilASneakClick() {
        // Coordinates are stored as doubles, so x is 10.0, not 10.
        assertEquals(10.0, Main.getData().getFile().get("Data.Coaster.Frames.1.x"));
        assertEquals(11.0, Main.getData().getFile().get("Data.Coaster.Frames.2.x"));
        assertEquals(2, Main.getData().getFile().getInt("Data.Coaster.TotalAmountOfFrames"));
        assertTrue(server.player("Alice").getMessages().containsAll(List.of("§aAdded frame 2 to Coaster.", "§aStopped adding frames.")));
        // A click after adding was stopped adds nothing, so the total stays at 2.
        server.run("frame world 12 64 0", "click Alice 12 64 0");
        assertEquals(2, Main.getData().getFile().getInt("Data.Coaster.TotalAmountOfFrames"));
        // From the console the command is refused because only a player can add frames. As Alice,
        // it is refused because the board name is unknown.
        server.run("af addframes Coaster", "as Alice af addframes Nope");
        assertTrue(TestServer.log.contains("§cOnly a player can add frames."));
        assertTrue(server.player("Alice").getMessages().contains("§cThere is no board with that name."));
    }

    @Test
    void takeShowsThePhotoInTheNextFrame() {
        // Kept before the take so the test can check that the reset render's map is no longer
        // viewed once the photo replaces it.
        AFRender reset = FrameAPI.getRenders().getRender("Coaster", 1);
        server.render(1, "af take Coaster Alice");
        // Blue is the photo and green is the reset picture.
        assertEquals(Color.BLUE, server.shown("Bob", "world 10 64 0"));
        assertFalse(reset.getWrapper().getController().isViewing(server.player("Bob")), "the replaced map is released");
        assertTrue(server.player("Alice").getMessages().contains("§9Smile!"));
        int notOnline = count("§cThat player is not online.");
        server.run("af take Coaster Nobody");
        assertEquals(notOnline + 1, count("§cThat player is not online."));
    }

    @Test
    void takeMessageFollowsTheTakeTypeAndTheOldKeyMoves() {
        // With Take.Type set to NONE, the take sends Alice no message.
        Main.getData().getFile().set("Data.Coaster.Options.Take.Type", "NONE");
        server.player("Alice").getMessages().clear();
        server.render(1, "af take Coaster Alice");
        assertEquals(List.of(), server.player("Alice").getMessages());
        // Removing Take and setting the old TakeMessage key checks that the next take still uses
        // it and moves it to Take.Type MESSAGE.
        Main.getData().getFile().set("Data.Coaster.Options.Take", null);
        Main.getData().getFile().set("Data.Coaster.Options.TakeMessage", "&9Smile!");
        server.render(1, "af take Coaster Alice");
        assertEquals(List.of("§9Smile!"), server.player("Alice").getMessages());
        assertEquals("MESSAGE", Main.getData().getFile().getString("Data.Coaster.Options.Take.Type"));
        assertFalse(Main.getData().getFile().contains("Data.Coaster.Options.TakeMessage"));
    }

    @Test
    void takeInARadiusPhotographsThePlayersNearTheCommandBlock() {
        // Carl at x 50 is outside radius 5 of the block at 0 64 0, so only Alice and Bob are
        // taken, which makes two renders.
        server.render(2, "join Carl", "tp Carl world 50 64 0", "block world 0 64 0 af take Coaster r=5");
        assertEquals(2, nextFrame(), "one skin layer: Alice and Bob each get a frame");
        assertFalse(server.player("Carl").getMessages().contains("§9Smile!"));
        // With the skin layer made a background, the command makes one photo of both players. The
        // layer type is restored at once so later tests still see PLAYERSKIN.
        Main.getData().getFile().set("Data.Coaster.Layers.2.Type", "BACKGROUND");
        server.render(1, "block world 0 64 0 af take Coaster r=5");
        Main.getData().getFile().set("Data.Coaster.Layers.2.Type", "PLAYERSKIN");
        assertEquals(1, nextFrame(), "no skin layer: one photo of both");
    }

    @Test
    void takeWrapsToTheFirstFrameAfterTheLast() {
        List<Integer> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            server.render(1, "af take Coaster Alice");
            frames.add(nextFrame());
        }
        // Three takes on a two-frame board, so the third comes back to frame 1.
        assertEquals(List.of(1, 2, 1), frames);
    }

    @Test
    void giveHandsTheRequestedPhoto() {
        server.render(1, "af take Coaster Alice");
        // give takes the board, the receiver and, optionally, whose photo to give. Alice, asking
        // with @s alone, also ends up holding the photo.
        server.run("af give Coaster Bob Alice", "as Alice af give Coaster @s");
        assertEquals(Color.BLUE, server.shown("Bob", "hand"));
        assertEquals(Color.BLUE, server.shown("Alice", "hand"));
        int notOnline = count("§cThat player is not online.");
        // @a as the receiver gives "not online", "Alice Bob" finds no photo of Bob, and Bob has no
        // permission to give.
        server.run("af give Coaster @a Alice", "af give Coaster Alice Bob", "as Bob af give Coaster @s");
        assertEquals(notOnline + 1, count("§cThat player is not online."));
        assertEquals(1, count("§cNo photo of that player was found."));
        assertTrue(server.player("Bob").getMessages().contains("§cYou don't have permission to do that."));
    }

    @Test
    void resetShowsTheResetPictureInOneFrameOrAll() {
        // Two takes, so frame 2 at x 11 shows a photo.
        server.render(2, "af take Coaster Alice", "af take Coaster Alice");
        assertEquals(Color.BLUE, server.shown("Alice", "world 11 64 0"));
        // Resetting frame 2 costs one render. "first" is not a frame number and only produces the
        // error message.
        server.render(1, "af reset Coaster 2", "af reset Coaster first");
        assertEquals(Color.GREEN, server.shown("Alice", "world 11 64 0"));
        assertEquals(Color.BLUE, server.shown("Alice", "world 10 64 0"));
        assertEquals(1, count("§cThat is not a frame number."));
        server.render(2, "af reset Coaster all");
        assertEquals(Color.GREEN, server.shown("Alice", "world 10 64 0"));
    }

    @Test
    void cancelledCreateAndRemoveChangeNothing() {
        // Canceller vetoes both commands while cancel is true. Setting it back at once keeps later
        // tests unaffected.
        cancel = true;
        server.run("af create Cancelled", "af remove Coaster");
        cancel = false;
        assertFalse(FrameAPI.doesBoardExists("Cancelled"));
        assertTrue(FrameAPI.doesBoardExists("Coaster"));
    }

    @Test
    void layersAreDrawnInOrderAboveTheBackground() throws Exception {
        RenderAPI render = new RenderAPI(64, 64);
        render.addLayer("1");
        // Blue is 32x32 at 0,0 in layer 1 and green is 16x16 at 16,16 in layer 2. So pixel 8,8 is
        // only blue, 24,24 is green over blue, and 48,48 is outside both and shows the red
        // background.
        render.addImage("1", server.image("blue", Color.BLUE), 32, 32, 0, 0);
        render.addLayer("2");
        render.addImage("2", server.image("green", Color.GREEN), 16, 16, 16, 16);
        render.addImage("2", new File(folder, "missing.png").toURI().toString(), 64, 64, 0, 0);
        // The background is added last but drawn first, because getRenderedImage paints it before
        // the layers.
        render.addBackgroundImage(server.image("red", Color.RED));
        BufferedImage image = render.getRenderedImage();
        assertEquals(Color.BLUE.getRGB(), image.getRGB(8, 8));
        assertEquals(Color.GREEN.getRGB(), image.getRGB(24, 24));
        assertEquals(Color.RED.getRGB(), image.getRGB(48, 48), "the missing image leaves layer 2 clear");
    }

    @Test
    void cachedImagesExpire() throws Exception {
        List<String> events = new ArrayList<>();
        // A cache of its own, so the test checks expiry without touching Main's cache. The
        // listener records the order of the callbacks.
        CacheManager cache = new CacheManager((JavaPlugin) Main.getInstance(), 100, new WeakConcurrentHashMap.Listener<>() {
            public void notifyOnAdd(String url, Image image) {
                events.add("add");
            }

            public void notifyOnRemoval(String url, Image image) {
                events.add("remove");
            }
        });
        String url = server.image("blue", Color.BLUE);
        cache.getImageFromURL(url);
        // await polls until the condition holds, because the entry only disappears at a cleaner
        // run after it expires.
        assertTrue(server.await(() -> !cache.containsKey(url)));
        assertEquals(List.of("add", "remove"), events);
        // Stops the cleaner task so it doesn't outlive the test.
        cache.quitMap();
    }

    @Test
    void selectorsPickOnlinePlayers() {
        server.run("join Dave", "tp Dave world 3 64 0");
        assertEquals(Bukkit.getOnlinePlayers().size(), new SpigotPlayerSelector("@a").getPlayers(server.server.getConsoleSender()).size());
        // Dave is nearest to himself, at distance 0.
        assertEquals(List.of(server.player("Dave")), new SpigotPlayerSelector("@p").getPlayers(server.player("Dave")));
        assertEquals(List.of(server.player("Bob")), new SpigotPlayerSelector("@s").getPlayers(server.player("Bob")));
        assertEquals(List.of(server.player("Bob")), new SpigotPlayerSelector("Bob").getPlayers(server.player("Alice")));
        // Only the count is checked, because the pick is random.
        assertEquals(1, new SpigotPlayerSelector("@r").getPlayers(server.player("Alice")).size());
        assertTrue(new SpigotPlayerSelector("@p").getPlayers(server.server.getConsoleSender()).isEmpty());
        assertTrue(new SpigotPlayerSelector("Nobody").getPlayers(server.player("Alice")).isEmpty());
        // Dave at x 3 with radius 3 reaches Alice and Bob at exactly 3 blocks, since the bound is
        // inclusive, plus himself. Carl at x 50 is left out.
        assertEquals(3, MainUtil.getPlayerList(server.player("Dave"), "r=3").size());
        assertTrue(MainUtil.getPlayerList(server.server.getConsoleSender(), "r=3").isEmpty());
        // Dave leaves so later tests see the same players as before.
        server.run("quit Dave");
    }

    /**
     * Runs last because it deletes the board that every other test resets.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void removeDeletesTheBoardAndItsFrames() {
        server.run("af remove Coaster");
        assertFalse(Main.getData().getFile().contains("Data.Coaster"));
        // Frames may not vanish at once, so the test waits until no item frame below x 12 is left.
        // The frame at x 12 was never added to the board.
        assertTrue(server.await(() -> ((CraftWorld) Bukkit.getWorld("world")).getEntities().stream().noneMatch(e -> e instanceof ItemFrame && e.getLocation().getBlockX() < 12)));
        assertNull(server.shown("Alice", "world 10 64 0"));
        // The board is gone, so a second removal finds no board of that name.
        server.run("af remove Coaster");
        assertTrue(TestServer.log.contains("§cThere is no board with that name."));
    }
}
