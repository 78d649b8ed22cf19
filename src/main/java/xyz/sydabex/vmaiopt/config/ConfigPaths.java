/*
 * Holds the configuration keys the plugin reads, as fixed strings with one constant per setting,
 * grouped by top-level section. Each value is a Bukkit path in which a dot steps into a nested
 * section, so "platform.force-platform" names the force-platform key inside the platform section.
 * Every field is a static final String set from a literal, so the compiler copies the text into
 * each class that uses it, and editing a value takes effect there only after those classes are
 * recompiled. Renaming a value also moves the key away from what existing config files contain,
 * and Bukkit getters then return their fallback defaults.
 */
package xyz.sydabex.vmaiopt.config;

// Centralized configuration path constants
public final class ConfigPaths {
    /**
     * The private constructor blocks instantiation from outside. The class holds only static
     * constants, so it has no instance state to share.
     */
    private ConfigPaths() {
        // Throwing here also stops creation through reflection that bypasses the private modifier.
        // AssertionError is unchecked, so no caller has to declare it.
        throw new AssertionError("Utility class");
    }
    
    // Platform settings
    public static final String PLATFORM_FORCE = "platform.force-platform";
    public static final String PLATFORM_USE_NATIVE_PAPER = "platform.use-native-paper-features";
    public static final String PLATFORM_USE_NATIVE_SPIGOT = "platform.use-native-spigot-features";
    
    // Settings
    public static final String SETTINGS_DEBUG_MODE = "settings.debug-mode";
    public static final String SETTINGS_METRICS_ENABLED = "settings.metrics-enabled";
    public static final String SETTINGS_CHECK_UPDATE = "settings.check-update";
    public static final String SETTINGS_LOG_OPTIMIZATIONS = "settings.log-optimizations";
    /**
     * Unlike the -ticks and -seconds keys elsewhere, log-interval names no unit, so its unit is
     * fixed only by the code that reads it.
     */
    public static final String SETTINGS_LOG_INTERVAL = "settings.log-interval";
    
    // Adaptive Optimization
    public static final String ADAPTIVE_ENABLED = "adaptive-optimization.enabled";
    /**
     * This key states its unit in ticks. At Minecraft's usual 20 ticks per second, a value of 100
     * means one check every 5 seconds.
     */
    public static final String ADAPTIVE_MONITOR_INTERVAL = "adaptive-optimization.monitoring-interval-ticks";
    
    /**
     * These four paths point at sections, not single values. They share the prefix
     * adaptive-optimization.levels, so the level name is the last path segment.
     */
    public static final String ADAPTIVE_LEVEL_NORMAL = "adaptive-optimization.levels.normal";
    public static final String ADAPTIVE_LEVEL_LIGHT = "adaptive-optimization.levels.light";
    public static final String ADAPTIVE_LEVEL_MODERATE = "adaptive-optimization.levels.moderate";
    public static final String ADAPTIVE_LEVEL_SEVERE = "adaptive-optimization.levels.severe";
    
    /**
     * The keys from here to redstone-disable-all have no section prefix, so they reach a level's
     * settings only when joined to one of the level paths above. For example,
     * ADAPTIVE_LEVEL_SEVERE + "." + ADAPTIVE_MIN_TPS gives
     * adaptive-optimization.levels.severe.min-tps. Looked up on the root configuration, they would
     * name top-level keys instead.
     */
    public static final String ADAPTIVE_MIN_TPS = "min-tps";
    /**
     * This has the same leaf name as optimization.disable-ai-distance below, so only the prefix it
     * is joined to tells the two apart.
     */
    public static final String ADAPTIVE_DISABLE_AI_DISTANCE = "disable-ai-distance";
    /**
     * It also shares its leaf name with optimization.check-interval-ticks, for the same reason.
     */
    public static final String ADAPTIVE_CHECK_INTERVAL = "check-interval-ticks";
    public static final String ADAPTIVE_VILLAGER_POI_MULT = "villager-poi-multiplier";
    public static final String ADAPTIVE_DISABLE_TRADING = "disable-villager-trading";
    public static final String ADAPTIVE_FREEZE_PASSIVE = "freeze-passive-mobs";
    public static final String ADAPTIVE_ENDERMAN_TELEPORT = "enderman-teleport";
    public static final String ADAPTIVE_HOSTILE_TARGET_RANGE = "hostile-target-range";
    public static final String ADAPTIVE_REDSTONE_DISABLE_ALL = "redstone-disable-all";
    
