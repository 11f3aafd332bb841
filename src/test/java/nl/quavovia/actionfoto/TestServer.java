/*
 * Starts a CraftServer in a folder, optionally leaving named plugins out, and drives it with
 * console lines run on the calling thread. A handler on the "Minecraft" logger keeps every message
 * in one static list for the whole JVM. board registers a listener that counts AFRenderEvents, so
 * render can only count renders once board has been called on that server. Waiting is measured in
 * ticks, and await and render turn polling into plain true or false results or assertion errors.
 */
package nl.quavovia.actionfoto;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import nl.quavovia.actionfoto.api.events.AFRenderEvent;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * The stand-in server in a folder, with ActionFoto loaded from the test class path; the calling thread is
 * its main thread. Every log message is kept.
 */
public class TestServer {

    /**
     * The list is shared by every server and test class in the JVM, so tests look for lines that
     * are unique to them.
     */
    public static final List<String> log = new CopyOnWriteArrayList<>();

    static {
        // getMessage keeps the raw message text, without the record's level or time.
        Logger.getLogger("Minecraft").addHandler(new Handler() {
            @Override
            public void publish(LogRecord logRecord) {
                log.add(logRecord.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    public final File folder;
    public final CraftServer server;
    /**
     * This is incremented by the listener that board registers, and render compares it against a
     * baseline.
     */
    private final AtomicInteger renders = new AtomicInteger();

    /**
     * Names resolve through this hosts file only (see the surefire argLine): discord.com is this machine.
     */
    public TestServer(File folder, String... without) throws IOException {
        // The path is relative to the working directory and is rewritten on every construction.
        Files.writeString(Path.of("target", "test-hosts"), "127.0.0.1 localhost discord.com\n");
        this.folder = folder;
        // without names plugins not to load, such as "MapManager".
        this.server = CraftServer.start(folder, List.of(without));
    }

    public void run(String... lines) {
        for (String line : lines)
            server.console(line);
    }

    /**
     * Lets ticks pass until the condition holds, for at most 10 seconds.
     */
    public boolean await(BooleanSupplier condition) {
        // The condition is checked before each tick, for at most 200 ticks (200 at 20 ticks a
        // second is the 10 seconds), and the final check is returned so the caller can assert it.
        for (int tick = 0; tick < 200 && !condition.getAsBoolean(); tick++)
            run("wait 1");
        return condition.getAsBoolean();
    }

    /**
     * Runs the lines and lets ticks pass until that many more renders are done, so that none lands after
     * a later step. A render starts at a tick, so one asked for by lines run before this counts too.
     */
    public void render(int count, String... lines) {
        // The baseline is taken before the lines run, so renders they start count toward count.
        // Using >= means extra renders do not fail the wait.
        int before = renders.get();
        run(lines);
        // A shortfall reads, for example, "1 of 2 renders done".
        if (!await(() -> renders.get() >= before + count))
            throw new AssertionError((renders.get() - before) + " of " + count + " renders done");
    }

    public CraftPlayer player(String name) {
        return server.getPlayerExact(name);
    }

    /**
     * The colour in the middle of the map the player is shown at "world x y z" or "hand", or null.
     */
    public Color shown(String player, String where) {
        File file = new File(folder, "shown.png");
        // The old file is deleted first, so when the player is shown no map and nothing is saved,
        // the missing file gives null and not a stale colour.
        file.delete();
        run("save " + player + " " + where + " " + file);
        try {
            // (64, 64) is the middle pixel of a 128 by 128 map image.
            return file.exists() ? new Color(ImageIO.read(file).getRGB(64, 64)) : null;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Writes a square image of one colour and gives its file: URL.
     */
    public String image(String name, Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 64, 64);
        File file = new File(folder, name + ".png");
        ImageIO.write(image, "png", file);
        return file.toURI().toString();
    }

    /**
     * Creates the board with red background, blue skin and green reset images, and adds item frames at
     * x = 10, 11, ... of y 64, z 0 in "world" by clicks of Alice, an operator.
     */
    public void board(String name, int frames) throws IOException {
        // Each call adds one more listener counting every render, so board is called once per
        // server.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onRender(AFRenderEvent event) {
                renders.incrementAndGet();
            }
        }, Main.getInstance());
        // Alice joins as an operator, which allows her to add frames by clicking.
        run("join Alice op", "af create " + name);
        Main.getData().getFile().set("Data." + name + ".Layers.1.Value", image("red", Color.RED));
        Main.getData().getFile().set("Data." + name + ".Layers.2.Value", image("blue", Color.BLUE));
        Main.getData().getFile().set("Data." + name + ".ResetLayers.1.Value", image("green", Color.GREEN));
        // The layer values are set in memory and then saved, so the plugin uses the coloured
        // images: red at the bottom, blue above it, green for resets.
        Main.getData().saveFile();
        run("as Alice af addframes " + name);
        for (int x = 10; x < 10 + frames; x++)
            run("frame world " + x + " 64 0", "click Alice " + x + " 64 0");
        // Sneak-clicking ends adding frames, which resets and renders every frame.
        run("click Alice 10 64 0 sneak");
    }
}
