/*
 * Turns TPS readings into one of four lag levels and, when the level changes, swaps in a matching
 * immutable OptimizationSettings and tells the registered handlers. processTpsReading classifies a
 * reading with fixed thresholds and moves to the new level only once the cooldown since the
 * previous change has passed. onLagLevelChange then stamps the time, picks the settings for the
 * new level and calls notifyHandlers. One reentrant read-write lock guards the handler list, level
 * and settings; the write-lock paths nest inside each other and take the read lock while still
 * holding the write lock, which that lock permits. forceLevelChange is the path that skips the
 * cooldown.
 */
package xyz.sydabex.vmaiopt.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中央决策引擎，监控TPS并协调自适应优化。
 * 线程安全设计，支持延迟等级分析、优化设置应用和处理器协调。
 */
public class AdaptiveEngine {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AdaptiveEngine.class);
    
    /**
     * 延迟等级严重性，用于比较
     */
    public enum LagLevel {
        /**
         * Severity runs opposite to declaration order: NORMAL is declared first but has the
         * highest severity, so ordinal() and getSeverity rank levels in opposite directions.
         */
        NORMAL(4),    // >= 19.5 TPS
        LIGHT(3),     // 18.0 - 19.5 TPS
        MODERATE(2),  // 15.0 - 18.0 TPS
        SEVERE(1);    // < 15.0 TPS
        
        private final int severity;
        
        LagLevel(int severity) {
            this.severity = severity;
        }
        
        public int getSeverity() {
            return severity;
        }
        
        /**
         * 检查此等级是否比另一等级更好
         */
        public boolean isBetterThan(LagLevel other) {
            // A higher severity number means a healthier server, so NORMAL.isBetterThan(SEVERE) is
            // 4 > 1, true. Equal levels give false, and a null argument throws
            // NullPointerException.
            return this.severity > other.severity;
        }
    }
    /**
     * Immutable bundle of the tuning values for one lag level; instances compare by value, so two
     * settings built from the same constants are equal.
     */
    public static final class OptimizationSettings {
        private final int disableAIDistance;
        private final int checkIntervalTicks;
        private final double villagerPOIMultiplier;
        private final boolean freezePassiveMobs;
        private final boolean disableEndermanTeleport;
        private final int hostileTargetRange;
        private final boolean redstoneDisableAll;
        
        public OptimizationSettings(int disableAIDistance, int checkIntervalTicks,
                                   double villagerPOIMultiplier, boolean freezePassiveMobs,
                                   boolean disableEndermanTeleport, int hostileTargetRange,
                                   boolean redstoneDisableAll) {
            this.disableAIDistance = disableAIDistance;
            this.checkIntervalTicks = checkIntervalTicks;
            // The multiplier is clamped into the range 0 to 1, so 1.5 is stored as 1.0 and -0.2 as
            // 0.0.
            this.villagerPOIMultiplier = Math.clamp(villagerPOIMultiplier, 0.0, 1.0);
            this.freezePassiveMobs = freezePassiveMobs;
            this.disableEndermanTeleport = disableEndermanTeleport;
            this.hostileTargetRange = hostileTargetRange;
            this.redstoneDisableAll = redstoneDisableAll;
        }
        
        public int getDisableAIDistance() {
            return disableAIDistance;
        }
        
        public int getCheckIntervalTicks() {
            return checkIntervalTicks;
        }
        
        public double getVillagerPOIMultiplier() {
            return villagerPOIMultiplier;
        }
        
        public boolean isFreezePassiveMobs() {
            return freezePassiveMobs;
        }
        
        public boolean isDisableEndermanTeleport() {
            return disableEndermanTeleport;
        }
        
        public int getHostileTargetRange() {
            return hostileTargetRange;
        }
        
        public boolean isRedstoneDisableAll() {
            return redstoneDisableAll;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            OptimizationSettings that = (OptimizationSettings) o;
            // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike
            // ==, for the one floating-point field.
            return disableAIDistance == that.disableAIDistance &&
                   checkIntervalTicks == that.checkIntervalTicks &&
                   Double.compare(that.villagerPOIMultiplier, villagerPOIMultiplier) == 0 &&
                   freezePassiveMobs == that.freezePassiveMobs &&
                   disableEndermanTeleport == that.disableEndermanTeleport &&
                   hostileTargetRange == that.hostileTargetRange &&
                   redstoneDisableAll == that.redstoneDisableAll;
        }
        
        @Override
        public int hashCode() {
            // Hashes exactly the seven fields that equals compares, so equal settings always give
            // equal hashes.
            return Objects.hash(disableAIDistance, checkIntervalTicks,
                              villagerPOIMultiplier, freezePassiveMobs,
                              disableEndermanTeleport, hostileTargetRange,
                              redstoneDisableAll);
        }
        
        @Override
        public String toString() {
            // %.2f prints the multiplier with two decimals in the default locale, for example 0.25
            // as 0.25 and 1.0 as 1.00.
            return String.format(
                "OptimizationSettings{aiDistance=%d, checkInterval=%d, poiMultiplier=%.2f, " +
                "freezePassive=%s, disableEndermanTP=%s, hostileRange=%d, redstoneDisable=%s}",
                disableAIDistance, checkIntervalTicks, villagerPOIMultiplier,
                freezePassiveMobs, disableEndermanTeleport, hostileTargetRange, redstoneDisableAll
            );
        }
    }
    /**
     * Callback for level changes; getHandlerName is used here only in log messages.
     */
    public interface Handler {
        
        /**
         * Called while the changing thread still holds the engine's write lock, so the handler may
         * call the engine's getters from that thread, while other threads' calls into the locked
         * methods wait until every handler returns. Each handler in one notification receives the
         * same settings copy, and an exception thrown here is logged without stopping the others.
         */
        void onLevelChange(LagLevel oldLevel, LagLevel newLevel, OptimizationSettings newSettings);
        
        String getHandlerName();
    }
    /**
     * Default minimum gap between automatic level changes; the constructor raises any value below
     * 1000 ms to 1000.
     */
    private static final long DEFAULT_HYSTERESIS_MS = 5000;
    /**
     * Lower bounds of each band, checked from the top down in determineLagLevel; anything below
     * TPS_MODERATE_THRESHOLD counts as SEVERE.
     */
    private static final double TPS_NORMAL_THRESHOLD = 19.5;    // >= 19.5 TPS
    private static final double TPS_LIGHT_THRESHOLD = 18.0;     // 18.0 - 19.5 TPS
    private static final double TPS_MODERATE_THRESHOLD = 15.0;  // 15.0 - 18.0 TPS
    /**
     * Settings table per level: from NORMAL to SEVERE the AI distance grows 48, 64, 96, 128, the
     * check interval grows 20, 30, 40, 60 and the POI multiplier falls 1.0, 0.5, 0.25, 0.0.
     */
    private static final int NORMAL_DISABLE_AI_DISTANCE = 48;
    private static final int NORMAL_CHECK_INTERVAL = 20;
    private static final double NORMAL_VILLAGER_POI_MULTIPLIER = 1.0;
    private static final boolean NORMAL_FREEZE_PASSIVE = false;
    private static final boolean NORMAL_DISABLE_ENDERMAN_TP = false;
    private static final int NORMAL_HOSTILE_TARGET_RANGE = -1;
    private static final boolean NORMAL_REDSTONE_DISABLE_ALL = false;
    
    private static final int LIGHT_DISABLE_AI_DISTANCE = 64;
    private static final int LIGHT_CHECK_INTERVAL = 30;
    private static final double LIGHT_VILLAGER_POI_MULTIPLIER = 0.5;
    private static final boolean LIGHT_FREEZE_PASSIVE = false;
    private static final boolean LIGHT_DISABLE_ENDERMAN_TP = false;
    private static final int LIGHT_HOSTILE_TARGET_RANGE = -1;
    private static final boolean LIGHT_REDSTONE_DISABLE_ALL = false;
    
    private static final int MODERATE_DISABLE_AI_DISTANCE = 96;
    private static final int MODERATE_CHECK_INTERVAL = 40;
    private static final double MODERATE_VILLAGER_POI_MULTIPLIER = 0.25;
    /**
     * MODERATE is the first level that freezes passive mobs and disables enderman teleport; SEVERE
     * keeps both on.
     */
    private static final boolean MODERATE_FREEZE_PASSIVE = true;
    private static final boolean MODERATE_DISABLE_ENDERMAN_TP = true;
    private static final int MODERATE_HOSTILE_TARGET_RANGE = -1;
    private static final boolean MODERATE_REDSTONE_DISABLE_ALL = false;
    
    private static final int SEVERE_DISABLE_AI_DISTANCE = 128;
    private static final int SEVERE_CHECK_INTERVAL = 60;
    private static final double SEVERE_VILLAGER_POI_MULTIPLIER = 0.0;
    private static final boolean SEVERE_FREEZE_PASSIVE = true;
    private static final boolean SEVERE_DISABLE_ENDERMAN_TP = true;
    /**
     * SEVERE is the only level whose hostile target range differs from -1, and the only one that
     * sets redstoneDisableAll.
     */
    private static final int SEVERE_HOSTILE_TARGET_RANGE = 16;
    private static final boolean SEVERE_REDSTONE_DISABLE_ALL = true;
    /**
     * One reentrant lock guards handlers, currentLevel and currentSettings. Because the write lock
     * is reentrant, onLagLevelChange can call the apply methods and notifyHandlers, which lock
     * again, without deadlocking, and a write-lock holder may also take the read lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    
    private final List<Handler> handlers;
    private final long hysteresisCooldownMs;
    
    /**
     * Volatile so the getters that skip the lock, getLastTpsReading and getTimeSinceLastChange,
     * still see the latest written values; lastTpsReading is even written outside the lock.
     */
    private volatile LagLevel currentLevel;
    private volatile OptimizationSettings currentSettings;
    /**
     * Wall-clock time of the last level change in ms; set to now at construction, so the first
     * automatic change can come only after one full cooldown.
     */
    private volatile long lastLevelChangeTime;
    private volatile double lastTpsReading;
    public AdaptiveEngine() {
        this(DEFAULT_HYSTERESIS_MS);
    }
    public AdaptiveEngine(long hysteresisCooldownMs) {
        // Enforces a one-second floor: new AdaptiveEngine(200) gets a 1000 ms cooldown, while 7000
        // stays 7000.
        this.hysteresisCooldownMs = Math.max(1000, hysteresisCooldownMs);
        this.handlers = new ArrayList<>();
        this.currentLevel = LagLevel.NORMAL;
        // Starts at NORMAL with its matching settings and a reading of 20.0, so the getters return
        // consistent values before any TPS reading arrives.
        this.currentSettings = createNormalSettings();
        this.lastLevelChangeTime = System.currentTimeMillis();
        this.lastTpsReading = 20.0;
    }

    public void registerHandler(Handler handler) {
        Objects.requireNonNull(handler, "Handler cannot be null");
        
        writeLock.lock();
        try {
            // contains uses equals, so registering the same handler twice keeps a single entry,
            // and it is notified once per change.
            if (!handlers.contains(handler)) {
                handlers.add(handler);
                LOGGER.debug("Registered handler: {}", handler.getHandlerName());
            }
        } finally {
            writeLock.unlock();
        }
    }
    
    public void unregisterHandler(Handler handler) {
        Objects.requireNonNull(handler, "Handler cannot be null");
        
        writeLock.lock();
        try {
            // Removes the first equal entry if there is one; the debug line is logged even when
            // the handler was never registered.
            handlers.remove(handler);
            LOGGER.debug("Unregistered handler: {}", handler.getHandlerName());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Meant to be called once per sample. Readings that arrive during the cooldown are dropped
     * rather than queued, so the level is reconsidered only on the next reading. Example with the
     * default 5000 ms: after a change at t=0, a 14.0 reading at t=3000 is ignored, and another
     * 14.0 reading at t=5200 moves the engine to SEVERE.
     */
    public void processTpsReading(double currentTps) {
        // Stored before locking, so the log line in onLagLevelChange reports the reading that
        // caused the change.
        lastTpsReading = currentTps;
        
        // Classification depends only on the argument, so it runs outside the lock; only the
        // compare-and-change below needs the write lock.
        LagLevel detectedLevel = determineLagLevel(currentTps);
        
        writeLock.lock();
        try {
            // Checking currentLevel and the cooldown under the write lock keeps two concurrent
            // readings from both seeing the old level and each triggering a change.
            if (detectedLevel != currentLevel && canChangeLevel()) {
                LagLevel oldLevel = currentLevel;
                onLagLevelChange(oldLevel, detectedLevel);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Public and without a cooldown check, so any caller can switch levels directly. oldLevel is
     * taken as given and is logged and passed to handlers without being compared to currentLevel.
     */
    public void onLagLevelChange(LagLevel oldLevel, LagLevel newLevel) {
        Objects.requireNonNull(oldLevel, "Old level cannot be null");
        Objects.requireNonNull(newLevel, "New level cannot be null");
        
        // A call with the same old and new level returns before locking, so it neither logs,
        // stamps the time nor notifies handlers.
        if (oldLevel == newLevel) {
            return;
        }
        
        writeLock.lock();
        try {
            LOGGER.info("Optimization level changing from {} to {} (TPS: {})",
                       oldLevel, newLevel, String.format("%.2f", lastTpsReading));
            
            currentLevel = newLevel;
            // Stamping the time here restarts the cooldown that canChangeLevel checks before the
            // next automatic change.
            lastLevelChangeTime = System.currentTimeMillis();
            
            // The arrow switch is a statement, so a level with no case keeps the previous
            // settings; each branch takes the write lock again, which the reentrant lock allows.
            switch (newLevel) {
                case NORMAL -> applyNormalSettings();
                case LIGHT -> applyLightSettings();
                case MODERATE -> applyModerateSettings();
                case SEVERE -> applySevereSettings();
            }
            
            // Runs after the new settings are stored, so handlers receive the settings for
            // newLevel; the write lock stays held for the whole notification.
            notifyHandlers(oldLevel, newLevel);
            
            LOGGER.info("Applied settings for {} level: {}", newLevel, currentSettings);
        } finally {
            writeLock.unlock();
        }
    }
    
    /**
     * Replaces only the settings. Called directly, outside onLagLevelChange, it leaves
     * currentLevel and the timestamp unchanged and notifies no handler; the same holds for the
     * three methods below.
     */
    public void applyNormalSettings() {
        writeLock.lock();
        try {
            currentSettings = createNormalSettings();
            LOGGER.debug("Applied NORMAL settings");
        } finally {
            writeLock.unlock();
        }
    }
    
    public void applyLightSettings() {
        writeLock.lock();
        try {
            currentSettings = createLightSettings();
            LOGGER.debug("Applied LIGHT settings");
        } finally {
            writeLock.unlock();
        }
    }
    
    public void applyModerateSettings() {
        writeLock.lock();
        try {
            currentSettings = createModerateSettings();
            LOGGER.debug("Applied MODERATE settings");
        } finally {
            writeLock.unlock();
        }
    }
    
    public void applySevereSettings() {
        writeLock.lock();
        try {
            currentSettings = createSevereSettings();
            LOGGER.debug("Applied SEVERE settings");
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Builds a new instance with the same field values under the read lock; since the type is
     * immutable and the values are already clamped, the copy equals the stored settings.
     */
    public OptimizationSettings getCurrentSettings() {
        readLock.lock();
        try {
            return new OptimizationSettings(
                currentSettings.disableAIDistance,
                currentSettings.checkIntervalTicks,
                currentSettings.villagerPOIMultiplier,
                currentSettings.freezePassiveMobs,
                currentSettings.disableEndermanTeleport,
                currentSettings.hostileTargetRange,
                currentSettings.redstoneDisableAll
            );
        } finally {
            readLock.unlock();
        }
    }
    
    public LagLevel getCurrentLevel() {
        readLock.lock();
        try {
            return currentLevel;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Read without the lock, so it can reflect a reading newer than the one that set the current
     * level.
     */
    public double getLastTpsReading() {
        return lastTpsReading;
    }

    /**
     * Example: a change at 10,000 ms and a call at 13,500 ms give 3,500, which is still below the
     * default 5,000 ms cooldown.
     */
    public long getTimeSinceLastChange() {
        return System.currentTimeMillis() - lastLevelChangeTime;
    }

    public long getHysteresisCooldownMs() {
        return hysteresisCooldownMs;
    }
    
    /**
     * Skips the cooldown, because onLagLevelChange never consults canChangeLevel. If the level
     * really changes, onLagLevelChange overwrites the timestamp with the current time. If newLevel
     * equals the current level, the saved timestamp is put back, so a forced call that changes
     * nothing leaves the cooldown where it was.
     */
    public void forceLevelChange(LagLevel newLevel) {
        Objects.requireNonNull(newLevel, "New level cannot be null");
        
        writeLock.lock();
        try {
            LagLevel oldLevel = currentLevel;
            long savedTime = lastLevelChangeTime;
            lastLevelChangeTime = 0;
            
            onLagLevelChange(oldLevel, newLevel);
            
            if (currentLevel == oldLevel) {
                lastLevelChangeTime = savedTime;
            }
        } finally {
            writeLock.unlock();
        }
    }
    /**
     * Bands are checked from the top down, so 19.5 is NORMAL, 18.7 is LIGHT, 15.0 is MODERATE and
     * 14.9 is SEVERE; NaN fails every comparison and lands in SEVERE.
     */
    private LagLevel determineLagLevel(double tps) {
        if (tps >= TPS_NORMAL_THRESHOLD) {
            return LagLevel.NORMAL;
        } else if (tps >= TPS_LIGHT_THRESHOLD) {
            return LagLevel.LIGHT;
        } else if (tps >= TPS_MODERATE_THRESHOLD) {
            return LagLevel.MODERATE;
        } else {
            return LagLevel.SEVERE;
        }
    }
    
    /**
     * True once at least hysteresisCooldownMs has passed since the last stamp; with the default, a
     * change 4,999 ms later is refused and one 5,000 ms later is allowed.
     */
    private boolean canChangeLevel() {
        return getTimeSinceLastChange() >= hysteresisCooldownMs;
    }
    
    /**
     * Snapshots the handler list and settings under the read lock, which is allowed while this
     * thread holds the write lock, then calls handlers from the snapshot. A handler that registers
     * or unregisters handlers therefore changes the live list without disturbing the loop in
     * progress.
     */
    private void notifyHandlers(LagLevel oldLevel, LagLevel newLevel) {
        readLock.lock();
        List<Handler> handlersCopy;
        OptimizationSettings settingsCopy;
        try {
            handlersCopy = new ArrayList<>(handlers);
            // One settings copy is shared by every handler in this notification.
            settingsCopy = getCurrentSettings();
        } finally {
            readLock.unlock();
        }
        
        for (Handler handler : handlersCopy) {
            try {
                handler.onLevelChange(oldLevel, newLevel, settingsCopy);
                LOGGER.debug("Notified handler {} of level change", handler.getHandlerName());
            } catch (Exception e) {
                // A failing handler is logged with its stack trace, and the loop goes on to notify
                // the remaining handlers.
                LOGGER.error("Handler {} threw exception during level change notification",
                            handler.getHandlerName(), e);
            }
        }
    }
    /**
     * Each call builds a fresh instance from the constants of one level.
     */
    private OptimizationSettings createNormalSettings() {
        return new OptimizationSettings(
            NORMAL_DISABLE_AI_DISTANCE,
            NORMAL_CHECK_INTERVAL,
            NORMAL_VILLAGER_POI_MULTIPLIER,
            NORMAL_FREEZE_PASSIVE,
            NORMAL_DISABLE_ENDERMAN_TP,
            NORMAL_HOSTILE_TARGET_RANGE,
            NORMAL_REDSTONE_DISABLE_ALL
        );
    }
    
    private OptimizationSettings createLightSettings() {
        return new OptimizationSettings(
            LIGHT_DISABLE_AI_DISTANCE,
            LIGHT_CHECK_INTERVAL,
            LIGHT_VILLAGER_POI_MULTIPLIER,
            LIGHT_FREEZE_PASSIVE,
            LIGHT_DISABLE_ENDERMAN_TP,
            LIGHT_HOSTILE_TARGET_RANGE,
            LIGHT_REDSTONE_DISABLE_ALL
        );
    }
    
    private OptimizationSettings createModerateSettings() {
        return new OptimizationSettings(
            MODERATE_DISABLE_AI_DISTANCE,
            MODERATE_CHECK_INTERVAL,
            MODERATE_VILLAGER_POI_MULTIPLIER,
            MODERATE_FREEZE_PASSIVE,
            MODERATE_DISABLE_ENDERMAN_TP,
            MODERATE_HOSTILE_TARGET_RANGE,
            MODERATE_REDSTONE_DISABLE_ALL
        );
    }
    
    private OptimizationSettings createSevereSettings() {
        return new OptimizationSettings(
            SEVERE_DISABLE_AI_DISTANCE,
            SEVERE_CHECK_INTERVAL,
            SEVERE_VILLAGER_POI_MULTIPLIER,
            SEVERE_FREEZE_PASSIVE,
            SEVERE_DISABLE_ENDERMAN_TP,
            SEVERE_HOSTILE_TARGET_RANGE,
            SEVERE_REDSTONE_DISABLE_ALL
        );
    }
    
    /**
     * Clears only the handlers: the engine keeps classifying readings and changing levels
     * afterwards, with nobody notified.
     */
    public void shutdown() {
        writeLock.lock();
        try {
            handlers.clear();
            LOGGER.info("AdaptiveEngine shut down");
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Counts distinct handlers, since registerHandler skips any handler already in the list.
     */
    public int getHandlerCount() {
        readLock.lock();
        try {
            return handlers.size();
        } finally {
            readLock.unlock();
        }
    }
}
