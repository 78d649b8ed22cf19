package xyz.sydabex.vmaiopt.config;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Centralized configuration manager using Singleton pattern.
 * Provides type-safe access to all configuration values with caching
 * to avoid repeated config file reads.
 *
 * <p>Thread-safe for all read operations after initialization.
 */
public final class Settings {

    /**
     * The field is volatile so the double-checked locking in getInstance never hands out a
     * reference to a partly constructed Settings.
     */
    private static volatile Settings instance;
    private static final Object INSTANCE_LOCK = new Object();

    /**
     * This lock guards the threshold map and the confinement sets, which are changed in place
     * during a load. Scalar fields are volatile and read without it.
     */
    private final ReadWriteLock configLock = new ReentrantReadWriteLock();

    private volatile JavaPlugin plugin;
    private volatile File configFile;

    // Platform Settings
    private volatile Platform platform = Platform.AUTO;

    // Debug Settings
    private volatile boolean debugMode = false;
    private volatile boolean metricsEnabled = true;
    private volatile boolean updateCheckingEnabled = true;
    private volatile long debugLogIntervalTicks = 1200L;

    // Adaptive Optimization Settings
    private volatile boolean adaptiveOptimizationEnabled = true;
    private final Map<OptimizationLevel, Double> tpsThresholds = new EnumMap<>(OptimizationLevel.class);

    // Standard Optimization Settings
    private volatile boolean disableAiDistanceEnabled = true;
    private volatile int checkIntervalTicks = 20;
    private volatile int disableAiDistance = 32;

    // Range Modifiers
    private volatile double trackingRangeMultiplier = 1.0;
    private volatile double activationRangeMultiplier = 1.0;
    private volatile double despawnDistanceMultiplier = 1.0;

    // Pathfinding Settings
    private volatile int passiveMoveInterval = 4;
    private volatile int hostileRecalcInterval = 2;
    private volatile boolean limitPathfindingIterations = true;
    private volatile int maxPathfindingIterations = 500;

    // Targeting Settings
    private volatile boolean playerOnlyTargeting = false;
    private volatile int targetScanInterval = 10;
    private volatile int maxTargetsPerScan = 3;

    // Mob Farm Detection
    private volatile boolean mobFarmDetectionEnabled = true;
    private volatile double mobFarmHpThreshold = 20.0;
    private volatile int mobFarmEntityThreshold = 50;
    private volatile int mobFarmCheckInterval = 100;

    // Confinement Detection
    private volatile boolean confinementDetectionEnabled = true;
    /**
     * This set is changed in place by loadConfinementSettings, so all access goes through
     * configLock and callers receive copies.
     */
    private final Set<ConfinementMethod> enabledConfinementMethods = new HashSet<>();
    private final Set<ConfinementEffect> confinementEffects = new HashSet<>();
    private volatile int confinementCheckRadius = 5;
    private volatile int confinementMinDuration = 600;

    // Village Optimization
    private volatile boolean villageOptimizationEnabled = true;
    private volatile double villagerTradingDistance = 16.0;
    private volatile int poiUpdateInterval = 20;
    private volatile int gossipTickInterval = 20;
    private volatile boolean limitGossipPropagation = true;
    private volatile int maxGossipRecipients = 5;

    // Enderman Optimization
    private volatile boolean endermanOptimizationEnabled = true;
    private volatile int endermanPopulationThreshold = 10;
    private volatile int teleportThrottleTicks = 5;
    private volatile boolean reduceEndermanStareAggro = false;

    // Exclusion Settings
    private volatile Set<String> excludedWorlds = Set.of();
    private volatile Set<String> excludedMobs = Set.of();

    /**
     * These defaults match the fallbacks used by the loaders, so values read before the first load
     * equal those of an empty configuration. Change both together.
     */
    private Settings() {
        // TPS thresholds for each optimization level
        tpsThresholds.put(OptimizationLevel.OFF, 20.0);
        tpsThresholds.put(OptimizationLevel.LIGHT, 18.0);
        tpsThresholds.put(OptimizationLevel.NORMAL, 15.0);
        tpsThresholds.put(OptimizationLevel.MODERATE, 12.0);
        tpsThresholds.put(OptimizationLevel.SEVERE, 10.0);

        // Default confinement methods
        enabledConfinementMethods.add(ConfinementMethod.BLOCK_CHECK);
        enabledConfinementMethods.add(ConfinementMethod.DENSITY_CHECK);

        // Default confinement effects
        confinementEffects.add(ConfinementEffect.REDUCE_AI);
        confinementEffects.add(ConfinementEffect.REDUCED_TICK);
    }

