// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options().header() == null ? "" : options().header().lines().map(line -> "# " + line + "\n").collect(Collectors.joining()) + "\n";
        Map<String, Object> values = toMap(options().copyDefaults());
        return header + (values.isEmpty() ? "" : new Yaml(dumperOptions).dump(values));
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object values = new Yaml().load(contents);
        // A document whose top level is not a map leaves the configuration empty, where Bukkit's
        // loadFromString throws InvalidConfigurationException.
        if (values instanceof Map)
            putAll((Map<?, ?>) values);
    }

    /**
     * A missing file gives an empty configuration; one that can't be read is logged.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | RuntimeException ex) {
                Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader input = new BufferedReader(reader)) {
            config.loadFromString(input.lines().collect(Collectors.joining("\n")));
        } catch (IOException | RuntimeException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
