// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPluginLoader: creates, enables and disables JavaPlugins.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private JavaPluginLoader() {}

    public static JavaPlugin load(Server server, ClassLoader loader, PluginDescriptionFile description, File dataFolder) throws ReflectiveOperationException {
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, dataFolder);
        return plugin;
    }

    /**
     * As Bukkit does, the flag changes before onEnable or onDisable runs, so a plugin that disables
     * itself in onEnable gets its onDisable at once and stays disabled.
     */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        if (plugin.isEnabled == enabled)
            return;
        // Bukkit's loader also calls PluginEnableEvent or PluginDisableEvent, and this stub calls
        // neither.
        plugin.isEnabled = enabled;
        try {
            if (enabled)
                plugin.onEnable();
            else
                plugin.onDisable();
        } catch (Throwable ex) {
            plugin.getServer().getLogger().log(Level.SEVERE, "Error occurred while " + (enabled ? "enabling " : "disabling ") + plugin.getDescription().getName(), ex);
        }
    }
}
