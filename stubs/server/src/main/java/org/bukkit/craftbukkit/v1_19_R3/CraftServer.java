// Stand-in for the Minecraft server: no game, only what the plugins call. It loads the stand-ins of the
// MapManager, Train_Carts and ThemePark plugins, then each plugin.yml on its own class path (how the tests
// load ActionFoto) and each plugins/*.jar, enables them in that order and takes console lines. The thread
// that starts it is the main thread, which runs the ticks.
package org.bukkit.craftbukkit.v1_19_R3;

import com.bergerkiller.bukkit.tc.TrainCarts;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import nl.iobyte.themepark.ThemePark;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftItemFrame;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.inventivetalent.mapmanager.MapManagerPlugin;

/**
 * Unlike a game server, nothing happens by itself: players, worlds and item frames exist only as
 * console lines make them, and time moves only when the loop in main or a `wait` line calls the
 * scheduler's tick.
 */
public class CraftServer implements Server {

    private static final List<Map.Entry<String, Class<? extends JavaPlugin>>> HOST_STAND_INS = List.of(
            Map.entry("MapManager", MapManagerPlugin.class), Map.entry("Train_Carts", TrainCarts.class), Map.entry("ThemePark", ThemePark.class));

    private final Logger logger = Logger.getLogger("Minecraft");
    private final Thread mainThread = Thread.currentThread();
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final CraftScheduler scheduler = new CraftScheduler();
    private final Map<String, CraftWorld> worlds = new ConcurrentHashMap<>();
    private final List<CraftPlayer> players = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            logger.info(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private volatile boolean running = true;

    private CraftServer() {
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        StreamHandler handler = new StreamHandler(System.out, new Formatter() {
            @Override
            public String format(LogRecord logRecord) {
                String text = String.format("[%1$tT %2$s]: %3$s%n", logRecord.getMillis(), logRecord.getLevel(), formatMessage(logRecord));
                if (logRecord.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    logRecord.getThrown().printStackTrace(new PrintWriter(trace));
                    text += trace;
                }
                return text;
            }
        }) {
            @Override
            public synchronized void publish(LogRecord logRecord) {
                super.publish(logRecord);
                flush();
            }
        };
        root.addHandler(handler);
    }

    /**
     * Starts the server in the folder: plugins go in folder/plugins, each with a data folder of its name.
     * A host stand-in named in without is left out.
     */
    public static CraftServer start(File folder, Collection<String> without) throws IOException {
        CraftServer server = new CraftServer();
        Bukkit.setServer(server);
        // A game server always has its main world loaded.
        server.getOrCreateWorld("world");
        File pluginFolder = new File(folder, "plugins");
        pluginFolder.mkdirs();
        ClassLoader own = CraftServer.class.getClassLoader();
        // This fixed order does not follow the plugins' depend or softdepend entries, by which
        // Bukkit orders loading.
        for (Map.Entry<String, Class<? extends JavaPlugin>> host : HOST_STAND_INS)
            if (!without.contains(host.getKey()))
                server.load(own, new PluginDescriptionFile(host.getKey(), "1.0-stand-in", host.getValue().getName()), pluginFolder);
        for (URL url : Collections.list(own.getResources("plugin.yml")))
            try (InputStream stream = url.openStream()) {
                server.load(own, new PluginDescriptionFile(stream), pluginFolder);
            }
        File[] jars = Objects.requireNonNullElse(pluginFolder.listFiles((dir, name) -> name.endsWith(".jar")), new File[0]);
        Arrays.sort(jars);
        List<PluginClassLoader> jarLoaders = new CopyOnWriteArrayList<>();
        for (File jar : jars) {
            try (JarFile jarFile = new JarFile(jar); InputStream stream = jarFile.getInputStream(jarFile.getEntry("plugin.yml"))) {
                server.load(new PluginClassLoader(jar, own, jarLoaders), new PluginDescriptionFile(stream), pluginFolder);
            } catch (IOException | RuntimeException ex) {
                server.logger.log(Level.SEVERE, "Could not load '" + jar + "'", ex);
            }
        }
        for (JavaPlugin plugin : server.pluginManager.getPlugins())
            server.pluginManager.enablePlugin(plugin);
        server.logger.info("Done! Console lines: join, quit, perm, tp, frame, click, as, block, sign, buildsign, save, wait, stop or a command");
        return server;
    }

    private void load(ClassLoader loader, PluginDescriptionFile description, File pluginFolder) {
        logger.info("[" + description.getName() + "] Loading " + description.getName() + " v" + description.getVersion());
        try {
            pluginManager.addPlugin(JavaPluginLoader.load(this, loader, description, new File(pluginFolder, description.getName())));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            logger.log(Level.SEVERE, "Could not load plugin " + description.getName(), ex);
        }
    }

    /**
     * Runs one console line on the calling thread, which must be the main thread.
     */
    public void console(String line) {
        String[] args = line.trim().split("\\s+");
        try {
            switch (args[0]) {
                case "" -> {}
                case "join" -> join(args[1], args.length > 2 && args[2].equals("op"));
                // The player leaves without the PlayerQuitEvent a real server raises.
                case "quit" -> players.remove(player(args[1]));
                case "perm" -> player(args[1]).addPermission(args[2]);
                case "tp" -> teleport(player(args[1]), location(args, 2));
                case "frame" -> {
                    Location location = location(args, 1);
                    ((CraftWorld) location.getWorld()).getEntities().add(new CraftItemFrame(location));
                }
                case "click" -> {
                    CraftPlayer player = player(args[1]);
                    click(player, new Location(player.getWorld(), Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]), 0, 0),
                            args.length > 5 && args[5].equals("sneak"));
                }
                case "as" -> dispatch(player(args[1]), rest(line, 2));
                case "block" -> {
                    Location location = location(args, 1);
                    dispatch(new BlockCommandSender() {
                        @Override
                        public Block getBlock() {
                            return () -> location;
                        }

                        @Override
                        public void sendMessage(String message) {
                            logger.info("[@] " + message);
                        }

                        @Override
                        public String getName() {
                            return "@";
                        }

                        @Override
                        public boolean hasPermission(String name) {
                            return true;
                        }
                    }, rest(line, 5));
                }
                case "sign", "buildsign" -> ((TrainCarts) pluginManager.getPlugin("Train_Carts")).console(args);
                case "save" -> ((MapManagerPlugin) pluginManager.getPlugin("MapManager")).console(args);
                case "wait" -> {
                    for (int i = Integer.parseInt(args[1]); i > 0; i--) {
                        Thread.sleep(50);
                        scheduler.tick();
                    }
                }
                case "stop" -> shutdown();
                default -> dispatch(console, line);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Console line failed: " + line, ex);
        }
    }

