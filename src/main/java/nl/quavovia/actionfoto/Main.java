/*
 * Starts and stops the plugin and keeps its shared state in static fields, which other classes
 * read through the static getters. On enable it loads the config, merges in the bundled defaults,
 * brings an older config up to the current version, and migrates unversioned board data by scaling
 * layer geometry by 8. It then runs the purchase check, requires MapManager, builds the cache
 * manager, registers listeners and the AF command, and attaches the optional hooks, webhook
 * client, update check and metrics. On disable it unloads the hooks and closes the image cache and
 * webhook client.
 */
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

    /**
     * Set at the start of enable and cleared at the end of disable, so getInstance returns null
     * outside that span.
     */
    private static Main plugin;
    private static YamlFile config;
    private static YamlFile data;
    private static CacheManager cacheManager;
    public static boolean debug = false;

    private static WebhookClient webhookClient;

    /**
     * Number stamped into the config's Version key; a stored value that differs makes enable call
     * updateConfig.
     */
    private final int configVersion = 9;

    @Override
    public void onEnable(){
        Bukkit.getLogger().info("[ActionFoto] -------------------------------");
        Bukkit.getLogger().info("[ActionFoto] ActionFoto v" + getDescription().getVersion());
        Bukkit.getLogger().info("[ActionFoto] Made by ExampleAuthor");
        Bukkit.getLogger().info("[ActionFoto]  ");
        plugin = this;

        Bukkit.getLogger().info("[ActionFoto] Loading Files...");

        config = new YamlFile(this, "config");
        config.loadDefaults();

        data = new YamlFile(this, "data");

        // Requires config.yml to be packed in the plugin jar; without it requireNonNull throws and
        // enable fails here.
        InputStream defConfigStream = this.getResource("config.yml");
        YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(Objects.requireNonNull(defConfigStream), StandardCharsets.UTF_8));
        config.getFile().setDefaults(defConfig);
        // With copyDefaults on, the save below writes every default key missing from the user's
        // file, so nested keys added in a new release appear before any version check runs.
        config.getFile().options().copyDefaults(true);
        config.saveFile();

        // A config with no Version, or an empty one, is stamped with the current version and so
        // skips updateConfig.
        if(!config.getFile().contains("Version") || Objects.equals(config.getFile().getString("Version"), "")) {
            config.getFile().set("Version", configVersion);
            config.saveFile();
        }

        // getString turns the stored int into text, so a stored 9 reads as "9" and matches; a
        // stored 8 reads as "8" and triggers the update.
        if(!Objects.equals(config.getFile().getString("Version"), String.valueOf(configVersion))){
            Bukkit.getLogger().info("[ActionFoto] Updating outdated config...");
            updateConfig();
        }

        // Migration runs only when boards exist under Data and the data file has no Version; the
        // else branch handles a file without boards.
        if(data.getFile().getConfigurationSection("Data") != null){
            if(!data.getFile().contains("Version")){
                Bukkit.getLogger().info("[ActionFoto] Updating outdated data...");

                // Unversioned data: scale the position and size of every layer and reset layer by 8
                ConfigurationSection section = data.getFile().getConfigurationSection("Data");

                // Reassigning section inside the loop is harmless, because the for-each has
                // already taken the key set of Data.
                for(String name : section.getKeys(false)) {
                    section = data.getFile().getConfigurationSection("Data." + name + ".Layers");

                    // A board without a Layers section yields an empty set, so it is skipped
                    // instead of throwing.
                    for (String layer : section == null ? Set.<String>of() : section.getKeys(false)) {
                        // Only keys that exist are scaled; missing ones are not created. For
                        // example, X 5 becomes 40 and Width 16 becomes 128.
                        if (data.getFile().contains("Data." + name + ".Layers." + layer + ".X")) {
                            data.getFile().set("Data." + name + ".Layers." + layer + ".X", data.getFile().getInt("Data." + name + ".Layers." + layer + ".X") * 8);
                        }
                        if (data.getFile().contains("Data." + name + ".Layers." + layer + ".Y")) {
                            data.getFile().set("Data." + name + ".Layers." + layer + ".Y", data.getFile().getInt("Data." + name + ".Layers." + layer + ".Y") * 8);
                        }
                        if (data.getFile().contains("Data." + name + ".Layers." + layer + ".Width")) {
                            data.getFile().set("Data." + name + ".Layers." + layer + ".Width", data.getFile().getInt("Data." + name + ".Layers." + layer + ".Width") * 8);
                        }
                        if (data.getFile().contains("Data." + name + ".Layers." + layer + ".Height")) {
                            data.getFile().set("Data." + name + ".Layers." + layer + ".Height", data.getFile().getInt("Data." + name + ".Layers." + layer + ".Height") * 8);
                        }
                    }

                    section = data.getFile().getConfigurationSection("Data." + name + ".ResetLayers");

                    for (String layer : section == null ? Set.<String>of() : section.getKeys(false)) {
                        if (data.getFile().contains("Data." + name + ".ResetLayers." + layer + ".X")) {
                            data.getFile().set("Data." + name + ".ResetLayers." + layer + ".X", data.getFile().getInt("Data." + name + ".ResetLayers." + layer + ".X") * 8);
                        }
                        if (data.getFile().contains("Data." + name + ".ResetLayers." + layer + ".Y")) {
                            data.getFile().set("Data." + name + ".ResetLayers." + layer + ".Y", data.getFile().getInt("Data." + name + ".ResetLayers." + layer + ".Y") * 8);
                        }
                        if (data.getFile().contains("Data." + name + ".ResetLayers." + layer + ".Width")) {
                            data.getFile().set("Data." + name + ".ResetLayers." + layer + ".Width", data.getFile().getInt("Data." + name + ".ResetLayers." + layer + ".Width") * 8);
                        }
                        if (data.getFile().contains("Data." + name + ".ResetLayers." + layer + ".Height")) {
                            data.getFile().set("Data." + name + ".ResetLayers." + layer + ".Height", data.getFile().getInt("Data." + name + ".ResetLayers." + layer + ".Height") * 8);
                        }
                    }

                }

                // The stamp stops the next start from scaling again, which would turn that 40 into
                // 320.
                data.getFile().set("Version", 1);
                data.saveFile();
            }
        } else if(!data.getFile().contains("Version")){
            // Data without boards has nothing to migrate. It is stamped now, so that the boards made
            // from here on are not scaled by the next start.
            data.getFile().set("Version", 1);
            data.saveFile();
        }

        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] This copy is bought by " + "ExampleBuyer" + " (" + "00000" + ").");
        Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Validating your purchase...");
        Verify verify = new Verify(this);
        // The result only decides whether the confirmation line is logged; enable carries on
        // either way.
        if(Preconditions.notNull(verify.isValidated())){
            Preconditions.notNull(Bukkit.getLogger()).info("[ActionFoto] Your purchase is valid. Thanks for your purchase!");
        }

        // Without MapManager the plugin disables itself and returns. Config and data are already
        // loaded by then, but no cache manager, listener, command, hook, webhook or metrics is set
        // up.
        if(Bukkit.getPluginManager().getPlugin("MapManager") == null){
            Bukkit.getLogger().severe("[ActionFoto] Missing MapManager! Stopping...");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        Bukkit.getLogger().info("[ActionFoto] Loading Reflection support for " + ReflectionUtils.VERSION + "...");

        Bukkit.getLogger().info("[ActionFoto] Loading CacheManager...");
        // The cache manager must exist before the listeners and command are registered, since they
        // reach it through getCacheManager.
        cacheManager = new CacheManager(this, 10800000L, new CacheChangeListener());

        Bukkit.getPluginManager().registerEvents(new PlayerListeners(), this);

        Bukkit.getPluginManager().registerEvents(new ItemFrameClickListener(), this);

        // getCommand returns null when AF is not declared in plugin.yml, and requireNonNull then
        // stops enable with an exception.
        Objects.requireNonNull(getCommand("AF")).setExecutor(new ActionCommands());

        // Sign actions are registered only when the Train_Carts plugin is present; onDisable
        // repeats the same check before unloading them.
        if(Bukkit.getPluginManager().getPlugin("Train_Carts") != null){
            Bukkit.getLogger().info("[ActionFoto] Loading Traincarts signs...");
            SignActionFotoCreator.loadTCDepend();
            SignActionFotoResetter.loadTCDepend();
        }

        if(Bukkit.getPluginManager().getPlugin("ThemePark") != null){
            Bukkit.getLogger().info("[ActionFoto] Loading ThemeParkPanel hook...");

            if(ThemeParkHook.isTPCHookEnabled()){
                Bukkit.getLogger().info("[ActionFoto] Connected to ThemeParkPanel! Photos will be sended to your panel.");
            } else {
                Bukkit.getLogger().info("[ActionFoto] Hook disabled. Enable it in the config.yml of ActionFoto.");
            }
        }

        // The take listener is registered only when a webhook URL is set. If the URL is null,
        // getWebhookClient keeps returning null and the listener is never added.
        if(Main.getSConfig().getFile().getBoolean("DiscordWebhook.Enabled")){
            String url = getSConfig().getFile().getString("DiscordWebhook.WebhookURL");
            if(url != null) {
                Bukkit.getPluginManager().registerEvents(new ActionFotoTakeListener(), this);
                Bukkit.getLogger().info("[ActionFoto] Loading Discord webhook...");
                WebhookClientBuilder webhookClientBuilder = new WebhookClientBuilder(url);
                // Daemon threads named ActionFoto keep pending webhook sends from holding the
                // server process open at shutdown.
                webhookClientBuilder.setThreadFactory((job) -> {
                    Thread thread = new Thread(job);
                    thread.setName("ActionFoto");
                    thread.setDaemon(true);
                    return thread;
                });
                // With wait on, each send waits for the service's reply instead of returning as
                // soon as the request is sent.
                webhookClientBuilder.setWait(true);

                webhookClient = webhookClientBuilder.build();
            } else {
                Bukkit.getLogger().severe("[ActionFoto] Couldn't load the webhook builder! The URL is null.");
            }
        }

        if(Main.getSConfig().getFile().getBoolean("UpdateChecker.Enabled")){
            UpdateManager updateManager = new UpdateManager(this, UpdateManager.CheckType.POLYMART_PAID);
            // The callback handles each outcome of the check. A download is started only for
            // FOUND_NEW, and only when DownloadOnUpdate is true.
            updateManager.handleResponse((versionResponse, newVersion) -> {
                switch (versionResponse) {
                    case FOUND_NEW -> {
                        Bukkit.getLogger().warning("[ActionFoto] There is a new version available! Current: " + getDescription().getVersion() + " New: " + newVersion.get());
                        if(Main.getSConfig().getFile().getBoolean("UpdateChecker.DownloadOnUpdate")){
                            Bukkit.getLogger().info("[ActionFoto] Trying to download the update. This could take some time...");
                            updateManager.handleDownloadResponse((downloadResponse, fileName) -> {
                                switch (downloadResponse){
                                    case DONE -> {
                                        Bukkit.getLogger().info("[ActionFoto] Update downloaded! If you restart your server, it will be loaded. Filename: " + fileName);
                                    }
                                    case UNAVAILABLE -> {
                                        Bukkit.getLogger().warning("[ActionFoto] Unable to download the latest version.");
                                    }
                                    case ERROR -> {
                                        Bukkit.getLogger().severe("[ActionFoto] Something went wrong when trying downloading the latest version.");
                                    }
                                }
                            }).runUpdate();
                        }
                    }
                    case LATEST -> {
                        Bukkit.getLogger().info("[ActionFoto] You are running the latest version [" + getDescription().getVersion() + "]!");
                    }
                    case UNAVAILABLE -> {
                        Bukkit.getLogger().severe("[ActionFoto] Unable to perform an update check.");
                    }
                    case THIS_NEWER -> {
                        Bukkit.getLogger().info("[ActionFoto] You are running a newer version [" + getDescription().getVersion() + "]! This is probably fine.");
                    }
                }
            }).check();
        }

        // The debug flag is only ever switched on here; a missing or false Debug key leaves it as
        // it was.
        if(Main.getSConfig().getFile().contains("Debug")){
            if(getSConfig().getFile().getBoolean("Debug")){
                debug = true;
                Bukkit.getLogger().info("[ActionFoto] Debugging enabled!");
            }
        }

        Bukkit.getLogger().info("[ActionFoto] Loading metrics. Can be disabled in the global bStats config.");
        // bStats plugin id (placeholder)
        Metrics metrics = new Metrics(this, 0);
        // The supplier is called each time metrics samples the chart, so it reports the board
        // count at that moment.
        metrics.addCustomChart(new SingleLineChart("boards", () -> FrameAPI.getBoards().size()));

        Bukkit.getLogger().info("[ActionFoto] Plugin enabled!");
        Bukkit.getLogger().info("[ActionFoto] -------------------------------");
    }

    @Override
    public void onDisable() {
        if(Bukkit.getPluginManager().getPlugin("Train_Carts") != null){
            Bukkit.getLogger().info("[ActionFoto] Unloading Traincarts hook...");
            SignActionFotoCreator.unloadTCDepend();
            SignActionFotoResetter.unloadTCDepend();
        }

        // The catch covers a null cache manager or image cache, such as after an enable that
        // stopped at the MapManager check, so that disable still reaches the lines below.
        try {
            getCacheManager().getCachedimages().quitMap();
        } catch (NullPointerException ignored){}

        // Its threads end here; the next enable builds a new client.
        if(webhookClient != null)
            webhookClient.close();

        Bukkit.getLogger().info("[ActionFoto] Plugin disabled!");

        plugin = null;
    }

    /**
     * Returns null before the first enable and after disable.
     */
    public static Plugin getInstance(){
        return plugin;
    }

    public static YamlFile getSConfig() {
        return config;
    }

    public static YamlFile getData() { return data;}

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
     * Adds only the top-level default keys that the user's config lacks and leaves existing values
     * untouched. For example, with defaults A, B and C and a config holding A and B, only C is
     * written.
     */
    private void updateConfig(){
        HashMap<String, Object> newConfig = getConfigVals();
        for(String key : config.getFile().getKeys(false)) {
            newConfig.remove(key);
        }
        // Version is rewritten even with nothing to add, because copyDefaults already added the
        // missing keys at enable, so this method runs once per version.
        if(newConfig.size() != 0){
            for(String key : newConfig.keySet()){
                config.getFile().set(key, newConfig.get(key));
            }
        }
        config.getFile().set("Version", configVersion);
        config.saveFile();
    }

    /**
     * Rereads the bundled config.yml and maps each top-level key to its value; a section key maps
     * to the whole section object.
     */
    private HashMap<String, Object> getConfigVals(){
        HashMap<String, Object> ret = new HashMap<>();

        InputStream defConfigStream = this.getResource("config.yml");
        YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(Objects.requireNonNull(defConfigStream), StandardCharsets.UTF_8));
        for(String key : defConfig.getKeys(false)) {
            ret.put(key, defConfig.get(key));
        }

        return ret;
    }
}
