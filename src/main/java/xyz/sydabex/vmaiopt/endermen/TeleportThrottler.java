package xyz.sydabex.vmaiopt.endermen;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Conditional teleport throttling system for endermen.
 *
 * Check frequency:
 * - Targeted (has target): every 10 ticks
 * - Non-targeted: every 40 ticks
 *
 * Teleport is considered allowed when the enderman has a target
 * or a player is within 64 blocks.
 */
public class TeleportThrottler {

    private static final Logger LOGGER = Logger.getLogger(TeleportThrottler.class.getName());

    // Constants
    private static final int TARGETED_INTERVAL = 10;
    private static final int NON_TARGETED_INTERVAL = 40;
    private static final double PLAYER_RANGE = 64.0;  // blocks
    private static final double PLAYER_RANGE_SQ = PLAYER_RANGE * PLAYER_RANGE;

    // Core components
    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    // Caches
    private final Map<UUID, Long> lastCheckTicks;

    /**
     * Creates a new TeleportThrottler.
     *
     * @param plugin the plugin instance
     */
    public TeleportThrottler(@NotNull final vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.lastCheckTicks = new ConcurrentHashMap<>();
    }

    /**
     * Processes a single enderman for teleport throttling.
     *
     * @param enderman the enderman to process
     */
    public void process(@NotNull final Enderman enderman) {
        try {
            final UUID endermanId = enderman.getUniqueId();
            // Ticks lived is the enderman's own age, not server time. With the default last check
            // of 0, an enderman younger than the interval is skipped.
            final long currentTick = enderman.getTicksLived();

            // Check if we need to process this enderman
            final long lastCheck = lastCheckTicks.getOrDefault(endermanId, 0L);
            // The interval is recomputed from the current target on every call. Example: last
            // check at tick 100 gives a next check at 140 without a target, or at 110 once a
            // target appears.
            final int interval = calculateInterval(enderman);

            if (currentTick - lastCheck < interval) {
                return;
            }

            // Determine if teleport should be allowed
            final boolean shouldTeleport = shouldAllowTeleport(enderman);

            // Both outcomes only record the check tick
            if (shouldTeleport) {
                lastCheckTicks.put(endermanId, currentTick);
            } else {
                lastCheckTicks.put(endermanId, currentTick);
            }

        } catch (Exception e) {
            errorLogger.logError("Error processing teleport throttle", e, "Enderman: " + enderman.getUniqueId());
        }
    }

    /**
     * Calculates the check interval based on enderman state.
     *
     * @param enderman the enderman
     * @return the interval in ticks
     */
    private int calculateInterval(@NotNull final Enderman enderman) {
        // Check if enderman has a target
        if (enderman.getTarget() != null) {
            return TARGETED_INTERVAL;
        }

        return NON_TARGETED_INTERVAL;
    }

    /**
     * Determines if teleport should be allowed for this enderman.
     *
     * @param enderman the enderman
     * @return true if teleport should be allowed
     */
    public boolean shouldAllowTeleport(@NotNull final Enderman enderman) {
        // Always allow teleports if enderman has a target
        if (enderman.getTarget() != null) {
            return true;
        }

        // Check if any player is within range
        final Location endermanLoc = enderman.getLocation();
        if (endermanLoc.getWorld() == null) {
            return false;
        }

        // Use chunk cache for efficient lookup if available
        if (plugin.getChunkCache() != null) {
            // When the chunk cache exists, its answer is final. The valid and dead filtering below
            // applies only to the fallback. The range is passed unsquared, as 64.
            return plugin.getChunkCache().hasPlayerInRange(
                    endermanLoc,
                    PLAYER_RANGE
            );
        }

        // Fallback: check all players in world
        for (final Player player : endermanLoc.getWorld().getPlayers()) {
            if (!player.isValid() || player.isDead()) {
                continue;
            }

            final double distSq = endermanLoc.distanceSquared(player.getLocation());
            // The boundary is inclusive: a player exactly 64 blocks away (4096 squared) counts as
            // in range.
            if (distSq <= PLAYER_RANGE_SQ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears all cached data.
     */
    public void clear() {
        // Afterwards each enderman's last check defaults to tick 0 again.
        lastCheckTicks.clear();
    }
}
