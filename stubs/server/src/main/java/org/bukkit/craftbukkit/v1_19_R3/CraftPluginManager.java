// Stand-in for the game's plugin manager: the loaded plugins in load order, their listeners and commands.
package org.bukkit.craftbukkit.v1_19_R3;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class CraftPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private final CraftServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    CraftPluginManager(CraftServer server) {
        this.server = server;
    }

    void addPlugin(JavaPlugin plugin) {
        plugins.add(plugin);
    }

    List<JavaPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins)
            if (plugin.getDescription().getName().equals(name))
                return plugin;
        return null;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    PluginCommand getCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (plugin.isEnabled() && command != null)
                return command;
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are found, and nothing checks that the
        // plugin is enabled; Bukkit also picks up inherited public handlers and refuses a disabled
        // plugin.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method));
        }
    }

    /**
     * Runs the handlers of the event at once; as Bukkit does, an event whose async flag doesn't match
     * the calling thread is refused.
     */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + (event.isAsynchronous() ? " may only be triggered asynchronously." : " may only be triggered synchronously."));
        // Handlers run in registration order, and their EventHandler priority and ignoreCancelled
        // settings are never read, unlike in Bukkit, which honours both.
        for (Handler handler : handlers) {
            if (!handler.plugin.isEnabled() || !handler.method.getParameterTypes()[0].isInstance(event))
                continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException ex) {
                Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin.getDescription().getName(), cause);
            }
        }
    }

    void enablePlugin(JavaPlugin plugin) {
        server.getLogger().info("[" + plugin.getDescription().getName() + "] Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
        JavaPluginLoader.setEnabled(plugin, true);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled())
            return;
        server.getLogger().info("[" + plugin.getDescription().getName() + "] Disabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
        JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }
}
