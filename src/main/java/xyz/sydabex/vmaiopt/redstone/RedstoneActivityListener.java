package xyz.sydabex.vmaiopt.redstone;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Listens to redstone events to track active redstone circuits.
 * Maintains a cache of recently active redstone sources for performance optimization.
 */
public class RedstoneActivityListener implements Listener {

    /**
     * Entries older than this are removed lazily, only when the cache is read. Writes never
     * trigger removal.
     */
    private static final long CACHE_EXPIRATION_MS = 5000; // 5 seconds
    /**
     * The map is static and shared by every listener instance. It is keyed by block location, so
     * repeated pulses at one block refresh its timestamp instead of adding entries.
     */
    private static final Map<Location, Long> activeRedstoneCache = new ConcurrentHashMap<>();

    /**
     * MONITOR runs after other listeners, so the new current seen here reflects their changes.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockRedstone(@NotNull final BlockRedstoneEvent event) {
        // Track redstone activity events
        if (event.getNewCurrent() > 0) {
            // Mark this location as recently active
            final Location loc = event.getBlock().getLocation();
            activeRedstoneCache.put(loc, System.currentTimeMillis());
        }
    }

    /**
     * Checks if there's active redstone within the specified radius of a location.
     *
     * @param location the location to check
     * @param radius the radius to search for active redstone
     * @return true if active redstone is found nearby
     */
    public static boolean isNearActiveRedstone(@NotNull final Location location, final double radius) {
        // Clean up expired cache entries
        cleanupCache();

        // Squared distances avoid a square root. For example, a radius of 8 is compared against
        // 64.
        final double radiusSq = radius * radius;

        for (final Map.Entry<Location, Long> entry : activeRedstoneCache.entrySet()) {
            final Location redstoneLoc = entry.getKey();

            // Location.distanceSquared throws when the worlds differ or are null, so both worlds
            // are checked first.
            if (redstoneLoc.getWorld() != null && location.getWorld() != null
                    && redstoneLoc.getWorld().equals(location.getWorld())) {
                final double distSq = redstoneLoc.distanceSquared(location);
                if (distSq <= radiusSq) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gets the count of tracked active redstone locations.
     *
     * @return number of active redstone locations
     */
    public static int getCacheSize() {
        cleanupCache();
        // The size counts only entries that survived the expiry purge.
        return activeRedstoneCache.size();
    }

    /**
     * Clears the redstone cache.
     */
    public static void clearCache() {
        activeRedstoneCache.clear();
    }

    /**
     * Removes expired entries from the cache.
     */
    private static void cleanupCache() {
        final long now = System.currentTimeMillis();
        // Removal on a ConcurrentHashMap is safe while the event handler is adding entries at the
        // same time.
        activeRedstoneCache.entrySet().removeIf(entry -> {
            final long age = now - entry.getValue();
            return age > CACHE_EXPIRATION_MS;
        });
    }
}
