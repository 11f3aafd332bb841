// Stand-in for the game's scheduler: tasks run at ticks, 20 a second, that the server's main thread runs;
// synchronous ones on that thread, asynchronous ones on a pool.
package org.bukkit.craftbukkit.v1_19_R3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Time moves only when tick() is called, by the server's main loop or its `wait` console line, so
 * a test that sends no `wait` line sees no task run between two console lines.
 */
public class CraftScheduler implements BukkitScheduler {

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick = 0;

    private class Task implements BukkitTask, Runnable {

        private final Plugin plugin;
        private final Runnable runnable;
        private final boolean async;
        private final long period;
        private long nextRun;

        private Task(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
            // As in the game, a delay of 0 or 1 both mean the next tick.
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch (Throwable ex) {
                Bukkit.getLogger().log(Level.WARNING, "Task for " + plugin.getDescription().getName() + " generated an exception", ex);
            }
        }
    }

    /**
     * Bukkit's scheduler refuses a task from a disabled plugin with IllegalPluginAccessException;
     * this one takes it, and it runs at its tick whatever the plugin's state.
     */
    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
        Task task = new Task(plugin, runnable, async, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 or less makes the task run once, where Bukkit's scheduler takes a period
        // of 0 as 1 and runs the task every tick.
        return schedule(plugin, task, true, delay, period);
    }

    /**
     * One tick, on the main thread: each task that is due runs, and a repeating one is due again after
     * its period.
     */
    void tick() {
        long tick = ++currentTick;
        for (Task task : tasks) {
            if (task.nextRun > tick)
                continue;
            if (task.period > 0)
                task.nextRun = tick + task.period;
            else
                tasks.remove(task);
            if (task.async)
                pool.execute(task);
            else
                task.run();
        }
    }

    void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    void shutdown() {
        tasks.clear();
        pool.shutdown();
    }
}
