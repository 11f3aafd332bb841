/*
 * A second map records when each key was last put, and the cleaner task scans it. put and remove
 * update both maps and then call the listener, so an expiry also goes through remove and gets
 * reported. An entry lives for expiryInMillis, plus up to one second until the next scan. quitMap
 * stops the task, which otherwise keeps this map alive until the plugin is disabled.
 */
package nl.quavovia.actionfoto.api.maps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Concurrent map whose entries expire expiryInMillis after they were put. A repeating async task of the
 * plugin removes the expired ones every second, and the listener hears each add and each removal.
 */
public class WeakConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private final Map<K, Long> timeMap = new ConcurrentHashMap<>();
    private final long expiryInMillis;
    private final Listener<K, V> listener;
    private final BukkitTask cleaner;

    public WeakConcurrentHashMap(JavaPlugin plugin, long expiryInMillis, Listener<K, V> listener) {
        this.expiryInMillis = expiryInMillis;
        this.listener = listener;
        // The task first runs after 20 ticks and then every 20 ticks, which is one second at the
        // normal tick rate.
        this.cleaner = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::removeExpired, 20L, 20L);
    }

    @Override
    public V put(K key, V value) {
        V old = super.put(key, value);
        // A put on an existing key resets its time, so the entry lives expiryInMillis counted from
        // its latest put.
        timeMap.put(key, System.currentTimeMillis());
        listener.notifyOnAdd(key, value);
        return old;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        V value = super.remove(key);
        timeMap.remove(key);
        // Removing an absent key reports nothing, so a key is never reported as removed twice.
        if (value != null)
            listener.notifyOnRemoval((K) key, value);
        return value;
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        timeMap.forEach((key, time) -> {
            // For example, with expiryInMillis 100 and a put at t=1000, the first scan at or after
            // t=1100 removes the entry.
            if (now - time >= expiryInMillis)
                remove(key);
        });
    }

    /**
     * Stops the task that removes expired entries.
     */
    public void quitMap() {
        cleaner.cancel();
    }

    public interface Listener<K, V> {

        void notifyOnAdd(K key, V value);

        void notifyOnRemoval(K key, V value);
    }
}
