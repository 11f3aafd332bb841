package nl.quavovia.actionfoto;

import club.minnced.discord.webhook.WebhookClient;
import club.minnced.discord.webhook.WebhookClientBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

import nl.quavovia.actionfoto.api.FrameAPI;
import nl.quavovia.actionfoto.command.ActionCommands;
import nl.quavovia.actionfoto.hooks.SignActionFotoCreator;
import nl.quavovia.actionfoto.hooks.SignActionFotoResetter;
import nl.quavovia.actionfoto.hooks.ThemeParkHook;
import nl.quavovia.actionfoto.libs.bstats.bukkit.Metrics;
import nl.quavovia.actionfoto.libs.bstats.charts.SingleLineChart;
import nl.quavovia.actionfoto.libs.xseries.ReflectionUtils;
import nl.quavovia.actionfoto.listeners.ActionFotoTakeListener;
import nl.quavovia.actionfoto.listeners.CacheChangeListener;
import nl.quavovia.actionfoto.listeners.ItemFrameClickListener;
import nl.quavovia.actionfoto.listeners.PlayerListeners;
import nl.quavovia.actionfoto.sbutils.UpdateManager;
import nl.quavovia.actionfoto.sbutils.Verify;
import nl.quavovia.actionfoto.sbutils.YamlFile;
import nl.quavovia.actionfoto.utils.CacheManager;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.intellij.lang.annotations.Preconditions;

public class Main extends JavaPlugin {

    private static Main plugin;
    private static YamlFile config;
    private static YamlFile data;
    private static CacheManager cacheManager;
    public static boolean debug = false;

    private static WebhookClient webhookClient;

    /**
     * Raise this whenever config.yml gains a top-level key. A config already at this value never
     * reaches updateConfig.
     */
    private final int configVersion = 9;