    /**
     * Gets the singleton instance of Settings.
     *
     * @return the Settings instance
     */
    @NotNull
    public static Settings getInstance() {
        // The volatile field is read once into a local, so the common path costs a single volatile
        // read.
        Settings result = instance;
        if (result == null) {
            synchronized (INSTANCE_LOCK) {
                // This is checked again under the lock because another thread may have created the
                // instance between the first check and taking the lock.
                result = instance;
                if (result == null) {
                    instance = result = new Settings();
                }
            }
        }
        return result;
    }

    /**
     * Initializes the settings manager with the plugin reference.
     * Must be called before reload().
     *
     * @param plugin the plugin instance
     */
    public void initialize(@NotNull JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin cannot be null");
        // This only records the path; nothing is read until reload() runs.
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }

    /**
     * Reloads all settings from the configuration file.
     * Thread-safe operation using write lock.
     */
    public void reload() {
        // This rejects reload() before initialize(), when plugin and configFile are still null.
        if (plugin == null || configFile == null) {
            throw new IllegalStateException("Settings not initialized. Call initialize() first.");
        }

        if (!configFile.exists()) {
            // This copies the bundled config.yml into the data folder so a first run loads the
            // shipped values from disk.
            plugin.saveDefaultConfig();
        }

        // A missing or unparsable file gives an empty configuration, and every loader then falls
        // back to its default.
        FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        loadFromConfig(config);
    }

    /**
     * Loads settings from the provided configuration.
     * Thread-safe operation using write lock.
     *
     * @param config the configuration to load from
     */
    public void loadFromConfig(@NotNull FileConfiguration config) {
        Objects.requireNonNull(config, "Configuration cannot be null");

        // The lock is held across every loader so lock-guarded readers never see the confinement
        // sets cleared but not yet refilled, or the thresholds half updated. Getters of volatile
        // scalar fields skip this lock, so during a load they may combine values from before and
        // after it.
        configLock.writeLock().lock();
        try {
            loadPlatformSettings(config);
            loadDebugSettings(config);
            loadAdaptiveSettings(config);
            loadStandardOptimization(config);
            loadRangeModifiers(config);
            loadPathfindingSettings(config);
            loadTargetingSettings(config);
            loadMobFarmSettings(config);
            loadConfinementSettings(config);
            loadVillageSettings(config);
            loadEndermanSettings(config);
            loadExclusionLists(config);
        } finally {
            configLock.writeLock().unlock();
        }
    }

    private void loadPlatformSettings(@NotNull FileConfiguration config) {
        // The name is matched ignoring case. Any value that is not a Platform constant falls back
        // to AUTO instead of failing the load.
        String platformStr = config.getString("platform.force-platform", "AUTO").toUpperCase();
        try {
            this.platform = Platform.valueOf(platformStr);
        } catch (IllegalArgumentException e) {
            this.platform = Platform.AUTO;
        }
    }

    private void loadDebugSettings(@NotNull FileConfiguration config) {
        this.debugMode = config.getBoolean("debug.enabled", false);
        this.metricsEnabled = config.getBoolean("metrics.enabled", true);
        this.updateCheckingEnabled = config.getBoolean("updates.check-enabled", true);
        this.debugLogIntervalTicks = config.getLong("debug.log-interval-ticks", 1200L);
    }

    private void loadAdaptiveSettings(@NotNull FileConfiguration config) {
        // The OFF threshold is never read from the file. It keeps the constructor value, and
        // getOptimizationLevelForTps does not consult it.
        this.adaptiveOptimizationEnabled = config.getBoolean("adaptive.enabled", true);

        // Load TPS thresholds
        tpsThresholds.put(OptimizationLevel.LIGHT,
                config.getDouble("adaptive.tps-thresholds.light", 18.0));
        tpsThresholds.put(OptimizationLevel.NORMAL,
                config.getDouble("adaptive.tps-thresholds.normal", 15.0));
        tpsThresholds.put(OptimizationLevel.MODERATE,
                config.getDouble("adaptive.tps-thresholds.moderate", 12.0));
        tpsThresholds.put(OptimizationLevel.SEVERE,
                config.getDouble("adaptive.tps-thresholds.severe", 10.0));
    }

