package xyz.sydabex.vmaiopt.endermen;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Detects when players are staring at endermen and caches the result.
 *
 * Stare detection criteria:
 * - Within 32 blocks of an enderman
 * - Player is looking at the enderman (FOV cone check)
 */
public class StareDetector {

    private static final Logger LOGGER = Logger.getLogger(StareDetector.class.getName());

    // Constants
    private static final double STARE_RANGE = 32.0;  // blocks
    /**
     * Squared distances avoid a square root: 32 * 32 = 1024.
     */
    private static final double STARE_RANGE_SQ = STARE_RANGE * STARE_RANGE;
    /**
     * Both vectors are unit length, so the dot product is the cosine of the angle between them.
     * cos 60° = 0.5 gives a cone of 60° on each side of the look direction.
     */
    private static final double FOV_THRESHOLD = 0.5;  // within 60 degrees of the look direction

    // Core components
    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    // Caches
    private final Map<UUID, Boolean> stareCache;
    private final Map<UUID, Long> lastCheckTime;

    /**
     * Creates a new StareDetector.
     *
     * @param plugin the plugin instance
     */
    public StareDetector(@NotNull final vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.stareCache = new ConcurrentHashMap<>();
        this.lastCheckTime = new ConcurrentHashMap<>();
    }

    /**
     * Processes a single enderman for stare detection.
     *
     * @param enderman the enderman to process
     */
    public void process(@NotNull final Enderman enderman) {
        try {
            final UUID endermanId = enderman.getUniqueId();
            final long now = System.currentTimeMillis();

            // Check if we need to process this enderman
            final long lastCheck = lastCheckTime.getOrDefault(endermanId, 0L);
            // This uses wall-clock time, not ticks. An unseen enderman defaults to 0, so its first
            // call always runs a check.
            if (now - lastCheck < 100) {  // 2 ticks at 50ms per tick
                return;
            }

            // Perform stare detection
            final boolean isStaredAt = isBeingStaredAt(enderman);

            // Update cache
            stareCache.put(endermanId, isStaredAt);
            // The timestamp is written only after a check succeeds. If the check throws, the next
            // call tries again.
            lastCheckTime.put(endermanId, now);

        } catch (Exception e) {
            errorLogger.logError("Error in stare detection", e, "Enderman: " + enderman.getUniqueId());
        }
    }

    /**
     * Checks if an enderman is being stared at by any nearby player.
     *
     * @param enderman the enderman to check
     * @return true if the enderman is being stared at
     */
    public boolean isBeingStaredAt(@NotNull final Enderman enderman) {
        final Location endermanLoc = enderman.getLocation();
        // A location with no world counts as not stared at.
        if (endermanLoc.getWorld() == null) {
            return false;
        }

        final World world = endermanLoc.getWorld();

        for (final Player player : world.getPlayers()) {
            if (!player.isValid() || player.isDead()) {
                continue;
            }

            final Location playerLoc = player.getLocation();

            // Check distance
            if (endermanLoc.distanceSquared(playerLoc) > STARE_RANGE_SQ) {
                continue;
            }

            // Check FOV
            if (isInFieldOfView(endermanLoc, playerLoc)) {
                // The method returns at the first player who matches, so the other players are not
                // checked.
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the enderman is in the player's field of view.
     *
     * @param endermanLoc enderman location
     * @param playerLoc player location
     * @return true if enderman is in FOV
     */
    private boolean isInFieldOfView(@NotNull final Location endermanLoc, @NotNull final Location playerLoc) {
        // Calculate vector from player to enderman
        final Vector toEnderman = endermanLoc.toVector().subtract(playerLoc.toVector()).normalize();

        // Get player's look direction
        final Vector playerLook = playerLoc.getDirection();

        // Check if enderman is in the player's view cone
        final double dotProduct = playerLook.dot(toEnderman);

        return dotProduct > FOV_THRESHOLD;
    }

    /**
     * Clears all cached data.
     */
    public void clear() {
        stareCache.clear();
        // With the timestamps gone, every enderman is due for a check on the next call.
        lastCheckTime.clear();
    }
}