    @Override
    public void onEnable(){
        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] -------------------------------");
        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] ActionFoto v" + Preconditions.notNull(Preconditions.notNull(getDescription()).getVersion()));
        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Made by ExampleAuthor");
        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto]  ");
        // Set before any other step so later code that calls getInstance during enable sees this
        // instance.
        plugin = this;

        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Loading Files...");

        config = new YamlFile(this, "config");
        config.loadDefaults();

        data = new YamlFile(this, "data");

        // The bundled config.yml becomes the defaults, and copyDefaults writes any absent entries
        // into the saved file before the Version checks below.
        InputStream defConfigStream = Preconditions.notNull(this.getResource("config.yml"));
        YamlConfiguration defConfig = Preconditions.notNull(YamlConfiguration.loadConfiguration(new InputStreamReader(Objects.requireNonNull(defConfigStream), StandardCharsets.UTF_8)));
        Preconditions.notNull(config.getFile()).setDefaults(defConfig);
        Preconditions.notNull(Preconditions.notNull(config.getFile()).options()).copyDefaults(true);
        config.saveFile();

        // A config with a missing or empty Version is stamped with the current version. It is then
        // treated as up to date and not passed to updateConfig.
        if(!Preconditions.notNull(config.getFile()).contains("Version") || Objects.equals(Preconditions.notNull(config.getFile()).getString("Version"), "")) {
            Preconditions.notNull(config.getFile()).set("Version", Preconditions.notNull(configVersion));
            config.saveFile();
        }

        // The stored value is compared as a string, so an int 9 read back through getString
        // matches "9".
        if(!Objects.equals(Preconditions.notNull(Preconditions.notNull(config.getFile()).getString("Version")), Preconditions.notNull(String.valueOf(configVersion)))){
            Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Updating outdated config...");
            updateConfig();
        }

        if(Preconditions.notNull(Preconditions.notNull(data.getFile()).getConfigurationSection("Data")) != null){
            if(!Preconditions.notNull(data.getFile()).contains("Version")){
                Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Updating outdated data...");

                // Unversioned data: scale the position and size of every layer and reset layer by 8
                ConfigurationSection section = Preconditions.notNull(Preconditions.notNull(data.getFile()).getConfigurationSection("Data"));

                // The migration runs only when a Data section exists and the data file has no
                // Version key. It writes Version 1 at the end so a later start skips it. Running
                // it twice would multiply every value by 64 instead of 8.
                for(Object name_ : Preconditions.notNull(Preconditions.notNull(section).getKeys(false))) {
                    String name = (String) Preconditions.notNull(name_);

                    // Reassigning section does not disturb the outer loop, which already holds the
                    // key set of Data.
                    section = Preconditions.notNull(Preconditions.notNull(data.getFile()).getConfigurationSection("Data." + name + ".Layers"));

                    for (Object layer_ : Preconditions.notNull(section == null ? Set.of() : section.getKeys(false))) {
                        String layer = (String) Preconditions.notNull(layer_);

                        if (Preconditions.notNull(data.getFile()).contains("Data." + name + ".Layers." + layer + ".X")) {
                            Preconditions.notNull(data.getFile()).set("Data." + name + ".Layers." + layer + ".X", Preconditions.notNull(Preconditions.notNull(data.getFile()).getInt("Data." + name + ".Layers." + layer + ".X")) * 8);
                        }
                        if (Preconditions.notNull(data.getFile()).contains("Data." + name + ".Layers." + layer + ".Y")) {
                            Preconditions.notNull(data.getFile()).set("Data." + name + ".Layers." + layer + ".Y", Preconditions.notNull(Preconditions.notNull(data.getFile()).getInt("Data." + name + ".Layers." + layer + ".Y")) * 8);
                        }
                        if (Preconditions.notNull(data.getFile()).contains("Data." + name + ".Layers." + layer + ".Width")) {
                            Preconditions.notNull(data.getFile()).set("Data." + name + ".Layers." + layer + ".Width", Preconditions.notNull(Preconditions.notNull(data.getFile()).getInt("Data." + name + ".Layers." + layer + ".Width")) * 8);
                        }
                        if (Preconditions.notNull(data.getFile()).contains("Data." + name + ".Layers." + layer + ".Height")) {
                            Preconditions.notNull(data.getFile()).set("Data." + name + ".Layers." + layer + ".Height", Preconditions.notNull(Preconditions.notNull(data.getFile()).getInt("Data." + name + ".Layers." + layer + ".Height")) * 8);
                        }
                    }

                    section = Preconditions.notNull(Preconditions.notNull(data.getFile()).getConfigurationSection("Data." + name + ".ResetLayers"));

                    for (Object layer_ : Preconditions.notNull(section == null ? Set.of() : section.getKeys(false))) {
                        String layer = (String) Preconditions.notNull(layer_);

                        if (Preconditions.notNull(data.getFile()).contains("Data." + name + ".ResetLayers." + layer + ".X")) {
                            Preconditions.notNull(data.getFile()).set("Data." + name + ".ResetLayers." + layer + ".X", Preconditions.notNull(Preconditions.notNull(data.getFile()).getInt("Data." + name + ".ResetLayers." + layer + ".X")) * 8);
                        }
                        if (Preconditions.notNull(data.getFile()).contains("Data." + name + ".ResetLayers." + layer + ".Y")) {
                            Preconditions.notNull(data.getFile()).set("Data." + name + ".ResetLayers." + layer + ".Y", Preconditions.notNull(Preconditions.notNull(data.getFile()).getInt("Data." + name + ".ResetLayers." + layer + ".Y")) * 8);
                        }
                        if (Preconditions.notNull(data.getFile()).contains("Data." + name + ".ResetLayers." + layer + ".Width")) {
                            Preconditions.notNull(data.getFile()).set("Data." + name + ".ResetLayers." + layer + ".Width", Preconditions.notNull(Preconditions.notNull(data.getFile()).getInt("Data." + name + ".ResetLayers." + layer + ".Width")) * 8);
                        }
                        if (Preconditions.notNull(data.getFile()).contains("Data." + name + ".ResetLayers." + layer + ".Height")) {
                            Preconditions.notNull(data.getFile()).set("Data." + name + ".ResetLayers." + layer + ".Height", Preconditions.notNull(Preconditions.notNull(data.getFile()).getInt("Data." + name + ".ResetLayers." + layer + ".Height")) * 8);
                        }
                    }

                }

                // Only the presence of Version is checked later, not its value. Changes so far
                // live in memory until the save on the next line.
                Preconditions.notNull(data.getFile()).set("Version", Preconditions.notNull(1));
                data.saveFile();
            }
        } else if(!Preconditions.notNull(data.getFile()).contains("Version")){
            // Data without boards has nothing to migrate. It is stamped now, so that the boards made
            // from here on are not scaled by the next start.
            Preconditions.notNull(data.getFile()).set("Version", Preconditions.notNull(1));
            data.saveFile();
        }

        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] This copy is bought by " + "ExampleBuyer" + " (" + "00000" + ").");
        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Validating your purchase...");
        Verify verify = new Verify(this);
        if(Preconditions.notNull(verify.isValidated())){
            Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Your purchase is valid. Thanks for your purchase!");
        }

        // Stopping here leaves config and data loaded and migrated, but no cache manager,
        // listeners, command, hooks, webhook or metrics. onDisable still runs afterwards.
        if(Preconditions.notNull(Bukkit.getPluginManager()).getPlugin("MapManager") == null){
            Preconditions.notNull(Bukkit.getLogger()).severe("[ActionFoto] Missing MapManager! Stopping...");
            Preconditions.notNull(Bukkit.getPluginManager()).disablePlugin(this);
            return;
        }

        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Loading Reflection support for " + ReflectionUtils.VERSION + "...");

        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Loading CacheManager...");
        // Created after the MapManager check, so it exists only when enable got past that point.
        cacheManager = new CacheManager(this, 10800000L, new CacheChangeListener());

        Preconditions.notNull(Bukkit.getPluginManager()).registerEvents(new PlayerListeners(), this);

        Preconditions.notNull(Bukkit.getPluginManager()).registerEvents(new ItemFrameClickListener(), this);

        Preconditions.notNull(Objects.requireNonNull(getCommand("AF"))).setExecutor(new ActionCommands());

        // The sign hooks load only when Train_Carts is present, and onDisable unloads them under
        // the same check.
        if(Preconditions.notNull(Bukkit.getPluginManager()).getPlugin("Train_Carts") != null){
            Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Loading Traincarts signs...");
            SignActionFotoCreator.loadTCDepend();
            SignActionFotoResetter.loadTCDepend();
        }

        if(Preconditions.notNull(Bukkit.getPluginManager()).getPlugin("ThemePark") != null){
            Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Loading ThemeParkPanel hook...");

            if(ThemeParkHook.isTPCHookEnabled()){
                Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Connected to ThemeParkPanel! Photos will be sended to your panel.");
            } else {
                Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Hook disabled. Enable it in the config.yml of ActionFoto.");
            }
        }

        if(Preconditions.notNull(Preconditions.notNull(Main.getSConfig()).getFile()).getBoolean("DiscordWebhook.Enabled")){
            String url = Preconditions.notNull(Preconditions.notNull(getSConfig()).getFile()).getString("DiscordWebhook.WebhookURL");
            // Only a null URL is rejected. When the webhook is disabled or the URL is null, the
            // take listener is not registered and getWebhookClient returns null.
            if(url != null) {
                Preconditions.notNull(Bukkit.getPluginManager()).registerEvents(new ActionFotoTakeListener(), this);
                Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Loading Discord webhook...");
                WebhookClientBuilder webhookClient_ = new WebhookClientBuilder(url);
                // Daemon threads do not keep the JVM alive when the server shuts down.
                webhookClient_.setThreadFactory((job) -> {
                    Thread thread = new Thread(job);
                    thread.setName("ActionFoto");
                    thread.setDaemon(true);
                    return thread;
                });
                Preconditions.notNull(webhookClient_.setWait(true));

                webhookClient = Preconditions.notNull(webhookClient_.build());
            } else {
                Preconditions.notNull(Bukkit.getLogger()).severe("[ActionFoto] Couldn't load the webhook builder! The URL is null.");
            }
        }

        if(Preconditions.notNull(Preconditions.notNull(Main.getSConfig()).getFile()).getBoolean("UpdateChecker.Enabled")){
            UpdateManager updateManager = new UpdateManager(this, UpdateManager.CheckType.POLYMART_PAID);
            Preconditions.notNull(updateManager.handleResponse((versionResponse, newVersion) -> {
                switch (versionResponse) {
                    case FOUND_NEW -> {
                        Preconditions.notNull(Bukkit.getLogger()).warning("[ActionFoto] There is a new version available! Current: " + Preconditions.notNull(Preconditions.notNull(getDescription()).getVersion()) + " New: " + Preconditions.notNull(newVersion.get()));
                        // Downloads are attempted only for FOUND_NEW and only when
                        // DownloadOnUpdate is true. A downloaded file takes effect after a
                        // restart.
                        if(Preconditions.notNull(Preconditions.notNull(Main.getSConfig()).getFile()).getBoolean("UpdateChecker.DownloadOnUpdate")){
                            Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Trying to download the update. This could take some time...");
                            Preconditions.notNull(updateManager.handleDownloadResponse((downloadResponse, fileName) -> {
                                switch (downloadResponse){
                                    case DONE -> {
                                        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Update downloaded! If you restart your server, it will be loaded. Filename: " + fileName);
                                    }
                                    case UNAVAILABLE -> {
                                        Preconditions.notNull(Bukkit.getLogger()).warning("[ActionFoto] Unable to download the latest version.");
                                    }
                                    case ERROR -> {
                                        Preconditions.notNull(Bukkit.getLogger()).severe("[ActionFoto] Something went wrong when trying downloading the latest version.");
                                    }
                                }
                            })).runUpdate();
                        }
                    }
                    case LATEST -> {
                        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] You are running the latest version [" + Preconditions.notNull(Preconditions.notNull(getDescription()).getVersion()) + "]!");
                    }
                    case UNAVAILABLE -> {
                        Preconditions.notNull(Bukkit.getLogger()).severe("[ActionFoto] Unable to perform an update check.");
                    }
                    case THIS_NEWER -> {
                        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] You are running a newer version [" + Preconditions.notNull(Preconditions.notNull(getDescription()).getVersion()) + "]! This is probably fine.");
                    }
                }
            })).check();
        }

        // Debug only ever switches on here. A missing or false Debug key leaves the field at its
        // initial false.
        if(Preconditions.notNull(Preconditions.notNull(Main.getSConfig()).getFile()).contains("Debug")){
            if(Preconditions.notNull(Preconditions.notNull(getSConfig()).getFile()).getBoolean("Debug")){
                debug = true;
                Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Debugging enabled!");
            }
        }

        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Loading metrics. Can be disabled in the global bStats config.");
        // bStats plugin id (placeholder)
        Metrics metrics = new Metrics(this, 0);
        // The chart value is read from FrameAPI each time bStats collects data, not once at
        // startup.
        metrics.addCustomChart(new SingleLineChart("boards", () -> Preconditions.notNull(Preconditions.notNull(FrameAPI.getBoards()).size())));

        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Plugin enabled!");
        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] -------------------------------");
    }

    @Override
    public void onDisable() {
        if(Preconditions.notNull(Bukkit.getPluginManager()).getPlugin("Train_Carts") != null){
            Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Unloading Traincarts hook...");
            SignActionFotoCreator.unloadTCDepend();
            SignActionFotoResetter.unloadTCDepend();
        }

        // cacheManager is still null when enable stopped at the MapManager check. The resulting
        // NullPointerException is swallowed so disable can finish.
        try {
            Preconditions.notNull(Preconditions.notNull(getCacheManager()).getCachedimages()).quitMap();
        } catch (NullPointerException ignored){}

        // Its threads end here; the next enable builds a new client.
        if(webhookClient != null)
            webhookClient.close();

        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Plugin disabled!");

        // After disable, getInstance returns null until the next onEnable.
        plugin = null;
    }

    /**
     * Returns null before onEnable and after onDisable.
     */
    public static Plugin getInstance(){
        return plugin;
    }

    public static YamlFile getSConfig() {
        return config;
    }

    public static YamlFile getData() { return data;}

    /**
     * Returns null when enable stopped before the cache manager was created.
     */
    public static CacheManager getCacheManager() {
        return cacheManager;
    }

    public static boolean isDebugEnabled(){
        return debug;
    }

    public static WebhookClient getWebhookClient(){
        return webhookClient;
    }

    /**
     * Only keys of the bundled config.yml that are missing at the top level of the user's file are
     * added, with their default values. Existing user values are never overwritten. Keys that are
     * new inside an existing section are not added, because both sides use getKeys(false).
     */
    private void updateConfig(){
        HashMap<String, Object> newConfig = Preconditions.notNull(getConfigVals());
        for(Object key_ : Preconditions.notNull(Preconditions.notNull(Preconditions.notNull(config.getFile()).getKeys(false)))) {
            String key = (String) Preconditions.notNull(key_);
            Preconditions.notNull(newConfig.remove(key));
        }
        // Version is rewritten even with nothing to add, because copyDefaults already added the
        // missing keys at enable, so this method runs once per version.
        if(newConfig.size() != 0){
            for(Object key_ : Preconditions.notNull(Preconditions.notNull(newConfig.keySet()))){
                String key = (String) Preconditions.notNull(key_);
                Preconditions.notNull(config.getFile()).set(key, Preconditions.notNull(newConfig.get(key)));
            }
        }
        Preconditions.notNull(config.getFile()).set("Version", Preconditions.notNull(configVersion));
        config.saveFile();
    }

    /**
     * Reads the bundled config.yml again and maps each top-level key to its default value, which
     * is a whole section for nested keys.
     */
    private HashMap<String, Object> getConfigVals(){
        HashMap<String, Object> ret = new HashMap<>();

        InputStream defConfigStream = Preconditions.notNull(this.getResource("config.yml"));
        YamlConfiguration defConfig = Preconditions.notNull(YamlConfiguration.loadConfiguration(new InputStreamReader(Objects.requireNonNull(defConfigStream), StandardCharsets.UTF_8)));
        for(Object key_ : Preconditions.notNull(defConfig.getKeys(false))) {
            String key = (String) Preconditions.notNull(key_);
            Preconditions.notNull(ret.put(key, Preconditions.notNull(defConfig.get(key))));
        }

        return ret;
    }
}