    private void loadStandardOptimization(@NotNull FileConfiguration config) {
        this.disableAiDistanceEnabled = config.getBoolean("optimization.disable-ai-distance.enabled", true);
        this.checkIntervalTicks = config.getInt("optimization.check-interval-ticks", 20);
        this.disableAiDistance = config.getInt("optimization.disable-ai-distance.blocks", 32);
    }

    private void loadRangeModifiers(@NotNull FileConfiguration config) {
        this.trackingRangeMultiplier = config.getDouble("optimization.range-modifiers.tracking", 1.0);
        this.activationRangeMultiplier = config.getDouble("optimization.range-modifiers.activation", 1.0);
        this.despawnDistanceMultiplier = config.getDouble("optimization.range-modifiers.despawn", 1.0);
    }

    private void loadPathfindingSettings(@NotNull FileConfiguration config) {
        this.passiveMoveInterval = config.getInt("pathfinding.passive-move-interval", 4);
        this.hostileRecalcInterval = config.getInt("pathfinding.hostile-recalc-interval", 2);
        this.limitPathfindingIterations = config.getBoolean("pathfinding.limit-iterations.enabled", true);
        this.maxPathfindingIterations = config.getInt("pathfinding.limit-iterations.max", 500);
    }

    private void loadTargetingSettings(@NotNull FileConfiguration config) {
        this.playerOnlyTargeting = config.getBoolean("targeting.player-only", false);
        this.targetScanInterval = config.getInt("targeting.scan-interval", 10);
        this.maxTargetsPerScan = config.getInt("targeting.max-targets", 3);
    }

    private void loadMobFarmSettings(@NotNull FileConfiguration config) {
        this.mobFarmDetectionEnabled = config.getBoolean("mob-farm.enabled", true);
        this.mobFarmHpThreshold = config.getDouble("mob-farm.hp-threshold", 20.0);
        this.mobFarmEntityThreshold = config.getInt("mob-farm.entity-threshold", 50);
        this.mobFarmCheckInterval = config.getInt("mob-farm.check-interval", 100);
    }

    private void loadConfinementSettings(@NotNull FileConfiguration config) {
        this.confinementDetectionEnabled = config.getBoolean("confinement.enabled", true);
        this.confinementCheckRadius = config.getInt("confinement.check-radius", 5);
        this.confinementMinDuration = config.getInt("confinement.min-duration", 600);

        // Load confinement methods
        enabledConfinementMethods.clear();
        List<String> methods = config.getStringList("confinement.methods");
        if (methods.isEmpty()) {
            enabledConfinementMethods.add(ConfinementMethod.BLOCK_CHECK);
            enabledConfinementMethods.add(ConfinementMethod.DENSITY_CHECK);
        } else {
            for (String method : methods) {
                try {
                    // Names are upper-cased before lookup, so "block_check" matches BLOCK_CHECK.
                    // Unknown names are dropped without any message.
                    enabledConfinementMethods.add(ConfinementMethod.valueOf(method.toUpperCase()));
                } catch (IllegalArgumentException ignored) {
                    // Invalid method, skip
                }
            }
        }

        // Load confinement effects
        confinementEffects.clear();
        // Effects follow the same rules as the methods above. An empty list restores REDUCE_AI and
        // REDUCED_TICK, unrecognised names are dropped, and an all-invalid list leaves no effects.
        List<String> effects = config.getStringList("confinement.effects");
        if (effects.isEmpty()) {
            confinementEffects.add(ConfinementEffect.REDUCE_AI);
            confinementEffects.add(ConfinementEffect.REDUCED_TICK);
        } else {
            for (String effect : effects) {
                try {
                    confinementEffects.add(ConfinementEffect.valueOf(effect.toUpperCase()));
                } catch (IllegalArgumentException ignored) {
                    // Invalid effect, skip
                }
            }
        }
    }

    private void loadVillageSettings(@NotNull FileConfiguration config) {
        this.villageOptimizationEnabled = config.getBoolean("village.enabled", true);
        this.villagerTradingDistance = config.getDouble("village.trading-distance", 16.0);
        this.poiUpdateInterval = config.getInt("village.poi-update-interval", 20);
        this.gossipTickInterval = config.getInt("village.gossip-interval", 20);
        this.limitGossipPropagation = config.getBoolean("village.limit-gossip", true);
        this.maxGossipRecipients = config.getInt("village.max-gossip-recipients", 5);
    }