    // Optimization
    public static final String OPTIMIZATION_DISABLE_AI_DISTANCE = "optimization.disable-ai-distance";
    public static final String OPTIMIZATION_CHECK_INTERVAL = "optimization.check-interval-ticks";
    public static final String OPTIMIZATION_MAX_ENTITIES = "optimization.max-entities-per-tick";
    /**
     * Unlike the neighbouring tick-based key, max-time-per-tick names no time unit, so its reader
     * alone decides what a number such as 5 means.
     */
    public static final String OPTIMIZATION_MAX_TIME = "optimization.max-time-per-tick";
    
    /**
     * range-modifier is a top-level section, not a child of optimization, even though it sits in
     * this group. The full path is range-modifier.enabled.
     */
    public static final String RANGE_MODIFIER_ENABLED = "range-modifier.enabled";
    public static final String RANGE_MODIFIER_MULTIPLIER = "range-modifier.multiplier";
    public static final String RANGE_MODIFIER_MIN_RANGE = "range-modifier.minimum-range";
    
    // Pathfinding
    public static final String PATHFINDING_PASSIVE_ENABLED = "pathfinding.passive.enabled";
    /**
     * The passive movement keys put their units, seconds and blocks, into the key name. Most other
     * groups measure intervals in ticks instead.
     */
    public static final String PATHFINDING_PASSIVE_MOVE_INTERVAL = "pathfinding.passive.move-interval-seconds";
    public static final String PATHFINDING_PASSIVE_MOVE_DISTANCE = "pathfinding.passive.move-distance-blocks";
    public static final String PATHFINDING_PASSIVE_FREEZE_BEYOND = "pathfinding.passive.freeze-beyond";
    
    public static final String PATHFINDING_HOSTILE_CUSTOM = "pathfinding.hostile.custom-pathfinder";
    /**
     * recalc-interval states no unit, unlike the passive move interval above, which is in seconds.
     */
    public static final String PATHFINDING_HOSTILE_RECALC_INTERVAL = "pathfinding.hostile.recalc-interval";
    public static final String PATHFINDING_HOSTILE_SPEED_MULT = "pathfinding.hostile.speed-multiplier";
    public static final String PATHFINDING_HOSTILE_MAX_ITERATIONS = "pathfinding.hostile.max-iterations";
    
    // Targeting
    public static final String TARGETING_PLAYER_ONLY = "targeting.player-only";
    public static final String TARGETING_PREFER_LOW_ARMOR = "targeting.prefer-low-armor";
    public static final String TARGETING_SCAN_INTERVAL = "targeting.scan-interval";
    public static final String TARGETING_MAX_TARGETS = "targeting.max-targets-per-scan";
    
    // Mob Farming
    public static final String MOBFARM_ENABLED = "mobfarm.enabled";
    public static final String MOBFARM_HP_THRESHOLD = "mobfarm.hp-threshold";
    public static final String MOBFARM_ENTITY_THRESHOLD = "mobfarm.entity-threshold";
    public static final String MOBFARM_DAMAGE_THRESHOLD = "mobfarm.damage-threshold";
    public static final String MOBFARM_COOLDOWN_MULT = "mobfarm.cooldown-multiplier";
    
