/*
 * Loads the configuration lazily: getFile loads it on first use and reloadConfig reads it again,
 * so edits made on disk only appear after a reload. Run loadDefaults before the first getFile,
 * because reloadConfig would otherwise create an empty file that then counts as existing. saveFile
 * writes the in-memory state over the file.
 */
package nl.quavovia.actionfoto.sbutils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One YAML file in the plugin's data folder, plugins/ActionFoto/<name>.yml, and its loaded configuration.
 */
public class YamlFile {

    private final JavaPlugin plugin;
    private final String name;
    private final File file;
    private YamlConfiguration config;

    public YamlFile(JavaPlugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
        this.file = new File(plugin.getDataFolder(), name + ".yml");
    }

    /**
     * Writes the bundled <name>.yml into the data folder when that file doesn't exist yet.
     */
    public void loadDefaults() {
        if (file.exists())
            return;
        try (InputStream bundled = plugin.getResource(name + ".yml")) {
            file.getParentFile().mkdirs();
            // Without copy options, Files.copy fails if the file appeared in the meantime. Any
            // IOException is logged, not thrown.
            Files.copy(bundled, file.toPath());
        } catch (IOException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "[ActionFoto] Couldn't write the default " + name + ".yml!", ex);
        }
    }

    /**
     * The loaded configuration; the first call loads the file, creating it when missing.
     */
    public YamlConfiguration getFile() {
        if (config == null)
            reloadConfig();
        return config;
    }

    public void saveFile() {
        try {
            getFile().save(file);
        } catch (IOException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "[ActionFoto] Couldn't save " + name + ".yml!", ex);
        }
    }

    /**
     * Reads the file again.
     */
    public void reloadConfig() {
        try {
            file.getParentFile().mkdirs();
            // createNewFile leaves an existing file untouched. If it fails, the error is logged
            // and loading still goes ahead.
            file.createNewFile();
        } catch (IOException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "[ActionFoto] Couldn't create " + name + ".yml!", ex);
        }
        // Bukkit logs unreadable or invalid YAML and returns an empty configuration instead of
        // throwing.
        config = YamlConfiguration.loadConfiguration(file);
    }
}
