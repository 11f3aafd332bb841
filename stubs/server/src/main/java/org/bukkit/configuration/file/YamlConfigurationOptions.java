// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfigurationOptions.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private boolean copyDefaults = false;
    private String header;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /**
     * With copyDefaults, getKeys lists the defaults' keys too and save writes the absent defaults.
     */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
