package xyz.sydabex.vmaiopt.handlers;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.utils.EntityKey;
import xyz.sydabex.vmaiopt.utils.MobClassification;

/**
 * Modifies entity follow range attributes for performance optimization on vanilla-compatible servers.
 *
 * Reduces entity tracking/chase range to save CPU in large mob scenarios.
 * Configurable multiplier (default 0.67) with minimum 8-blocks to prevent breaking core behavior.
 *
 * Mob types affected:
 *   - Hostile, neutral and Enderman mobs
 *   - Exclusions: bosses and mobs excluded in the configuration
 *
 * Thread-safe implementation using concurrent collections.
 *
 * @see MobClassification for mob type detection
 * @see Settings for configuration
 */
public final class VanillaRangeModifier {

    /** Minecraft attribute modifier UUID for our changes */
    private static final UUID MODIFIER_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");

    /** Name for attribute modifier (for debugging and identification) */
    private static final String MODIFIER_NAME = "vmaiopt.range_modifier";

    /** Default range multiplier (67% of original range) */
    private static final double DEFAULT_RANGE_MULTIPLIER = 0.67;

    /** Minimum range multiplier to prevent breaking core AI behavior */
    private static final double MIN_RANGE_MULTIPLIER = 0.1;

    /** Maximum range multiplier to prevent excessive range */
    private static final double MAX_RANGE_MULTIPLIER = 2.0;

    /** Minimum follow range in blocks */
    private static final double MINIMUM_FOLLOW_RANGE = 8.0;

    /** Singleton instance */
    private static volatile VanillaRangeModifier instance;

    /** Lock object for double-checked locking singleton pattern */
    private static final Object INSTANCE_LOCK = new Object();

    /** Logger for debugging and error reporting */
    private final Logger logger;

    /** Cache of original range values per entity (for reset operations) */
    private final Map<EntityKey, Double> originalRangeCache;

    /** Read-write lock for cache operations */
    private final ReadWriteLock cacheLock;

    /** Read-write lock for configuration operations */
    private final ReadWriteLock configLock;

    /** Current range multiplier (volatile for thread visibility) */
    private volatile double rangeMultiplier;

    /** Whether range modification is currently enabled */
    private volatile boolean enabled;

    /** Settings instance for configuration */
    private volatile Settings settings;

    /**
     * Private constructor for singleton pattern.
     */
    private VanillaRangeModifier() {
        // Each instance owns its cache and locks. clearInstance drops them together, so a later
        // getInstance starts with an empty cache and the default multiplier of 0.67.
        this.logger = Logger.getLogger(VanillaRangeModifier.class.getName());
        this.originalRangeCache = new ConcurrentHashMap<>();
        this.cacheLock = new ReentrantReadWriteLock();
        this.configLock = new ReentrantReadWriteLock();
        this.rangeMultiplier = DEFAULT_RANGE_MULTIPLIER;
        // A new instance modifies mobs from the start, until setEnabled(false) is called.
        this.enabled = true;
        // Settings is read once here and replaced only by reload(), so a different Settings
        // instance is not seen until reload runs.
        this.settings = Settings.getInstance();
    }

    /**
     * Gets the singleton instance (double-checked locking pattern).
     *
     * @return The singleton instance
     */
    @NotNull
    public static VanillaRangeModifier getInstance() {
        // The volatile field is read once into a local, so the common path costs a single volatile
        // read. The second null check inside the lock stops two threads that both saw null from
        // each creating an instance.
        VanillaRangeModifier result = instance;
        if (result == null) {
            synchronized (INSTANCE_LOCK) {
                result = instance;
                if (result == null) {
                    instance = new VanillaRangeModifier();
                    result = instance;
                }
            }
        }
        return result;
    }

    /**
     * Clears the singleton instance (for testing/reload).
     */
    public static void clearInstance() {
    // The cache is emptied before the instance is dropped. Follow range values already written to
    // entities keep their values. A new instance has no stored originals, so resetRanges on those
    // entities falls back to removing modifiers by name and returns false.
    synchronized (INSTANCE_LOCK) {
        if (instance != null) {
            instance.clearCache();
            instance = null;
        }
    }
}