    private static String rest(String line, int words) {
        return line.trim().split("\\s+", words + 1)[words];
    }

    private Location location(String[] args, int from) {
        return new Location(getOrCreateWorld(args[from]), Double.parseDouble(args[from + 1]), Double.parseDouble(args[from + 2]), Double.parseDouble(args[from + 3]), 0, 0);
    }

    private CraftPlayer player(String name) {
        CraftPlayer player = getPlayerExact(name);
        if (player == null)
            throw new IllegalArgumentException("No player " + name + " is online");
        return player;
    }

    private World getOrCreateWorld(String name) {
        return worlds.computeIfAbsent(name, CraftWorld::new);
    }

    private void join(String name, boolean op) {
        if (getPlayerExact(name) != null)
            return;
        CraftPlayer player = new CraftPlayer(name, new Location(getOrCreateWorld("world"), 0, 64, 0, 0, 0), op);
        players.add(player);
        logger.info(name + " joined the game");
        // Only PlayerJoinEvent is raised, none of the login events a real join raises before it,
        // and no join message goes to the players online.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void teleport(CraftPlayer player, Location to) {
        World from = player.getWorld();
        // A real teleport first raises a cancellable PlayerTeleportEvent; here the player moves at
        // once and only a change of world is reported.
        player.setLocation(to);
        if (from != to.getWorld())
            pluginManager.callEvent(new PlayerChangedWorldEvent(player, from));
    }

