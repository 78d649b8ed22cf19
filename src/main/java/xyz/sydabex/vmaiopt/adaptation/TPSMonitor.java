package xyz.sydabex.vmaiopt.adaptation;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Monitors server ticks per second (TPS) with support for both Paper and Spigot servers.
 *
 * <p>This class provides:
 * <ul>
 *   <li>Real-time TPS monitoring</li>
 *   <li>Historical TPS data tracking (last 20 seconds)</li>
 *   <li>Lag level detection with hysteresis</li>
 *   <li>Event notifications for lag level changes</li>
 *   <li>Support for both Paper and Spigot servers</li>
 * </ul>
 */
public class TPSMonitor {

    /** Number of TPS samples to maintain in history */
    private static final int HISTORY_SIZE = 20;

    /** Interval in ticks between TPS updates (20 ticks = 1 second) */
    private static final long POLL_INTERVAL_TICKS = 20L;

    /** Default TPS when server is running normally */
    private static final double DEFAULT_TPS = 20.0;

    /** Threshold below which server is considered to be lagging */
    private static final double LAG_THRESHOLD = 18.0;

    /** Buffer zone to prevent rapid level switching */
    private static final double HYSTERESIS = 1.0;

    /** Method name for Paper's TPS getter */
    private static final String PAPER_TPS_METHOD = "getTPS";

    /** Method name for Spigot's TPS getter */
    private static final String SPIGOT_TPS_METHOD = "getTPS";

    /** Method name for Paper's recent TPS getter */
    private static final String PAPER_RECENT_TPS_METHOD = "getRecentTPS";

    private final Plugin plugin;
    private final Logger logger;
    /**
     * Inside this class the name resolves to the nested interface, not the package-level
     * LagLevelChangeListener. Copy-on-write lets the async notifier iterate a snapshot while
     * listeners are added or removed.
     */
    private final List<LagLevelChangeListener> listeners;
    private final ReadWriteLock lock;
    private final AtomicBoolean running;
    private final AtomicReference<TPSProvider> tpsProvider;
    private final AtomicReference<ManualTicker> manualTicker;

    // TPS data tracking
    private final double[] tpsHistory;
    /**
     * Points at the next slot to overwrite, which is always the oldest sample.
     */
    private int historyIndex;
    /**
     * These statistics and both level fields are read and written only under the lock.
     */
    private double currentTps;
    private double averageTps;
    private double minTps;
    private double maxTps;

    // Lag level tracking with hysteresis
    private LagLevel currentLagLevel;
    /**
     * Changes only together with a listener notification; getLagLevel returns this field, not
     * currentLagLevel.
     */
    private LagLevel reportedLagLevel; // The level we've reported to listeners

    /**
     * Assigned in start without the lock and cleared in stop under the write lock.
     */
    private BukkitTask monitoringTask;

    /**
     * Listener notified when the reported lag level changes.
     */
    @FunctionalInterface
    public interface LagLevelChangeListener {
        /**
         * Called when the lag level changes.
         * @param oldLevel Previous lag level
         * @param newLevel New lag level
         * @param currentTps TPS at the time of the change
         */
        void onLagLevelChange(@NotNull LagLevel oldLevel, @NotNull LagLevel newLevel, double currentTps);
    }

    /**
     * Interface for TPS providers to abstract Paper vs Spigot differences.
     */
    @FunctionalInterface
    private interface TPSProvider {
        /**
         * Gets the current TPS value.
         * @return The current TPS
         */
        double getTPS();
    }

    /**
     * Manual TPS calculation fallback for servers without TPS API.
     */
    private static class ManualTicker {
        private final AtomicLong tickCount = new AtomicLong(0);
        private volatile long lastTickCount = 0;
        /**
         * tick runs on the main thread and calculateTPS on the monitoring thread, hence the atomic
         * counter and volatile fields.
         */
        private volatile long lastCheckTime = System.currentTimeMillis();
        private volatile double calculatedTps = DEFAULT_TPS;

        void tick() {
            tickCount.incrementAndGet();
        }

        double calculateTPS() {
            long now = System.currentTimeMillis();
            long elapsed = now - lastCheckTime;

            // Within the first second after the previous measurement, the previous value is
            // returned, so the rate is never taken over a very short window.
            if (elapsed >= 1000) { // At least 1 second has passed
                long currentTicks = tickCount.get();
                long ticksSinceLast = currentTicks - lastTickCount;
                // Example: 38 ticks over 2000 ms gives 19.0 TPS. The cast avoids integer division,
                // and the result is clamped because timing jitter can push it above 20.
                calculatedTps = (double) ticksSinceLast / elapsed * 1000.0;
                calculatedTps = Math.max(0, Math.min(20.0, calculatedTps));

                lastTickCount = currentTicks;
                lastCheckTime = now;
            }

            return calculatedTps;
        }
    }