    private void loadEndermanSettings(@NotNull FileConfiguration config) {
        this.endermanOptimizationEnabled = config.getBoolean("enderman.enabled", true);
        this.endermanPopulationThreshold = config.getInt("enderman.population-threshold", 10);
        this.teleportThrottleTicks = config.getInt("enderman.teleport-throttle", 5);
        this.reduceEndermanStareAggro = config.getBoolean("enderman.reduce-stare-aggro", false);
    }

    private void loadExclusionLists(@NotNull FileConfiguration config) {
        List<String> worlds = config.getStringList("exclusions.worlds");
        // Each set is built in full and then published by replacing the volatile reference, so
        // readers need no lock and always see a complete, immutable set. Entries keep their
        // original case; isWorldExcluded and isMobExcluded match them ignoring case.
        this.excludedWorlds = worlds.isEmpty() ? Set.of() : Set.copyOf(worlds);

        List<String> mobs = config.getStringList("exclusions.mobs");
        this.excludedMobs = mobs.isEmpty() ? Set.of() : Set.copyOf(mobs);
    }

    // ==================== Getters ====================

    /**
     * Gets the configured platform.
     *
     * @return the platform setting
     */
    @NotNull
    public Platform getPlatform() {
        configLock.readLock().lock();
        try {
            return platform;
        } finally {
            configLock.readLock().unlock();
        }
    }

    /**
     * @return true if debug mode is enabled
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * @return true if metrics are enabled
     */
    public boolean isMetricsEnabled() {
        return metricsEnabled;
    }

    /**
     * @return true if update checking is enabled
     */
    public boolean isUpdateCheckingEnabled() {
        return updateCheckingEnabled;
    }

    /**
     * @return the debug log interval in ticks
     */
    public long getDebugLogIntervalTicks() {
        return debugLogIntervalTicks;
    }

    /**
     * @return true if adaptive optimization is enabled
     */
    public boolean isAdaptiveOptimizationEnabled() {
        return adaptiveOptimizationEnabled;
    }

    /**
     * Gets the TPS threshold for a specific optimization level.
     *
     * @param level the optimization level
     * @return the TPS threshold, or null if not set
     */
    @Nullable
    public Double getTpsThreshold(@NotNull OptimizationLevel level) {
        configLock.readLock().lock();
        try {
            // @Nullable is declared, but this never returns null: the constructor fills all five
            // levels and loading only overwrites them.
            return tpsThresholds.get(level);
        } finally {
            configLock.readLock().unlock();
        }
    }

    /**
     * Gets all TPS thresholds.
     *
     * @return unmodifiable map of TPS thresholds
     */
    @NotNull
    public Map<OptimizationLevel, Double> getAllTpsThresholds() {
        configLock.readLock().lock();
        try {
            // The map is copied under the read lock so the caller holds a snapshot that later
            // reloads cannot change.
            return Collections.unmodifiableMap(new EnumMap<>(tpsThresholds));
        } finally {
            configLock.readLock().unlock();
        }
    }

    /**
     * @return true if AI disabling by distance is enabled
     */
    public boolean isDisableAiDistanceEnabled() {
        return disableAiDistanceEnabled;
    }

    /**
     * @return the check interval in ticks
     */
    public int getCheckIntervalTicks() {
        return checkIntervalTicks;
    }

    /**
     * @return the AI disable distance in blocks
     */
    public int getDisableAiDistance() {
        return disableAiDistance;
    }

    /**
     * @return the tracking range multiplier
     */
    public double getTrackingRangeMultiplier() {
        return trackingRangeMultiplier;
    }

    /**
     * @return the activation range multiplier
     */
    public double getActivationRangeMultiplier() {
        return activationRangeMultiplier;
    }

    /**
     * @return the despawn distance multiplier
     */
    public double getDespawnDistanceMultiplier() {
        return despawnDistanceMultiplier;
    }

    /**
     * @return the passive mob move interval in ticks
     */
    public int getPassiveMoveInterval() {
        return passiveMoveInterval;
    }

