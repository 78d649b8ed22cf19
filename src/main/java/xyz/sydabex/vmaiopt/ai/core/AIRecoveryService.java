package xyz.sydabex.vmaiopt.ai.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Centralized service for restoring AI to entities based on distance from players.
 * Handles batch recovery operations.
 *
 * This service monitors disabled entities and re-enables their AI when a player
 * gets close enough (typically using 90% of the disable distance for hysteresis).
 */
public class AIRecoveryService {
    private static final Logger LOGGER = Logger.getLogger(AIRecoveryService.class.getName());

    // Dependencies
    private final vMaiopt plugin;
    private final EntityStateCache stateCache;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    public AIRecoveryService(@NotNull vMaiopt plugin) {
        this(plugin, plugin.getEntityStateCache());
    }

    /**
     * Constructor with injectable EntityStateCache.
     *
     * @param plugin The plugin instance
     * @param stateCache The entity state cache
     */
    public AIRecoveryService(@NotNull vMaiopt plugin, @NotNull EntityStateCache stateCache) {
        this.plugin = plugin;
        this.stateCache = stateCache;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
    }

    /**
     * Restore AI for a single entity.
     *
     * @param entity The entity to restore AI for
     * @return true if AI was restored, false otherwise
     */
    public boolean restoreAI(@NotNull Entity entity) {
        try {
            // Only process LivingEntity instances
            if (!(entity instanceof LivingEntity livingEntity)) {
                return false;
            }

            // Get state from cache
            EntityState state = stateCache.getState(entity);
            // Only entities already tracked in the cache can be restored. An entity with no state
            // returns false even if its mob is unaware.
            if (state == null || state.isAiEnabled()) {
                // Already enabled or no state
                return false;
            }

            // Re-enable "aware" for mobs
            if (livingEntity instanceof Mob) {
                ((Mob) livingEntity).setAware(true);
            }

            // Update state
            state.enable();

            if (settings.isDebugMode()) {
                LOGGER.fine(String.format("Restored AI for %s", entity.getType()));
            }

            return true;

        } catch (Exception e) {
            errorLogger.logError("Failed to restore AI", e,
                "Entity: " + entity.getType() + " at " + entity.getLocation());
            return false;
        }
    }

    /**
     * Restore AI for multiple entities in batch.
     *
     * @param entities The entities to restore AI for
     * @return The number of entities successfully restored
     */
    public int restoreAIBatch(@NotNull List<Entity> entities) {
        int restoredCount = 0;

        for (Entity entity : entities) {
            // The count includes only entities actually switched back. Entities already enabled or
            // untracked return false and are not counted.
            if (restoreAI(entity)) {
                restoredCount++;
            }
        }

        if (settings.isDebugMode() && restoredCount > 0) {
            LOGGER.fine(String.format("Batch restored AI for %d entities", restoredCount));
        }

        return restoredCount;
    }

    /**
     * Process a recovery batch for all disabled entities within range.
     * This should be called periodically to check for recoverable entities.
     */
    public void processRecovery() {
        try {
            // Get all tracked states
            Map<Entity, EntityState> allStates = stateCache.getAllStates();

            // Build list of entities to restore
            List<Entity> toRestore = new ArrayList<>();

            // Calculate restoration distance (90% of disable distance for hysteresis)
            int recoveryDistance = getRecoveryDistance();

            // Entities are collected first and restored after the loop, so no state changes while
            // the map is being iterated.
            for (Map.Entry<Entity, EntityState> entry : allStates.entrySet()) {
                Entity entity = entry.getKey();
                EntityState state = entry.getValue();

                // Skip if already enabled
                if (state.isAiEnabled()) {
                    continue;
                }

                // Check if entity still exists
                if (entity == null || entity.isDead() || !entity.isValid()) {
                    // Entities that are dead, invalid or gone are skipped, but their states stay
                    // in the cache.
                    continue;
                }

                // Check if should restore
                if (shouldRestore(entity, state, recoveryDistance)) {
                    toRestore.add(entity);
                }
            }

            // Restore in batch
            if (!toRestore.isEmpty()) {
                restoreAIBatch(toRestore);
            }

        } catch (Exception e) {
            errorLogger.logError("Error during AI recovery processing", e,
                "AIRecoveryService.processRecovery");
        }
    }

    /**
     * Check if a disabled entity should restore AI based on distance.
     *
     * @param entity The entity to check
     * @param state The entity state
     * @param recoveryDistance The recovery distance threshold
     * @return true if AI should be restored
     */
    private boolean shouldRestore(@NotNull Entity entity, @NotNull EntityState state, int recoveryDistance) {
        // Don't restore farm mode entities
        if (state.isInFarmMode()) {
            // Farm and confined entities are never restored by this pass; only a direct restoreAI
            // call brings them back.
            return false;
        }

        // Don't restore confined entities
        if (state.isConfined()) {
            return false;
        }

        // Get distance to nearest player
        double nearestDistance = getNearestPlayerDistance(entity);

        // If no player found in world, don't restore (entity is far from players)
        if (nearestDistance < 0) {
            // With no players in the world the entity stays disabled.
            return false;
        }

        // Restore if player is within recovery distance
        return nearestDistance <= recoveryDistance;
    }

    /**
     * Get the recovery distance (90% of disable distance for hysteresis).
     *
     * @return The distance at which entities should have AI restored
     */
    private int getRecoveryDistance() {
        // The threshold is cut to 90% to leave a band where nothing changes. At 48, (int) 43.2
        // gives 43, so AI is disabled beyond 48 and restored within 43. The other tiers give 57,
        // 86 and 115.
        int disableDistance = settings.getDisableAiDistance();

        // If adaptive optimization is enabled, use adaptive disable distance
        if (settings.isAdaptiveOptimizationEnabled()) {
            // TPS is read separately from AIDisableService, so the two services can be working
            // from different tiers at the same moment.
            double tps = plugin.getTPSMonitor().getCurrentTPS();
            if (tps >= 19.5) {
                disableDistance = 48;
            } else if (tps >= 18.0) {
                disableDistance = 64;
            } else if (tps >= 15.0) {
                disableDistance = 96;
            } else {
                disableDistance = 128;
            }
        }

        // Use 90% for hysteresis - when to restore is closer than when disabled
        return (int) (disableDistance * 0.9);
    }

    /**
     * Get the distance from the nearest valid player.
     *
     * @param entity The entity to check
     * @return The distance to the nearest player, or -1 if no valid player found
     */
    private double getNearestPlayerDistance(@NotNull Entity entity) {
        Location loc = entity.getLocation();
        if (loc.getWorld() == null) {
            return -1;
        }

        // Always a full scan of the world's players; no ChunkCache is used. The filter matches the
        // disable fallback, so game mode is not checked.
        OptionalDouble minDistSq = loc.getWorld().getPlayers().stream()
                .filter(p -> !p.isDead() && p.isOnline())
                .mapToDouble(p -> loc.distanceSquared(p.getLocation()))
                .min();

        return minDistSq.isPresent() ? Math.sqrt(minDistSq.getAsDouble()) : -1.0;
    }
}