    /**
     * Creates a new TPSMonitor.
     * @param plugin The plugin instance
     */
    public TPSMonitor(@NotNull Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin cannot be null");
        this.logger = plugin.getLogger();
        this.listeners = new CopyOnWriteArrayList<>();
        this.lock = new ReentrantReadWriteLock();
        this.running = new AtomicBoolean(false);
        this.tpsProvider = new AtomicReference<>();
        this.manualTicker = new AtomicReference<>();

        // Initialize history array
        this.tpsHistory = new double[HISTORY_SIZE];
        // Seeding with 20.0 keeps early statistics near normal. After a single sample of 10.0 the
        // average is (19 * 20 + 10) / 20 = 19.5.
        Arrays.fill(tpsHistory, DEFAULT_TPS);
        this.historyIndex = 0;

        // Initialize state
        this.currentTps = DEFAULT_TPS;
        this.averageTps = DEFAULT_TPS;
        this.minTps = DEFAULT_TPS;
        this.maxTps = DEFAULT_TPS;
        this.currentLagLevel = LagLevel.NORMAL;
        this.reportedLagLevel = LagLevel.NORMAL;
    }

    /**
     * Starts monitoring TPS.
     *
     * <p>This method initializes the appropriate TPS provider and starts
     * the monitoring task. Safe to call multiple times.
     */
    public void start() {
        // Only the caller that flips false to true continues; repeated or concurrent calls return
        // here.
        if (!running.compareAndSet(false, true)) {
            logger.fine("TPSMonitor is already running");
            return;
        }

        // Validate plugin is enabled
        if (!plugin.isEnabled()) {
            // Resets the flag so start can be tried again once the plugin is enabled.
            running.set(false);
            throw new IllegalStateException("Cannot start TPSMonitor: plugin is not enabled");
        }

        // Initialize TPS provider
        if (!initializeTpsProvider()) {
            logger.info("Using manual TPS calculation fallback");
            setupManualCalculation();
        }

        // Start monitoring task
        startMonitoringTask();

        // The provider is never null here, because one of the two branches above always sets it.
        logger.info("TPSMonitor started with " + tpsProvider.get().getClass().getSimpleName());
    }

    /**
     * Stops monitoring TPS.
     *
     * <p>Cancels the monitoring task and performs cleanup. Safe to call multiple times.
     */
    public void stop() {
        // Only the caller that flips true to false does the cleanup. The per-tick counter task is
        // not tracked here; it cancels itself on its next tick once running is false or a restart
        // has replaced its ticker.
        if (!running.compareAndSet(true, false)) {
            return;
        }

        lock.writeLock().lock();
        try {
            if (monitoringTask != null) {
                monitoringTask.cancel();
                monitoringTask = null;
            }
        } finally {
            lock.writeLock().unlock();
        }

        logger.info("TPSMonitor stopped");
    }

    /**
     * Shuts down the TPS monitor.
     * This is an alias for {@link #stop()}.
     */
    public void shutdown() {
        stop();
    }

