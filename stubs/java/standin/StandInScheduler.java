// Stand-in for the Minecraft server (see stubs/ in the README): the scheduler. Sync tasks run on
// the thread that ticks the server, async ones on a pool, each at its due tick.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private static final Logger LOGGER = Logger.getLogger(StandInScheduler.class.getName());

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in Scheduler Async Worker");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private final class Task implements BukkitTask {
        private final int id = nextId.getAndIncrement();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                LOGGER.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", e);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, sync, delay, period);
        tasks.add(task);
        return task;
    }

    /**
     * Runs the sync tasks due at this tick and starts the async ones, in the order they were
     * scheduled, and hands back the async runs it started.
     */
    List<Future<?>> heartbeat(long tick) {
        currentTick = tick;
        List<Future<?>> started = new ArrayList<>();
        for (Task task : tasks) {
            if (task.cancelled || task.nextRun > tick) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun = tick + task.period;
            } else {
                tasks.remove(task);
            }
            if (task.sync) {
                task.run();
            } else {
                try {
                    started.add(asyncPool.submit(task::run));
                } catch (RejectedExecutionException e) {
                    // Shutting down
                }
            }
        }
        return started;
    }

    /** Lets async tasks already running finish, for up to 15 seconds. */
    void shutdown() throws InterruptedException {
        asyncPool.shutdown();
        asyncPool.awaitTermination(15, TimeUnit.SECONDS);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 becomes 1 here, as in the async timer below, so a negative period
        // repeats every tick; Bukkit also turns 0 into 1 but runs a task with a negative period
        // only once.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    /** Tasks not yet ended, for the console and the tests. */
    int pendingCount(Plugin plugin) {
        return (int) tasks.stream().filter(task -> task.owner == plugin).count();
    }
}