    /**
     * Modifies the follow range of a specific mob entity.
     *
     * Applies configured multiplier to vanilla FOLLOW_RANGE attribute.
     *
     * @param entity The entity to modify (must be non-null LivingEntity)
     * @return true if modification was applied, false if skipped or failed
     */
    public boolean modifyRanges(@Nullable Entity entity) {
        // Checks run cheapest first, and any rejection returns false without touching the
        // attribute. Exceptions from the attribute work are logged and turned into false, so
        // callers never see them.
        if (!isEnabled()) {
            return false;
        }

        if (entity == null) {
            return false;
        }

        // Must be a living entity with attributes
        if (!(entity instanceof LivingEntity livingEntity)) {
            return false;
        }

        // Skip dead entities
        if (livingEntity.isDead()) {
            return false;
        }

        // Check if this entity should be modified based on type
        if (!shouldModifyEntity(livingEntity)) {
            return false;
        }

        try {
            return applyRangeModifier(livingEntity);
        } catch (Exception e) {
            logger.log(Level.WARNING,
                       "Failed to modify range for entity " + entity.getType() + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Resets the follow range of a specific mob to its original value.
     *
     * Removes the attribute modifier if no original value is cached.
     *
     * @param entity The entity to reset
     * @return true if reset was applied, false if no modification was present or failed
     */
    public boolean resetRanges(@Nullable Entity entity) {
        // Unlike modifyRanges, this ignores the enabled flag, dead entities and mob
        // classification. Ranges can therefore still be restored after modification is disabled.
        if (entity == null) {
            return false;
        }

        if (!(entity instanceof LivingEntity livingEntity)) {
            return false;
        }

        try {
            return removeRangeModifier(livingEntity);
        } catch (Exception e) {
            logger.log(Level.WARNING,
                       "Failed to reset range for entity " + entity.getType() + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Modifies a spawned mob's range based on spawn reason.
     *
     * Handles different spawn reasons (natural, spawner, spawn egg, etc.)
     * with appropriate configurations.
     *
     * @param event The creature spawn event
     * @return true if modification applied, false if skipped or failed
     */
    public boolean modifySpawnedMob(@Nullable CreatureSpawnEvent event) {
        if (event == null) {
            return false;
        }

        if (!isEnabled()) {
            return false;
        }

        LivingEntity entity = event.getEntity();
        // This throws NullPointerException rather than returning false, because it sits outside
        // any try block.
        Objects.requireNonNull(entity, "Spawn event entity cannot be null");

        // Check spawn reason to determine if we should modify
        if (!shouldProcessSpawnReason(event.getSpawnReason())) {
            return false;
        }

        // Spawn reasons are filtered only on this path. Calling modifyRanges directly applies to
        // entities from any spawn reason.
        return modifyRanges(entity);
    }

    /**
     * Gets the modified range for a given original range value.
     *
     * Useful for custom integration and testing.
     *
     * @param original Original follow range value (must be non-negative)
     * @return Modified range value
     * @throws IllegalArgumentException if original is negative or NaN
     */
    public double getModifiedRange(double original) {
        // Validate input
        if (Double.isNaN(original) || original < 0) {
            // NaN and negative inputs are rejected before the enabled check, so they throw even
            // when modification is off.
            throw new IllegalArgumentException("Original range must be a non-negative number: " + original);
        }

        if (!isEnabled()) {
            return original;
        }

        // Example: an original of 16 with multiplier 0.67 gives 10.72. An original of 10 gives
        // 6.7, which the floor raises to 8. Any original below 8 comes back as 8, so the result
        // can be larger than the input.
        double multiplier = getRangeMultiplier();
        double modified = original * multiplier;

        // Enforce minimum range
        return Math.max(MINIMUM_FOLLOW_RANGE, modified);
    }

    /**
     * Sets the range multiplier.
     *
     * Changes take effect immediately for all new modifications.
     * Clamped to range [0.1, 2.0] for safety.
     *
     * @param multiplier The multiplier (0.1 to 2.0)
     * @return The actual multiplier set (after clamping)
     */
    public double setRangeMultiplier(double multiplier) {
        configLock.writeLock().lock();
        try {
            // Clamped to [0.1, 2.0]. For example, 5.0 stores and returns 2.0, and 0.05 stores and
            // returns 0.1.
            this.rangeMultiplier = clampMultiplier(multiplier);
            return this.rangeMultiplier;
        } finally {
            configLock.writeLock().unlock();
        }
    }

    /**
     * Gets the current range multiplier.
     *
     * @return Current multiplier value
     */
    public double getRangeMultiplier() {
        configLock.readLock().lock();
        try {
            // Check for settings-based override
            if (settings != null) {
                // A settings value of exactly 1.0 means no override, and the stored multiplier is
                // returned as is. Any other value is multiplied in and clamped again: 1.5 × 0.67 =
                // 1.005, while 0.1 × 0.67 = 0.067 is raised to 0.1.
                double settingsMultiplier = settings.getTrackingRangeMultiplier();
                if (settingsMultiplier != 1.0) {
                    return clampMultiplier(settingsMultiplier * rangeMultiplier);
                }
            }
            return rangeMultiplier;
        } finally {
            configLock.readLock().unlock();
        }
    }

    /**
     * Enables or disables range modification.
     *
     * When disabled, no new modifications are applied but
     * existing modifications remain active.
     *
     * @param enabled true to enable, false to disable
     */
    public void setEnabled(boolean enabled) {
        configLock.writeLock().lock();
        try {
            // The field is volatile as well. The write lock orders this write against readers
            // holding the read lock.
            this.enabled = enabled;
        } finally {
            configLock.writeLock().unlock();
        }
    }

    /**
     * Checks if range modification is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        configLock.readLock().lock();
        try {
            return enabled;
        } finally {
            configLock.readLock().unlock();
        }
    }

    /**
     * Clears the original range cache.
     *
     * Useful for testing or when resetting all modifications.
     */
    public void clearCache() {
        cacheLock.writeLock().lock();
        try {
            // This only forgets stored originals. Entity attributes keep their current values.
            originalRangeCache.clear();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Cleared original range cache");
            }
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    /**
     * Gets the current size of the original range cache.
     *
     * @return Number of cached original values
     */
    public int getCacheSize() {
        cacheLock.readLock().lock();
        try {
            return originalRangeCache.size();
        } finally {
            cacheLock.readLock().unlock();
        }
    }

    /**
     * Reloads configuration from the Settings instance.
     */
    public void reload() {
        configLock.writeLock().lock();
        try {
            // Only the settings reference is swapped. rangeMultiplier, enabled and the cache keep
            // their values.
            this.settings = Settings.getInstance();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("VanillaRangeModifier configuration reloaded");
            }
        } finally {
            configLock.writeLock().unlock();
        }
    }

    /**
     * Checks if a specific entity should have its range modified.
     *
     * @param entity The entity to check
     * @return true if entity should be modified, false otherwise
     */
    private boolean shouldModifyEntity(@NotNull LivingEntity entity) {
        // Skip bosses
        if (MobClassification.isBoss(entity)) {
            // Bosses are rejected before the exclusion list and classification, so they are never
            // modified even if the list does not name them.
            return false;
        }

        // Check configuration for mob exclusions
        if (settings != null && settings.isMobExcluded(entity.getType().name())) {
            // Exclusions match on the entity type's enum name, e.g. "ZOMBIE". Only HOSTILE,
            // NEUTRAL and ENDERMAN classifications pass below.
            return false;
        }

        // Get mob type from classification
        MobClassification.MobType mobType = MobClassification.classify(entity);

        // Only apply to hostile, neutral, and Enderman mobs
        return mobType == MobClassification.MobType.HOSTILE
            || mobType == MobClassification.MobType.NEUTRAL
            || mobType == MobClassification.MobType.ENDERMAN;
    }

    /**
     * Checks if a spawn reason should trigger range modification.
     *
     * @param reason The spawn reason
     * @return true if this reason should be processed
     */
    private boolean shouldProcessSpawnReason(@NotNull CreatureSpawnEvent.SpawnReason reason) {
        // Any reason not named here falls into default and is skipped.
        return switch (reason) {
            // Natural spawns and spawner spawns - most common
            case NATURAL, SPAWNER, SPAWNER_EGG -> true;
            // Artificial spawns (commands, plugins) - skip
            case CUSTOM, DEFAULT -> false;
            // Spawn reasons that should be processed
            case BUILD_SNOWMAN, BUILD_IRONGOLEM, BUILD_WITHER,
                 VILLAGE_DEFENSE, VILLAGE_INVASION,
                 BREEDING, SLIME_SPLIT, REINFORCEMENTS,
                 NETHER_PORTAL, PATROL -> true;
            // Other spawn reasons - skip
            default -> false;
        };
    }

    /**
     * Applies the range modifier to an entity.
     *
     * @param entity The entity to modify
     * @return true if successful, false otherwise
     */
    private boolean applyRangeModifier(@NotNull LivingEntity entity) {
        // The scaled range is written with setBaseValue, not added as a modifier. Modifiers
        // carrying MODIFIER_NAME are removed first. Example: a base of 32 × 0.67 gives 21.44, and
        // a base of 10 gives the floor of 8.
        AttributeInstance attribute = entity.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);

        // Entities without a follow range attribute are skipped, and nothing is cached for them.
        if (attribute == null) {
            return false;
        }

        // Get original base value
        double originalBase = attribute.getBaseValue();

        // Cache original value for reset operations (using EntityKey for stability)
        EntityKey key = EntityKey.of(entity);
        // putIfAbsent keeps the base value from the first call for this key. Later calls do not
        // replace the value that resetRanges restores, and scale that value, not the reduced base.
        cacheLock.writeLock().lock();
        try {
            Double cachedBase = originalRangeCache.putIfAbsent(key, originalBase);
            if (cachedBase != null) {
                originalBase = cachedBase;
            }
        } finally {
            cacheLock.writeLock().unlock();
        }

        // Remove existing modifiers with the same name
        attribute.getModifiers().stream()
            .filter(mod -> mod.getName().equals(MODIFIER_NAME))
            .forEach(attribute::removeModifier);

        // Get current multiplier
        double multiplier = getRangeMultiplier();

        // Calculate new base value
        double newBaseValue = originalBase * multiplier;

        // Enforce minimum range
        newBaseValue = Math.max(MINIMUM_FOLLOW_RANGE, newBaseValue);

        // Set the new base value directly
        attribute.setBaseValue(newBaseValue);

        // Log modification
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("Modified range for %s (%s): %.2f -> %.2f (%.2fx)",
                entity.getType(), entity.getUniqueId(),
                originalBase, newBaseValue, multiplier));
        }

        return true;
    }

    /**
     * Removes the range modifier from an entity.
     *
     * @param entity The entity to reset
     * @return true if removed, false if not present
     */
    private boolean removeRangeModifier(@NotNull LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);

        if (attribute == null) {
            return false;
        }

        // Get cached original value using EntityKey for stability
        EntityKey key = EntityKey.of(entity);
        Double originalValue;
        cacheLock.writeLock().lock();
        try {
            // The entry is removed before the value is restored, so a second reset for the same
            // entity finds nothing and returns false.
            originalValue = originalRangeCache.remove(key);
        } finally {
            cacheLock.writeLock().unlock();
        }

        // If we have cached value, restore it
        if (originalValue != null) {
            attribute.setBaseValue(originalValue);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("Reset range for %s (%s) to: %.2f",
                    entity.getType(), entity.getUniqueId(), originalValue));
            }
            return true;
        }

        // Fallback: remove modifier if present
        attribute.getModifiers().stream()
            .filter(mod -> mod.getName().equals(MODIFIER_NAME))
            .forEach(attribute::removeModifier);

        // Without a cached original, only modifiers named MODIFIER_NAME are removed and the base
        // value stays as it is. False is returned even if a modifier was removed.
        return false;
    }

    /**
     * Clamps the multiplier to valid range.
     *
     * @param multiplier Input multiplier
     * @return Clamped multiplier
     */
    private double clampMultiplier(double multiplier) {
        return Math.max(MIN_RANGE_MULTIPLIER, Math.min(MAX_RANGE_MULTIPLIER, multiplier));
    }
}