    // Confinement Detection
    public static final String CONFINEMENT_ENABLED = "confinement-detection.enabled";
    public static final String CONFINEMENT_CHECK_INTERVAL = "confinement-detection.check-interval-ticks";
    /**
     * Each method key sits under confinement-detection.methods. spawner-radius shares that section
     * even though it is not one of the per-method switches.
     */
    public static final String CONFINEMENT_METHOD_VEHICLE = "confinement-detection.methods.vehicle";
    public static final String CONFINEMENT_METHOD_WATER = "confinement-detection.methods.water-stream";
    public static final String CONFINEMENT_METHOD_PISTON = "confinement-detection.methods.piston-chamber";
    public static final String CONFINEMENT_METHOD_ONE_BY_ONE = "confinement-detection.methods.one-by-one-hole";
    public static final String CONFINEMENT_METHOD_SPAWNER = "confinement-detection.methods.spawner-proximity";
    public static final String CONFINEMENT_SPAWNER_RADIUS = "confinement-detection.methods.spawner-radius";
    /**
     * The effects keys live in their own confinement-detection.effects section beside methods, so
     * the two groups can be read as separate sections.
     */
    public static final String CONFINEMENT_EFFECT_DISABLE_AI = "confinement-detection.effects.disable-ai";
    public static final String CONFINEMENT_EFFECT_DISABLE_PATH = "confinement-detection.effects.disable-pathfinding";
    public static final String CONFINEMENT_EFFECT_TARGET_CHECKS = "confinement-detection.effects.target-checks";
    public static final String CONFINEMENT_EFFECT_DISABLE_COLLISIONS = "confinement-detection.effects.disable-collisions";
    
    // Village Optimization
    public static final String VILLAGE_ENABLED = "village-optimization.enabled";
    public static final String VILLAGE_TRADING_DISABLE_DIST = "village-optimization.trading-disable-distance";
    /**
     * The normal and optimized POI search intervals are separate keys, so each can be set on its
     * own.
     */
    public static final String VILLAGE_POI_SEARCH_NORMAL = "village-optimization.poi-search-interval-normal";
    public static final String VILLAGE_POI_SEARCH_OPTIMIZED = "village-optimization.poi-search-interval-optimized";
    public static final String VILLAGE_GOLEM_SPAWN_INTERVAL = "village-optimization.golem-spawn-interval";
    public static final String VILLAGE_GOSSIP_SAMPLE_RATE = "village-optimization.gossip-sample-rate";
    public static final String VILLAGE_DISABLE_GOSSIP_LARGE = "village-optimization.disable-gossip-in-large-villages";
    public static final String VILLAGE_LOOK_AT_PLAYER_DIST = "village-optimization.look-at-player-distance";
    public static final String VILLAGE_UPDATE_INTERVAL = "village-optimization.update-interval";
    
    // Enderman Optimization
    public static final String ENDERMAN_ENABLED = "endermen-optimization.enabled";
    public static final String ENDERMAN_END_ONLY = "endermen-optimization.end-only";
    public static final String ENDERMAN_POP_THRESHOLD = "endermen-optimization.population-threshold";
    public static final String ENDERMAN_DISABLE_AI_PERCENT = "endermen-optimization.disable-ai-percentage";
    /**
     * The teleport-throttle and stare-detection keys sit one level deeper, inside subsections of
     * endermen-optimization.
     */
    public static final String ENDERMAN_TP_NON_TARGETED = "endermen-optimization.teleport-throttle.non-targeted";
    public static final String ENDERMAN_TP_TARGETED = "endermen-optimization.teleport-throttle.targeted";
    public static final String ENDERMAN_TP_NO_PLAYER_RANGE = "endermen-optimization.teleport-throttle.no-player-range";
    public static final String ENDERMAN_STARE_MAX_RANGE = "endermen-optimization.stare-detection.max-range";
    public static final String ENDERMAN_STARE_VECTOR_CHECK = "endermen-optimization.stare-detection.vector-check-first";
    public static final String ENDERMAN_STARE_ANGLE_THRESHOLD = "endermen-optimization.stare-detection.angle-threshold";
    /**
     * end-specific-range sits directly under endermen-optimization, beside end-only, not inside
     * either subsection.
     */
    public static final String ENDERMAN_END_RANGE = "endermen-optimization.end-specific-range";
    public static final String ENDERMAN_DISABLE_WATER_AVOID = "endermen-optimization.disable-water-avoidance";
    public static final String ENDERMAN_CLEANUP_INTERVAL = "endermen-optimization.cleanup-interval";
    
    // Entity Filters
    public static final String EXCLUDED_WORLDS = "excluded-worlds";
    public static final String EXCLUDED_MOBS = "excluded-mobs";
    public static final String EXCLUDE_NAMED_MOBS = "exclude-named-mobs";
    public static final String EXCLUDE_TAMED_MOBS = "exclude-tamed-mobs";
    public static final String EXCLUDE_LEASHED_MOBS = "exclude-leashed-mobs";
    
