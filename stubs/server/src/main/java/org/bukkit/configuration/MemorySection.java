// Stand-in for Bukkit's org.bukkit.configuration.MemorySection: a section of a FileConfiguration, kept in
// file order, that falls back to the root's defaults.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String fullPath;

    protected MemorySection() {
        this.root = (FileConfiguration) this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /**
     * Puts the values of a loaded map into this section; nested maps become sections and every key is
     * read as a string, so a YAML key 1 is "1".
     */
    protected void putAll(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map) {
                MemorySection child = new MemorySection(this, key);
                child.putAll((Map<?, ?>) value);
                value = child;
            }
            map.put(key, value);
        }
    }

    /**
     * The values as nested maps; with defaults, absent entries of the root's defaults are added.
     */
    protected Map<String, Object> toMap(boolean withDefaults) {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> values.put(key, value instanceof MemorySection ? ((MemorySection) value).toMap(withDefaults) : value));
        ConfigurationSection defaults = withDefaults ? defaultSection() : null;
        if (defaults instanceof MemorySection)
            ((MemorySection) defaults).toMap(false).forEach(values::putIfAbsent);
        return values;
    }

    private ConfigurationSection defaultSection() {
        ConfigurationSection defaults = root.getDefaults();
        if (defaults == null || fullPath.isEmpty())
            return defaults;
        return defaults.getConfigurationSection(fullPath);
    }

    private Object getOwn(String path) {
        String[] parts = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof MemorySection))
                return null;
            section = (MemorySection) child;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection)
                ((MemorySection) value).getKeys(true).forEach(sub -> keys.add(key + "." + sub));
        });
        ConfigurationSection defaults = root.options().copyDefaults() ? defaultSection() : null;
        if (defaults != null)
            keys.addAll(defaults.getKeys(deep));
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        // Ignores copyDefaults, unlike Bukkit's isSet, which also counts values from the defaults
        // when copyDefaults is on.
        return getOwn(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = getOwn(path);
        ConfigurationSection defaults = root.getDefaults();
        if (value != null || defaults == null)
            return value;
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof MemorySection)) {
                if (value == null)
                    return;
                child = new MemorySection(section, parts[i]);
                section.map.put(parts[i], child);
            }
            section = (MemorySection) child;
        }
        String key = parts[parts.length - 1];
        if (value instanceof MemorySection)
            value = ((MemorySection) value).toMap(false);
        if (value instanceof Map) {
            MemorySection child = new MemorySection(section, key);
            child.putAll((Map<?, ?>) value);
            value = child;
        }
        if (value == null)
            section.map.remove(key);
        else
            section.map.put(key, value);
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // A section that is found only in the defaults is returned as the defaults' own object, so
        // calling set on it changes the defaults; Bukkit instead creates a new section at this
        // path in the configuration itself.
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public String toString() {
        return "MemorySection[path='" + fullPath + "']";
    }
}
