package xyz.sydabex.vmaiopt.ai.core;

import java.util.OptionalDouble;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Centralized service for disabling AI on entities based on distance from players.
 * Implements state tracking and error handling.
 *
 * This service uses adaptive distance calculation based on TPS to balance
 * performance vs accuracy.
 */
public class AIDisableService {
    private static final Logger LOGGER = Logger.getLogger(AIDisableService.class.getName());

    // Dependencies
    private final vMaiopt plugin;
    private final EntityStateCache stateCache;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    // Configuration
    private static final int DEFAULT_DISABLE_DISTANCE = 48;
    /**
     * Also the search radius handed to ChunkCache in getNearestPlayerDistance.
     */
    private static final int MAX_ADAPTIVE_DISTANCE = 128;

    public AIDisableService(@NotNull vMaiopt plugin) {
        this(plugin, plugin.getEntityStateCache());
    }

    /**
     * Constructor with injectable EntityStateCache.
     *
     * @param plugin The plugin instance
     * @param stateCache The entity state cache
     */
    public AIDisableService(@NotNull vMaiopt plugin, @NotNull EntityStateCache stateCache) {
        this.plugin = plugin;
        this.stateCache = stateCache;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
    }

    /**
     * Disable AI for a single entity.
     * Uses state caching to minimize redundant operations.
     *
     * @param entity The entity to disable AI for
     * @param reason The reason for disabling (for debugging/logging)
     */
    public void disableAI(@NotNull Entity entity, @NotNull String reason) {
        try {
            // Only process LivingEntity instances
            if (!(entity instanceof LivingEntity livingEntity)) {
                return;
            }

            // Get or create state
            EntityState state = stateCache.getOrCreateState(entity);

            // Check if already disabled
            if (!state.isAiEnabled()) {
                // Returning early keeps the reason and timestamp from the first disable. Repeat
                // calls therefore do not overwrite them.
                return;
            }

            // Disable "aware" for mobs
            if (livingEntity instanceof Mob) {
                ((Mob) livingEntity).setAware(false);
            }

            // Update state
            state.disable(reason);

            // The state is marked disabled even for living entities that are not Mob, where
            // nothing changed in game. Fine messages are still dropped unless this logger's level
            // allows FINE.
            if (settings.isDebugMode()) {
                LOGGER.fine(String.format("Disabled AI for %s at %s: %s",
                        entity.getType(),
                        formatLocation(entity.getLocation()),
                        reason));
            }

        } catch (Exception e) {
            errorLogger.logError("Failed to disable AI", e,
                "Entity: " + entity.getType() + " at " + entity.getLocation());
        }
    }

    /**
     * Check if an entity should have AI disabled based on distance from nearest player.
     * Uses adaptive distance calculation based on TPS.
     *
     * @param entity The entity to check
     * @return true if AI should be disabled
     */
    public boolean shouldDisable(@NotNull Entity entity) {
        try {
            // Only process LivingEntity instances
            if (!(entity instanceof LivingEntity)) {
                return false;
            }

            // Check if entity is in farm mode
            EntityState state = stateCache.getState(entity);
            // getState does not create state. Untracked entities skip the farm and confined rules,
            // and no distance is recorded for them.
            if (state != null && state.isInFarmMode()) {
                return true; // Always disable AI for farm entities
            }

            // Check if entity is confined
            if (state != null && state.isConfined()) {
                return true; // Always disable AI for confined entities
            }

            // Get distance to nearest player
            double nearestDistance = getNearestPlayerDistance(entity);
            // With no player in the world the result depends only on the setting, not on any
            // distance.
            if (nearestDistance < 0) {
                // No valid player found in world, disable AI if distance-based disabling is enabled
                return settings.isDisableAiDistanceEnabled();
            }

            // Calculate adaptive disable distance based on TPS
            int disableDistance = getDisableDistance();

            // Update state with new distance
            if (state != null) {
                // Only non-negative distances are stored. When the last player leaves, the
                // previous value stays in the state.
                state.setLastPlayerDistance(nearestDistance);
            }

            // Strict: an entity exactly at the threshold keeps its AI.
            return nearestDistance > disableDistance;

        } catch (Exception e) {
            errorLogger.logError("Error checking if should disable AI", e,
                "Entity: " + entity.getType() + " at " + entity.getLocation());
            return false; // Fail safe - don't disable AI on error
        }
    }

    /**
     * Get the disable distance based on current TPS.
     * Lower TPS = larger distance threshold.
     *
     * @return The distance at which entities should have AI disabled
     */
    public int getDisableDistance() {
        // When adaptive optimization is on, the configured distance is ignored entirely.
        if (!settings.isAdaptiveOptimizationEnabled()) {
            return settings.getDisableAiDistance();
        }
        double tps = plugin.getTPSMonitor().getCurrentTPS();
        // TPS 19.5 and up gives 48, 18 up to 19.5 gives 64, 15 up to 18 gives 96, and below 15
        // gives 128. AIRecoveryService.getRecoveryDistance repeats this table and must stay in
        // step with it.
        if (tps >= 19.5) {
            return DEFAULT_DISABLE_DISTANCE; // 48 blocks at normal TPS
        } else if (tps >= 18.0) {
            return 64;
        } else if (tps >= 15.0) {
            return 96;
        } else {
            // Very low TPS - disable AI for anything beyond 128 blocks
            return MAX_ADAPTIVE_DISTANCE;
        }
    }

    /**
     * Get the distance from the nearest valid player.
     * Uses ChunkCache for optimized distance calculation.
     *
     * @param entity The entity to check
     * @return The distance to the nearest player, or -1 if no valid player found
     */
    private double getNearestPlayerDistance(@NotNull Entity entity) {
        Location entityLoc = entity.getLocation();
        if (entityLoc.getWorld() == null) {
            return -1;
        }

        // Use ChunkCache for optimized distance calculation if available
        if (plugin.getChunkCache() != null) {
            // A null here, meaning no player within 128, falls through to the full scan below.
            Player nearestPlayer = plugin.getChunkCache().getNearestPlayer(entityLoc, MAX_ADAPTIVE_DISTANCE);
            if (nearestPlayer != null) {
                return entityLoc.distance(nearestPlayer.getLocation());
            }
        }

        // Fallback to direct calculation
        OptionalDouble minDistSq = entityLoc.getWorld().getPlayers().stream()
                .filter(p -> !p.isDead() && p.isOnline())
                .mapToDouble(p -> entityLoc.distanceSquared(p.getLocation()))
                .min();

        return minDistSq.isPresent() ? Math.sqrt(minDistSq.getAsDouble()) : -1.0;
    }

    /**
     * Format location for logging.
     */
    private String formatLocation(Location loc) {
        if (loc.getWorld() == null) {
            return String.format("[%.1f, %.1f, %.1f]", loc.getX(), loc.getY(), loc.getZ());
        }
        return String.format("%s[%.1f, %.1f, %.1f]",
                loc.getWorld().getName(),
                loc.getX(),
                loc.getY(),
                loc.getZ());
    }
}
