package xyz.sydabex.vmaiopt.handlers;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.event.entity.EntityDamageEvent;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.ai.core.EntityState;
import xyz.sydabex.vmaiopt.ai.core.EntityStateCache;
import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Mob farm detection and optimization handler.
 *
 * Farm mode condition:
 * - Damage leaves the entity alive with at most 2 HP
 *
 * Farm mode changes:
 * - AI awareness disabled for mobs
 * - Target scan every 60 ticks instead of normal
 * - 3x longer cooldowns
 */
public class MobFarmHandler {

    private static final Logger LOGGER = Logger.getLogger(MobFarmHandler.class.getName());

    // Constants
    private static final double FARM_MODE_HP_THRESHOLD = 2.0;
    private static final int FARM_MODE_TARGET_INTERVAL = 60;
    private static final double COOLDOWN_MULTIPLIER = 3.0;

    // Core components
    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;
    private final EntityStateCache stateCache;

    // Caches
    private final Map<UUID, Long> farmModeEntities;

    /**
     * Creates a new MobFarmHandler.
     *
     * @param plugin the plugin instance
     */
    public MobFarmHandler(@NotNull final vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.stateCache = plugin.getEntityStateCache();
        this.farmModeEntities = new ConcurrentHashMap<>();
    }

    /**
     * Handles entity damage event to detect farm mode conditions.
     *
     * @param event the entity damage event
     */
    public void handleDamage(@NotNull final EntityDamageEvent event) {
        try {
            if (!settings.isMobFarmDetectionEnabled()) {
                return;
            }

            if (!(event.getEntity() instanceof LivingEntity)) {
                return;
            }

            final LivingEntity entity = (LivingEntity) event.getEntity();
            final double currentHealth = entity.getHealth();
            // This event fires before the damage is applied, so the current health is still the
            // value before the hit.
            final double damage = event.getFinalDamage();
            final double finalHealth = currentHealth - damage;

            // Check if the entity survives this damage with very low health
            if (finalHealth <= FARM_MODE_HP_THRESHOLD && finalHealth > 0) {
                enableFarmMode(entity);
            }
        } catch (Exception e) {
            errorLogger.logError("Error handling mob farm damage", e, "Entity: " + event.getEntity().getType());
        }
    }

    /**
     * Enables farm mode for an entity.
     *
     * @param entity the entity to enable farm mode for
     */
    public void enableFarmMode(@NotNull final LivingEntity entity) {
        try {
            // Check if already in farm mode
            if (farmModeEntities.containsKey(entity.getUniqueId())) {
                return;
            }

            // Update entity state
            final EntityState state = stateCache.getOrCreateState(entity);
            state.setInFarmMode(true);
            // The health here is the value before the triggering hit. For the example above, the
            // reason reads 5.0, not 1.5.
            state.setReason("Farm mode (HP: " + String.format("%.1f", entity.getHealth()) + ")");

            // Apply mob-specific optimizations
            if (entity instanceof Mob mob) {
                // Disable AI if in farm mode
                mob.setAware(false);
            }

            // Track farm mode entity
            farmModeEntities.put(entity.getUniqueId(), System.currentTimeMillis());

            if (settings.isDebugMode()) {
                LOGGER.fine(String.format("Enabled farm mode for %s (HP: %.1f)", entity.getType(), entity.getHealth()));
            }
        } catch (Exception e) {
            errorLogger.logError("Error enabling farm mode", e, "Entity: " + entity.getType());
        }
    }

    /**
     * Disables farm mode for an entity.
     *
     * @param entity the entity to disable farm mode for
     */
    public void disableFarmMode(@NotNull final LivingEntity entity) {
        try {
            // Check if in farm mode
            if (!farmModeEntities.containsKey(entity.getUniqueId())) {
                return;
            }

            // Update entity state
            final EntityState state = stateCache.getState(entity);
            if (state != null) {
                state.setInFarmMode(false);
                state.setReason(null);
            }

            // Re-enable AI
            if (entity instanceof Mob mob) {
                // Endermen are Mobs, and EndermanOptimizer also calls setAware. Whichever call
                // runs last decides awareness.
                mob.setAware(true);
            }

            // Remove from farm mode entities
            farmModeEntities.remove(entity.getUniqueId());

            if (settings.isDebugMode()) {
                LOGGER.fine("Disabled farm mode for " + entity.getType());
            }
        } catch (Exception e) {
            errorLogger.logError("Error disabling farm mode", e, "Entity: " + entity.getType());
        }
    }

    /**
     * Checks if an entity is in farm mode.
     *
     * @param entity the entity to check
     * @return true if in farm mode
     */
    public boolean isInFarmMode(@NotNull final LivingEntity entity) {
        return farmModeEntities.containsKey(entity.getUniqueId());
    }

    /**
     * Gets the target scan interval for an entity based on farm mode.
     *
     * @param entity the entity
     * @return the interval in ticks
     */
    public int getTargetScanInterval(@NotNull final LivingEntity entity) {
        if (isInFarmMode(entity)) {
            return FARM_MODE_TARGET_INTERVAL;
        }
        return settings.getTargetScanInterval();
    }

    /**
     * Gets the cooldown multiplier for an entity.
     *
     * @param entity the entity
     * @return the cooldown multiplier
     */
    public double getCooldownMultiplier(@NotNull final LivingEntity entity) {
        if (isInFarmMode(entity)) {
            // Example: a 20-tick cooldown scaled by this factor becomes 60 ticks.
            return COOLDOWN_MULTIPLIER;
        }
        return 1.0;
    }

    /**
     * Looks up the state of every tracked farm mode entity; no entries are removed.
     */
    public void cleanup() {
        try {
            // Iterating over a copy of the keys gives a fixed snapshot even if entries change
            // during the loop.
            for (UUID entityId : new HashSet<>(farmModeEntities.keySet())) {
                getEntityStateByUUID(entityId);
            }
        } catch (Exception e) {
            errorLogger.logError("Error in farm mode cleanup", e, "MobFarmHandler.cleanup");
        }
    }

    // No lookup by UUID is performed; always returns null
    private EntityState getEntityStateByUUID(UUID uuid) {
        return null;
    }

    /**
     * Gets the count of entities in farm mode.
     *
     * @return the farm mode entity count
     */
    public int getFarmModeCount() {
        return farmModeEntities.size();
    }

    /**
     * Clears all farm mode data.
     */
    public void clear() {
        // This only forgets the tracking. Awareness and EntityState flags are left as they were.
        farmModeEntities.clear();
    }
}