    /**
     * @return the hostile mob recalc interval in ticks
     */
    public int getHostileRecalcInterval() {
        return hostileRecalcInterval;
    }

    /**
     * @return true if pathfinding iteration limiting is enabled
     */
    public boolean isLimitPathfindingIterations() {
        return limitPathfindingIterations;
    }

    /**
     * @return the maximum pathfinding iterations
     */
    public int getMaxPathfindingIterations() {
        return maxPathfindingIterations;
    }

    /**
     * @return true if mobs should only target players
     */
    public boolean isPlayerOnlyTargeting() {
        return playerOnlyTargeting;
    }

    /**
     * @return the target scan interval in ticks
     */
    public int getTargetScanInterval() {
        return targetScanInterval;
    }

    /**
     * @return the maximum targets per scan
     */
    public int getMaxTargetsPerScan() {
        return maxTargetsPerScan;
    }

    /**
     * @return true if mob farm detection is enabled
     */
    public boolean isMobFarmDetectionEnabled() {
        return mobFarmDetectionEnabled;
    }

    /**
     * @return the HP threshold for mob farm detection
     */
    public double getMobFarmHpThreshold() {
        return mobFarmHpThreshold;
    }

    /**
     * @return the entity count threshold for mob farm detection
     */
    public int getMobFarmEntityThreshold() {
        return mobFarmEntityThreshold;
    }

    /**
     * @return the mob farm check interval in ticks
     */
    public int getMobFarmCheckInterval() {
        return mobFarmCheckInterval;
    }

    /**
     * @return true if confinement detection is enabled
     */
    public boolean isConfinementDetectionEnabled() {
        return confinementDetectionEnabled;
    }

    /**
     * Gets the enabled confinement detection methods.
     *
     * @return unmodifiable set of confinement methods
     */
    @NotNull
    public Set<ConfinementMethod> getEnabledConfinementMethods() {
        configLock.readLock().lock();
        try {
            // The set is copied under the lock because reload clears and refills the backing set
            // in place.
            return Collections.unmodifiableSet(new HashSet<>(enabledConfinementMethods));
        } finally {
            configLock.readLock().unlock();
        }
    }

    /**
     * Gets the confinement effects to apply.
     *
     * @return unmodifiable set of confinement effects
     */
    @NotNull
    public Set<ConfinementEffect> getConfinementEffects() {
        configLock.readLock().lock();
        try {
            return Collections.unmodifiableSet(new HashSet<>(confinementEffects));
        } finally {
            configLock.readLock().unlock();
        }
    }

    /**
     * @return the confinement scan radius in blocks
     */
    public int getConfinementCheckRadius() {
        return confinementCheckRadius;
    }

    /**
     * @return the minimum confinement duration in ticks
     */
    public int getConfinementMinDuration() {
        return confinementMinDuration;
    }

    /**
     * @return true if village optimization is enabled
     */
    public boolean isVillageOptimizationEnabled() {
        return villageOptimizationEnabled;
    }

    /**
     * @return the villager trading distance in blocks
     */
    public double getVillagerTradingDistance() {
        return villagerTradingDistance;
    }

    /**
     * @return the POI update interval in ticks
     */
    public int getPoiUpdateInterval() {
        return poiUpdateInterval;
    }

    /**
     * @return the gossip tick interval in ticks
     */
    public int getGossipTickInterval() {
        return gossipTickInterval;
    }

    /**
     * @return true if gossip propagation limiting is enabled
     */
    public boolean isLimitGossipPropagation() {
        return limitGossipPropagation;
    }

    /**
     * @return the maximum gossip recipients
     */
    public int getMaxGossipRecipients() {
        return maxGossipRecipients;
    }

    /**
     * @return true if enderman optimization is enabled
     */
    public boolean isEndermanOptimizationEnabled() {
        return endermanOptimizationEnabled;
    }

    /**
     * @return the enderman population threshold for nerfing
     */
    public int getEndermanPopulationThreshold() {
        return endermanPopulationThreshold;
    }

    /**
     * @return the teleport throttle in ticks
     */
    public int getTeleportThrottleTicks() {
        return teleportThrottleTicks;
    }

    /**
     * @return true if enderman stare aggro should be reduced
     */
    public boolean isReduceEndermanStareAggro() {
        return reduceEndermanStareAggro;
    }

