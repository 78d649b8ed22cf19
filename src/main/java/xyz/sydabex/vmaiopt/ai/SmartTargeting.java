package xyz.sydabex.vmaiopt.ai;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.utils.ChunkCache;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Smart targeting system that finds the best targets for mobs.
 *
 * This system optimizes mob targeting based on:
 * - Distance from the mob (closer is preferred)
 * - Line of sight (player roughly in front of the mob)
 */
public class SmartTargeting {
    private static final Logger LOGGER = Logger.getLogger(SmartTargeting.class.getName());

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;
    private final ChunkCache chunkCache;

    public SmartTargeting(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.chunkCache = plugin.getChunkCache();
    }

    /**
     * Find the nearest valid player within the specified range.
     * Uses ChunkCache if available for better performance.
     *
     * @param entity    The entity looking for a target
     * @param maxRange  Maximum range to search for targets
     * @return The nearest valid player, or null if none found
     */
    @Nullable
    public Player findNearestPlayer(@NotNull Entity entity, double maxRange) {
        // Any exception is logged and turned into null, so callers see "no target" rather than an
        // error.
        try {
            Location entityLoc = entity.getLocation();
            if (entityLoc.getWorld() == null) {
                return null;
            }

            // Try ChunkCache first for better performance
            if (chunkCache != null) {
                // A cached player is returned only if it also passes isValidTarget. A null or
                // rejected cache result falls through to a full scan of the world's players.
                Player nearest = chunkCache.getNearestPlayer(entityLoc, maxRange);
                if (nearest != null && isValidTarget(nearest)) {
                    return nearest;
                }
            }

            // Fall back to standard method
            Player nearest = null;
            // Seeding the best distance with maxRange squared means only players strictly closer
            // than maxRange can be chosen. With maxRange 16, the seed is 256 and a player exactly
            // 16 blocks away is skipped. A negative range squares to the same value, so -16
            // behaves like 16.
            double nearestDistSq = maxRange * maxRange;

            for (Player player : entityLoc.getWorld().getPlayers()) {
                // Check if player is valid target
                if (!isValidTarget(player)) {
                    continue;
                }

                double distSq = entityLoc.distanceSquared(player.getLocation());
                // Strict less-than keeps the earlier player in world list order when two are
                // equally close.
                if (distSq < nearestDistSq) {
                    nearestDistSq = distSq;
                    nearest = player;
                }
            }

            return nearest;
        } catch (Exception e) {
            errorLogger.logError("Error finding nearest player", e,
                "Entity: " + entity.getType() + " at " + entity.getLocation());
            return null;
        }
    }

    /**
     * Check if an entity has line of sight to a player.
     * Performs basic spatial check to see if player's position is reasonable.
     *
     * @param entity The entity to check from
     * @param player The player to check to
     * @return true if entity has line of sight, false otherwise
     */
    public boolean isInLineOfSight(@NotNull Entity entity, @NotNull Player player) {
        // No blocks are tested. The result depends only on distance and which way the entity
        // faces.
        try {
            Location entityLoc = entity.getLocation();
            Location playerLoc = player.getLocation();

            // Calculate distance
            double distanceSq = entityLoc.distanceSquared(playerLoc);

            // If too far, assume we don't have line of sight
            if (distanceSq > 4096.0) { // 64 blocks squared
                // 4096 is 64 squared. A player exactly 64 blocks away still goes on to the facing
                // check.
                return false;
            }

            // Calculate direction vector from entity to player
            Vector toPlayer = playerLoc.toVector().subtract(entityLoc.toVector()).normalize();

            // Check if player is roughly in front of the entity (simple check)
            Vector entityDirection = entityLoc.getDirection();
            // Both vectors are unit length, so the dot product is the cosine of the angle between
            // facing and the player. Above -0.5 means within 120 degrees either side, so only
            // players in the rear 120-degree wedge are rejected. If the player stands on the
            // entity's exact position, normalising a zero vector gives NaN, and the comparison
            // returns false.
            double dotProduct = entityDirection.dot(toPlayer);

            // If dot product is negative or very low, player is behind the entity
            // This is a simple line-of-sight approximation
            return dotProduct > -0.5;
        } catch (Exception e) {
            // If we can't check line of sight, assume we don't have it
            return false;
        }
    }