    // Async Scanning
    public static final String ASYNC_ENABLED = "async-scanning.enabled";
    /**
     * Thread count and the virtual-thread switch are independent keys. Nothing in these paths ties
     * one to the other.
     */
    public static final String ASYNC_THREAD_COUNT = "async-scanning.thread-count";
    public static final String ASYNC_USE_VIRTUAL = "async-scanning.use-virtual-threads";
    public static final String ASYNC_BATCH_SIZE = "async-scanning.batch-size";
    public static final String ASYNC_MAX_BATCH_TIME = "async-scanning.max-batch-time";
    public static final String ASYNC_CACHE_DURATION = "async-scanning.cache-duration";
    
    // Entity Settings
    public static final String ENTITY_PASSIVE_OPTIMIZE = "entity-settings.passive.optimize";
    public static final String ENTITY_PASSIVE_FREEZE_ALONE = "entity-settings.passive.freeze-when-alone";
    public static final String ENTITY_PASSIVE_FREEZE_DIST = "entity-settings.passive.freeze-distance";
    
    public static final String ENTITY_HOSTILE_OPTIMIZE = "entity-settings.hostile.optimize";
    public static final String ENTITY_HOSTILE_REDUCE_TARGET = "entity-settings.hostile.reduce-target-range";
    public static final String ENTITY_HOSTILE_CUSTOM_PATH = "entity-settings.hostile.custom-pathfinding";
    
    public static final String ENTITY_VILLAGER_OPTIMIZE = "entity-settings.villager.optimize";
    public static final String ENTITY_VILLAGER_MAX_PER_VILLAGE = "entity-settings.villager.max-per-village";
    public static final String ENTITY_VILLAGER_BRAIN_TICK_REDUCTION = "entity-settings.villager.brain-tick-reduction";
    
    public static final String ENTITY_ENDERMAN_OPTIMIZE = "entity-settings.enderman.optimize";
    public static final String ENTITY_ENDERMAN_DISABLE_TP_IDLE = "entity-settings.enderman.disable-teleport-when-idle";
    
    public static final String ENTITY_FLYING_OPTIMIZE = "entity-settings.flying.optimize";
    public static final String ENTITY_FLYING_CHECK_INTERVAL = "entity-settings.flying.reduced-check-interval";
    
    /**
     * The water category is spelled water-mob with a hyphen, while its constants say WATER.
     */
    public static final String ENTITY_WATER_OPTIMIZE = "entity-settings.water-mob.optimize";
    public static final String ENTITY_WATER_CHECK_INTERVAL = "entity-settings.water-mob.reduced-check-interval";
    
    // Performance
    public static final String PERF_MAX_CACHE_MEMORY = "performance.max-cache-memory-mb";
    public static final String PERF_CLEANUP_INTERVAL = "performance.cleanup-interval";
    public static final String PERF_MAX_TRACKED = "performance.max-tracked-entities";
    public static final String PERF_SKIP_INACTIVE_CHUNKS = "performance.skip-inactive-chunks";
    /**
     * chunk-inactivity-threshold names no unit, so its scale is set by whatever reads it.
     */
    public static final String PERF_CHUNK_INACTIVITY_THRESHOLD = "performance.chunk-inactivity-threshold";
    
    // Monitoring
    public static final String MONITOR_PROFILING = "monitoring.enable-profiling";
    public static final String MONITOR_PROFILING_INTERVAL = "monitoring.profiling-interval";
    public static final String MONITOR_TPS_ALERT = "monitoring.tps-alert-threshold";
    public static final String MONITOR_ALERT_COOLDOWN = "monitoring.alert-cooldown";
    public static final String MONITOR_TRACK_STATS = "monitoring.track-statistics";
    public static final String MONITOR_SAVE_STATS = "monitoring.save-statistics";
    /**
     * The statistics file path is read from monitoring.statistics-file, a separate key from the
     * save-statistics switch above.
     */
    public static final String MONITOR_STATS_FILE = "monitoring.statistics-file";
}