    /**
     * @return unmodifiable set of excluded world names
     */
    @NotNull
    public Set<String> getExcludedWorlds() {
        // The set is returned directly because it is immutable and only ever replaced whole.
        return excludedWorlds;
    }

    /**
     * @return unmodifiable set of excluded mob types
     */
    @NotNull
    public Set<String> getExcludedMobs() {
        return excludedMobs;
    }

    /**
     * Calculates the optimization level based on current TPS.
     *
     * @param currentTps the current server TPS
     * @return the appropriate optimization level
     */
    @NotNull
    public OptimizationLevel getOptimizationLevelForTps(double currentTps) {
        // This flag is read outside the lock. With adaptive mode off, the level is fixed at NORMAL
        // whatever the TPS.
        if (!adaptiveOptimizationEnabled) {
            return OptimizationLevel.NORMAL;
        }

        configLock.readLock().lock();
        try {
            // Each branch returns the level one step below the threshold it tests, so TPS at or
            // above the LIGHT value yields OFF. With the defaults, 16.0 TPS fails 18.0, passes
            // 15.0 and yields LIGHT, while 9.5 TPS fails all four and yields SEVERE. The
            // thresholds must descend: if one is set higher than the one before it, the level its
            // branch returns is never produced. NaN fails every comparison and yields SEVERE.
            if (currentTps >= tpsThresholds.getOrDefault(OptimizationLevel.LIGHT, 18.0)) {
                return OptimizationLevel.OFF;
            } else if (currentTps >= tpsThresholds.getOrDefault(OptimizationLevel.NORMAL, 15.0)) {
                return OptimizationLevel.LIGHT;
            } else if (currentTps >= tpsThresholds.getOrDefault(OptimizationLevel.MODERATE, 12.0)) {
                return OptimizationLevel.NORMAL;
            } else if (currentTps >= tpsThresholds.getOrDefault(OptimizationLevel.SEVERE, 10.0)) {
                return OptimizationLevel.MODERATE;
            } else {
                return OptimizationLevel.SEVERE;
            }
        } finally {
            configLock.readLock().unlock();
        }
    }

    /**
     * Checks if a world is excluded from optimization, ignoring case.
     *
     * @param worldName the world name to check
     * @return true if the world is excluded
     */
    public boolean isWorldExcluded(@Nullable String worldName) {
        if (worldName == null) {
            return false;
        }
        // This is a linear scan that ignores case, and a null name is never treated as excluded.
        return excludedWorlds.stream().anyMatch(worldName::equalsIgnoreCase);
    }

    /**
     * Checks if a mob type is excluded from optimization, ignoring case.
     *
     * @param mobType the mob type to check
     * @return true if the mob is excluded
     */
    public boolean isMobExcluded(@Nullable String mobType) {
        if (mobType == null) {
            return false;
        }
        return excludedMobs.stream().anyMatch(mobType::equalsIgnoreCase);
    }

    /**
     * Supported platform types.
     */
    public enum Platform {
        /** Automatically detect the platform */
        AUTO,
        /** Standard Bukkit platform */
        BUKKIT,
        /** Spigot platform */
        SPIGOT,
        /** Paper platform */
        PAPER
    }

    /**
     * Optimization level based on server TPS.
     */
    public enum OptimizationLevel {
        /** No optimization (excellent TPS) */
        OFF,
        /** Light optimization (good TPS) */
        LIGHT,
        /** Normal optimization (acceptable TPS) */
        NORMAL,
        /** Moderate optimization (low TPS) */
        MODERATE,
        /** Severe optimization (critical TPS) */
        SEVERE
    }

    /**
     * Methods for detecting mob confinement.
     */
    public enum ConfinementMethod {
        /** Check surrounding blocks */
        BLOCK_CHECK,
        /** Track movement patterns */
        MOVEMENT_PATTERN,
        /** Check entity density */
        DENSITY_CHECK,
        /** Detect water */
        WATER_DETECTION
    }

    /**
     * Effects to apply when confinement is detected.
     */
    public enum ConfinementEffect {
        /** Reduce AI activity */
        REDUCE_AI,
        /** Disable pathfinding */
        DISABLE_PATHFINDING,
        /** Limit entity collisions */
        LIMIT_COLLISIONS,
        /** Reduce tick rate */
        REDUCED_TICK,
        /** Disable targeting */
        DISABLE_TARGETING
    }
}