    /**
     * Gets the current TPS value.
     * @return Current TPS (0-20)
     */
    public double getCurrentTPS() {
        lock.readLock().lock();
        try {
            return currentTps;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Gets the average TPS over the last HISTORY_SIZE seconds.
     *
     * @return Average TPS
     */
    public double getAverageTPS() {
        lock.readLock().lock();
        try {
            return averageTps;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Gets the TPS history (last 20 values).
     * The list is ordered from oldest to newest.
     *
     * @return Unmodifiable list of TPS values
     */
    @NotNull
    public List<Double> getTPSHistory() {
        lock.readLock().lock();
        try {
            Double[] boxed = new Double[HISTORY_SIZE];
            for (int i = 0; i < HISTORY_SIZE; i++) {
                // Starts at the oldest slot and wraps. With historyIndex 5 the order is slots 5 to
                // 19, then 0 to 4.
                int index = (historyIndex + i) % HISTORY_SIZE;
                boxed[i] = tpsHistory[index];
            }
            // The values are copied under the read lock, so later updates never change the
            // returned list.
            return Collections.unmodifiableList(Arrays.asList(boxed));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Gets the minimum TPS recorded in the history.
     * @return Minimum TPS value
     */
    public double getMinTPS() {
        lock.readLock().lock();
        try {
            return minTps;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Gets the maximum TPS recorded in the history.
     * @return Maximum TPS value
     */
    public double getMaxTPS() {
        lock.readLock().lock();
        try {
            return maxTps;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Checks if the server is currently experiencing lag.
     *
     * <p>Lag is defined as TPS below the threshold.
     *
     * @return true if TPS is below the lag threshold
     */
    public boolean isLagging() {
        // Uses the latest sample, not the average. The 18.0 cutoff is separate from the level
        // thresholds, so 18.5 TPS is LIGHT yet not lagging.
        return getCurrentTPS() < LAG_THRESHOLD;
    }

    /**
     * Gets the current lag level.
     * This includes hysteresis protection to prevent rapid level changes.
     *
     * @return Current lag level
     */
    @NotNull
    public LagLevel getLagLevel() {
        lock.readLock().lock();
        try {
            return reportedLagLevel;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Adds a listener for lag level changes.
     *
     * @param listener The listener to add
     */
    public void addLagLevelChangeListener(@NotNull LagLevelChangeListener listener) {
        listeners.add(Objects.requireNonNull(listener, "Listener cannot be null"));
    }

    /**
     * Removes a lag level change listener.
     *
     * @param listener The listener to remove
     */
    public void removeLagLevelChangeListener(@NotNull LagLevelChangeListener listener) {
        // Removing a listener that was never added has no effect.
        listeners.remove(listener);
    }

    /**
     * Checks if the TPS monitoring is currently running.
     * @return true if monitoring is active
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Initializes the appropriate TPS provider based on server implementation.
     *
     * @return true if a provider was successfully initialized
     */
    private boolean initializeTpsProvider() {
        // Try Paper's getRecentTPS API first
        TPSProvider provider = createPaperRecentTpsProvider();
        if (provider != null) {
            tpsProvider.set(provider);
            logger.fine("Using Paper's getRecentTPS() API");
            return true;
        }

        // Try simple getTPS
        provider = createSimpleTpsProvider();
        if (provider != null) {
            tpsProvider.set(provider);
            logger.fine("Using Server#getTPS() API");
            return true;
        }

        return false;
    }

    /**
     * Creates a TPS provider using Paper's getRecentTPS API.
     *
     * @return The provider, or null if not supported
     */
    @Nullable
    private TPSProvider createPaperRecentTpsProvider() {
        try {
            Method method = Bukkit.getServer().getClass().getMethod(PAPER_RECENT_TPS_METHOD);
            // Checking the return type guarantees that the cast to double[] in the lambda
            // succeeds.
            if (!method.getReturnType().equals(double[].class)) {
                return null;
            }

            return () -> {
                try {
                    double[] tpsArray = (double[]) method.invoke(Bukkit.getServer());
                    // Only the first element is used. An empty array, or any invoke failure,
                    // reports 20.0, so such failures never raise the lag level.
                    return tpsArray.length > 0 ? tpsArray[0] : DEFAULT_TPS;
                } catch (Exception e) {
                    logger.log(Level.FINE, "Failed to invoke getRecentTPS", e);
                    return DEFAULT_TPS;
                }
            };
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Creates a TPS provider using simple Server#getTPS API.
     *
     * @return The provider, or null if not supported
     */
    @Nullable
    private TPSProvider createSimpleTpsProvider() {
        try {
            // Try getTPS() method
            Method method = Bukkit.getServer().getClass().getMethod(PAPER_TPS_METHOD);
            // Only a primitive double getter is accepted; a getTPS that returns an array leaves
            // this provider unused.
            if (!method.getReturnType().equals(double.class)) {
                return null;
            }

            return () -> {
                try {
                    // invoke returns the primitive boxed as a Double, which is unboxed again for
                    // the return.
                    return (Double) method.invoke(Bukkit.getServer());
                } catch (Exception e) {
                    logger.log(Level.FINE, "Failed to invoke getTPS", e);
                    return DEFAULT_TPS;
                }
            };
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Sets up manual TPS calculation as a fallback.
     */
    private void setupManualCalculation() {
        ManualTicker ticker = new ManualTicker();
        manualTicker.set(ticker);
        tpsProvider.set(ticker::calculateTPS);

        // Count server ticks with a task running every tick
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs on the main thread every tick, so tickCount counts real server ticks; it
                // stops itself once monitoring stops, or once a restart has set up a newer ticker.
                if (!running.get() || manualTicker.get() != ticker) {
                    cancel();
                    return;
                }
                ticker.tick();
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Starts the repeating task that updates TPS measurements.
     * Runs asynchronously.
     */
    private void startMonitoringTask() {
        // Runs asynchronously with a period of 20 ticks, nominally once per second, and starts
        // with no delay.
        monitoringTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Ends the task even if stop ran before monitoringTask was assigned.
                if (!running.get()) {
                    cancel();
                    return;
                }
                updateTps();
            }
        }.runTaskTimerAsynchronously(plugin, 0L, POLL_INTERVAL_TICKS);
    }

    /**
     * Updates TPS measurements and triggers events if level changes.
     * This is the core update method called by the monitoring task.
     */
    private void updateTps() {
        // Get current TPS
        double rawTps = tpsProvider.get().getTPS();
        // The provider is queried before the write lock is taken, so a slow reflective call never
        // blocks readers. Clamping keeps history and statistics within 0 to 20.
        double clampedTps = Math.max(0, Math.min(rawTps, 20.0));

        lock.writeLock().lock();
        try {
            // Update history
            tpsHistory[historyIndex] = clampedTps;
            // After the write, the index points at the oldest remaining sample.
            historyIndex = (historyIndex + 1) % HISTORY_SIZE;

            // Update current value
            currentTps = clampedTps;

            // Calculate statistics
            double sum = 0;
            // 20 and 0 bound every clamped sample, so the full-window scan finds the true
            // extremes, and old extremes drop out after 20 samples.
            minTps = DEFAULT_TPS;
            maxTps = 0;

            for (double tps : tpsHistory) {
                sum += tps;
                minTps = Math.min(minTps, tps);
                maxTps = Math.max(maxTps, tps);
            }

            // Seeded slots count toward the average until they are overwritten.
            averageTps = sum / HISTORY_SIZE;

            // Check for lag level change with hysteresis
            updateLagLevel();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Updates the lag level with hysteresis logic to prevent rapid switching.
     */
    private void updateLagLevel() {
        // The level follows the latest sample, not the average.
        LagLevel newLevel = LagLevel.fromTps(currentTps);

        // Apply hysteresis - require more confidence to decrease lag level (improve performance)
        if (newLevel.ordinal() < currentLagLevel.ordinal()) {
            // Performance is improving - require additional TPS buffer
            double requiredImprovement = currentLagLevel.getThreshold() + HYSTERESIS;
            // Leaving a level for a better one requires its threshold plus 1.0. Example: leaving
            // MODERATE (13.0) needs at least 14.0 TPS.
            if (currentTps < requiredImprovement) {
                newLevel = currentLagLevel; // Stay at current level
            }
        }

        // Worsening levels take effect immediately, without any buffer.
        if (newLevel != currentLagLevel) {
            LagLevel oldLevel = currentLagLevel;
            currentLagLevel = newLevel;

            // Only report changes that pass the reporting check
            if (shouldReportLevelChange(oldLevel, newLevel)) {
                reportedLagLevel = newLevel;
                // Called while the write lock is held; it only schedules work, so listeners never
                // run under the lock.
                notifyListeners(oldLevel, newLevel);
            }
        }
    }

    /**
     * Determines if a level change should be reported to listeners.
     *
     * @param oldLevel The old lag level
     * @param newLevel The new lag level
     * @return true if the change should be reported
     */
    private boolean shouldReportLevelChange(@NotNull LagLevel oldLevel, @NotNull LagLevel newLevel) {
        // Always report worsening conditions
        if (newLevel.ordinal() > oldLevel.ordinal()) {
            // Worsening changes are always reported.
            return true;
        }

        // For improvements, require meaningful change
        double requiredTps = oldLevel.getThreshold() + HYSTERESIS;
        // Example: reporting an improvement out of LIGHT (16.0) needs currentTps of at least 17.0.
        return currentTps >= requiredTps;
    }

    /**
     * Notifies all listeners of a lag level change.
     *
     * @param oldLevel The old lag level
     * @param newLevel The new lag level
     */
    private void notifyListeners(@NotNull LagLevel oldLevel, @NotNull LagLevel newLevel) {
        // Capture current TPS for listeners
        double tps = currentTps;

        // Notify listeners asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The levels and TPS are those captured at the change; the task may run after later
            // updates. Each listener's exception is logged so the remaining listeners still run.
            for (LagLevelChangeListener listener : listeners) {
                try {
                    listener.onLagLevelChange(oldLevel, newLevel, tps);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Error in lag level change listener", e);
                }
            }
        });
    }
}
