// Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration: a configuration read from and
// written to a file, with defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private ConfigurationSection defaults;

    public YamlConfigurationOptions options() {
        return options;
    }

    public ConfigurationSection getDefaults() {
        return defaults;
    }

    public void setDefaults(ConfigurationSection defaults) {
        // Accepts null, which clears the defaults; Bukkit's setDefaults rejects null.
        this.defaults = defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null)
            defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    public void load(File file) throws IOException {
        // Malformed YAML surfaces as SnakeYAML's unchecked exception rather than Bukkit's
        // InvalidConfigurationException.
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void save(File file) throws IOException {
        if (file.getAbsoluteFile().getParentFile() != null)
            file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents);
}