    private void click(CraftPlayer player, Location at, boolean sneak) {
        for (Entity entity : at.getChunk().getEntities()) {
            if (entity instanceof ItemFrame && entity.getLocation().getBlockX() == at.getBlockX() && entity.getLocation().getBlockY() == at.getBlockY() && entity.getLocation().getBlockZ() == at.getBlockZ()) {
                player.setSneaking(sneak);
                // A listener that cancels the event changes nothing here, because no interaction
                // with the frame follows either way.
                pluginManager.callEvent(new PlayerInteractEntityEvent(player, entity));
                return;
            }
        }
        logger.warning("No item frame at " + at);
    }

    /**
     * Runs a command line for the sender; a plugin's exception is logged and the sender told.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        String label = parts[0].startsWith("/") ? parts[0].substring(1) : parts[0];
        PluginCommand command = pluginManager.getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable ex) {
            // Bukkit's dispatchCommand passes a command's exception on to its caller as a
            // CommandException; here the exception ends in the log and in the sender's message.
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + command.getPlugin().getDescription().getName(), ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /**
     * Disables the plugins, last loaded first, and stops the scheduler.
     */
    public void shutdown() {
        if (!running)
            return;
        running = false;
        logger.info("Stopping server");
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
        scheduler.shutdown();
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public CraftPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Collection<CraftPlayer> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    @Override
    public CraftPlayer getPlayerExact(String name) {
        for (CraftPlayer player : players)
            if (player.getName().equalsIgnoreCase(name))
                return player;
        return null;
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public String getName() {
        return "CraftBukkit (stand-in)";
    }

    @Override
    public String getVersion() {
        return "1.19.4-R0.1-SNAPSHOT (stand-in)";
    }

    @Override
    public boolean getOnlineMode() {
        // Always false, where a real server reports its online-mode setting; with false, player
        // ids come from names, as CraftPlayer makes them.
        return false;
    }

    /**
     * java -jar server.jar [--without NAME]...: runs in the working folder and reads console lines from
     * standard input; its end stops the server.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        List<String> without = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++)
            if (args[i].equals("--without"))
                without.add(args[++i]);
        CraftServer server = start(new File("."), without);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = input.readLine(); line != null; line = input.readLine())
                    lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (server.running) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null)
                server.console(line);
            if (System.nanoTime() >= nextTick && server.running) {
                server.scheduler.tick();
                // The game keeps its schedule and runs late ticks back to back, skipping them only
                // when seconds behind. Here, with ticks due every 50 ms from 0, a tick that starts
                // at 120 ms sets the next due time to 120 ms. One tick then runs at once and the
                // next at 170 ms: three ticks by 170 ms where the game would run four.
                nextTick = Math.max(nextTick + 50_000_000L, System.nanoTime());
            }
        }
        System.exit(0);
    }

    /**
     * A plugin jar's class loader that, as Bukkit's do, also finds the classes of the other plugin jars.
     * Resources stay the jar's own.
     */
    private static final class PluginClassLoader extends URLClassLoader {
        static {
            // Locks per class name, not per loader: two threads loading through two jars don't wait on each other.
            registerAsParallelCapable();
        }

        private final List<PluginClassLoader> jarLoaders;

        PluginClassLoader(File jar, ClassLoader parent, List<PluginClassLoader> jarLoaders) throws IOException {
            super(new URL[]{jar.toURI().toURL()}, parent);
            this.jarLoaders = jarLoaders;
            jarLoaders.add(this);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return findOwn(name);
            } catch (ClassNotFoundException notOwn) {
                for (PluginClassLoader other : jarLoaders)
                    if (other != this)
                        try {
                            return other.findOwn(name);
                        } catch (ClassNotFoundException ignored) {
                            // the next jar may hold it
                        }
                throw notOwn;
            }
        }

        // This jar alone: asks no other loader, so two loaders never ask each other back for a class neither holds.
        private Class<?> findOwn(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }
}