    /**
     * Check if a player is a valid target for this mob.
     *
     * @param player The player to check
     * @return true if the player is a valid target
     */
    public boolean isValidTarget(@Nullable Player player) {
        if (player == null || !player.isValid() || player.isDead()) {
            return false;
        }

        // Check game mode
        String gameMode = player.getGameMode().name();
        // Matching on the enum name excludes CREATIVE and SPECTATOR; every other game mode counts
        // as targetable.
        if (gameMode.contains("CREATIVE") || gameMode.contains("SPECTATOR")) {
            return false;
        }

        return true;
    }

    /**
     * Get the nearest player distance for an entity.
     * Returns -1 if no valid player is found.
     *
     * @param entity The entity to check from
     * @param maxRange Maximum range to search
     * @return Distance (squared) to nearest player, or -1 if none found
     */
    public double getNearestPlayerDistanceSq(@NotNull Entity entity, double maxRange) {
        // The distance is measured again from fresh locations, not reused from the search. -1
        // cannot collide with a real result because squared distances are never negative.
        Player nearest = findNearestPlayer(entity, maxRange);
        if (nearest == null) {
            return -1.0;
        }

        return entity.getLocation().distanceSquared(nearest.getLocation());
    }

    /**
     * Check if any player is within a specific range.
     *
     * @param entity The entity to check from
     * @param range The range to check
     * @return true if any valid player is within range
     */
    public boolean hasPlayerInRange(@NotNull Entity entity, double range) {
        try {
            Location entityLoc = entity.getLocation();
            if (entityLoc.getWorld() == null) {
                return false;
            }

            double rangeSq = range * range;

            // Use ChunkCache for better performance if available
            if (chunkCache != null) {
                // When a cache exists its answer is final: the fallback loop and its isValidTarget
                // filter are not used. The cache receives the plain range, not rangeSq.
                return chunkCache.hasPlayerInRange(entityLoc, range);
            }

            // Fall back to standard method
            for (Player player : entityLoc.getWorld().getPlayers()) {
                if (!isValidTarget(player)) {
                    continue;
                }

                // Inclusive here, unlike the strict comparison in findNearestPlayer: a player
                // exactly at range counts.
                if (entityLoc.distanceSquared(player.getLocation()) <= rangeSq) {
                    return true;
                }
            }
        } catch (Exception e) {
            errorLogger.logError("Error checking player in range", e,
                "Entity: " + entity.getType());
            return false;
        }
        return false;
    }

    /**
     * Get all players within a range who are valid targets.
     *
     * @param entity The entity to check from
     * @param maxRange Maximum range to search
     * @return List of valid players within range
     */
    @NotNull
    public List<Player> getTargetsInRange(@NotNull Entity entity, double maxRange) {
        Location entityLoc = entity.getLocation();
        if (entityLoc.getWorld() == null) {
            return List.of();
        }

        double maxRangeSq = maxRange * maxRange;

        // This method never consults ChunkCache and has no try/catch, so exceptions reach the
        // caller. Both return paths give an unmodifiable list.
        return entityLoc.getWorld().getPlayers().stream()
            .filter(this::isValidTarget)
            .filter(p -> entityLoc.distanceSquared(p.getLocation()) <= maxRangeSq)
            .sorted((p1, p2) -> {
                // Sort by distance
                double d1 = entityLoc.distanceSquared(p1.getLocation());
                // Distances are recomputed on every comparison. Stream sorting is stable on this
                // ordered list, so equal distances keep world list order.
                double d2 = entityLoc.distanceSquared(p2.getLocation());
                return Double.compare(d1, d2);
            })
            .toList();
    }
}
