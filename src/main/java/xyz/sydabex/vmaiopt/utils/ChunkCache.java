/*
 * Caches players' latest positions and a set of active chunk coordinates, so proximity and
 * per-world checks can run without querying live entities. Each update stores a snapshot with a
 * timestamp. Once a snapshot is older than the expiration window, every reader ignores it. Some
 * readers also delete it, and an asynchronous timer sweeps expired snapshots out. A per-world
 * player count follows each insert, world change, removal and sweep, so it matches the stored
 * snapshots. Chunks are keyed by X and Z packed into one long.
 */
package xyz.sydabex.vmaiopt.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Cache for chunk/entity lookups and player locations.
 * Stores coordinates as primitive long bits and uses packed chunk coordinates.
 */
public final class ChunkCache {

    /**
     * A snapshot expires only when its age is strictly greater than this, so an age of exactly
     * 5000 ms still counts as fresh.
     */
    public static final long DEFAULT_EXPIRATION_MS = 5000;
    /**
     * At the standard 20 ticks per second, 100 ticks is a sweep every five seconds.
     */
    public static final long DEFAULT_CLEANUP_INTERVAL_TICKS = 100;
    private static final long CHUNK_Z_MASK = 0xFFFFFFFFL;
    private static final int CHUNK_X_SHIFT = 32;

    private final vMaiopt plugin;
    private final Logger logger;
    private final long expirationMs;
    private final ConcurrentHashMap<UUID, CachedLocation> playerLocations;
    /**
     * Keys come from packChunkCoords and carry only X and Z, with no world.
     */
    private final ConcurrentHashMap<Long, Boolean> activeChunks;
    /**
     * Holds one count per world name of the cached snapshots in that world; a world whose count
     * drops to zero loses its entry.
     */
    private final ConcurrentHashMap<String, Integer> worldPlayerCounts;
    private volatile BukkitTask cleanupTask;
    private volatile boolean active = false;
    private volatile long cacheHits = 0;
    private volatile long cacheMisses = 0;

    /** Stores primitive coordinate data to avoid Location object overhead. */
    private record CachedLocation(
            @NotNull WeakReference<Player> playerRef,
            @NotNull UUID playerId,
            @NotNull String worldName,
            long x, long y, long z,
            long timestamp) {

        @Nullable
        Location toLocation() {
            World world = Bukkit.getWorld(worldName);
            if (world == null) return null;
            return new Location(world,
                    Double.longBitsToDouble(x),
                    Double.longBitsToDouble(y),
                    Double.longBitsToDouble(z));
        }
    }

    public ChunkCache(@NotNull vMaiopt plugin) {
        this(plugin, DEFAULT_EXPIRATION_MS);
    }

    public ChunkCache(@NotNull vMaiopt plugin, long expirationMs) {
        this.plugin = Objects.requireNonNull(plugin, "plugin cannot be null");
        this.logger = plugin.getLogger();
        // The window is clamped to at least one second, so a request for 200 ms gives 1000 ms.
        this.expirationMs = Math.max(1000, expirationMs);
        this.playerLocations = new ConcurrentHashMap<>();
        this.activeChunks = new ConcurrentHashMap<>();
        this.worldPlayerCounts = new ConcurrentHashMap<>();
        // The timer starts before active is set, but cleanupExpired returns at once while active
        // is false.
        startCleanupTask();
        this.active = true;
        if (plugin.getSettings().isDebugMode()) {
            logger.info("ChunkCache initialized (expiration: " + expirationMs + "ms)");
        }
    }

    /**
     * Snapshots the player's position, stamped with the current time for expiry checks. The
     * position is given, since during a move event the player still stands where it came from.
     * The player is held weakly, so the cache alone does not keep the Player object reachable.
     */
    public void updatePlayerLocation(@NotNull Player player, @NotNull Location loc) {
        Objects.requireNonNull(player, "player cannot be null");
        UUID playerId = player.getUniqueId();
        // A location without a world is filed under an empty name. It then matches only queries
        // whose own location also has no world.
        String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "";
        CachedLocation cachedLoc = new CachedLocation(
                new WeakReference<>(player),
                playerId,
                worldName,
                Double.doubleToRawLongBits(loc.getX()),
                Double.doubleToRawLongBits(loc.getY()),
                Double.doubleToRawLongBits(loc.getZ()),
                System.currentTimeMillis());
        // A new player counts once in its world; a player who changed world moves its count from
        // the old world to the new one.
        CachedLocation oldLoc = playerLocations.put(playerId, cachedLoc);
        if (oldLoc == null || !oldLoc.worldName.equals(worldName)) {
            worldPlayerCounts.merge(worldName, 1, Integer::sum);
            if (oldLoc != null) {
                decrementWorldCount(oldLoc.worldName);
            }
        }
    }

    public void removePlayer(@NotNull Player player) {
        Objects.requireNonNull(player, "player cannot be null");
        removePlayer(player.getUniqueId());
    }

    public void removePlayer(@NotNull UUID playerId) {
        Objects.requireNonNull(playerId, "playerId cannot be null");
        CachedLocation removed = playerLocations.remove(playerId);
        if (removed != null) {
            decrementWorldCount(removed.worldName);
        }
    }

    private void decrementWorldCount(@NotNull String worldName) {
        // When the count would reach zero or less, the function returns null, which makes merge
        // delete the key. For example, 1 becomes 0 and the world leaves the map, and
        // getPlayerCountInWorld then reports its default 0.
        worldPlayerCounts.merge(worldName, -1, (count, dec) -> {
            int newCount = count + dec;
            return newCount > 0 ? newCount : null;
        });
    }

    /**
     * An expired entry leaves the map, and its world's count, only if it is still the one stored,
     * so an update made meanwhile is neither lost nor uncounted.
     */
    private void removeExpired(@NotNull UUID playerId, @NotNull CachedLocation cached) {
        if (playerLocations.remove(playerId, cached)) {
            decrementWorldCount(cached.worldName);
        }
    }

    @Nullable
    public Location getCachedLocation(@NotNull Player player) {
        Objects.requireNonNull(player, "player cannot be null");
        return getCachedLocation(player.getUniqueId());
    }

    @Nullable
    public Location getCachedLocation(@NotNull UUID playerId) {
        Objects.requireNonNull(playerId, "playerId cannot be null");
        CachedLocation cached = playerLocations.get(playerId);
        if (cached == null) {
            cacheMisses++;
            return null;
        }
        // With a 5000 ms window, a snapshot stamped at t is a hit when read at t+5000. At t+5001
        // it is a miss and is removed.
        if (System.currentTimeMillis() - cached.timestamp > expirationMs) {
            removeExpired(playerId, cached);
            cacheMisses++;
            return null;
        }
        cacheHits++;
        // The read counts as a hit before the world is resolved, so a hit can still return null
        // when the world name no longer resolves.
        return cached.toLocation();
    }

    @NotNull
    public Collection<Location> getAllCachedLocations() {
        long now = System.currentTimeMillis();
        Collection<Location> locations = new ArrayList<>(playerLocations.size());
        // The concurrent map allows removal during forEach, so expired entries are pruned in the
        // same pass that collects fresh ones.
        playerLocations.forEach((playerId, cached) -> {
            if (now - cached.timestamp > expirationMs) {
                removeExpired(playerId, cached);
                return;
            }
            Location loc = cached.toLocation();
            if (loc != null) {
                locations.add(loc);
            }
        });
        return locations;
    }

    public void markChunkActive(@NotNull Chunk chunk) {
        Objects.requireNonNull(chunk, "chunk cannot be null");
        activeChunks.put(packChunkCoords(chunk.getX(), chunk.getZ()), Boolean.TRUE);
    }

    public boolean isChunkActive(@NotNull Chunk chunk) {
        Objects.requireNonNull(chunk, "chunk cannot be null");
        return activeChunks.containsKey(packChunkCoords(chunk.getX(), chunk.getZ()));
    }

    public int getActiveChunkCount() {
        return activeChunks.size();
    }

    public void clearActiveChunks() {
        activeChunks.clear();
    }

    @Nullable
    public Player getNearestPlayer(@NotNull Location location, double maxDistance) {
        Objects.requireNonNull(location, "location cannot be null");
        if (maxDistance < 0) {
            throw new IllegalArgumentException("maxDistance cannot be negative");
        }
        String worldName = location.getWorld() != null ? location.getWorld().getName() : "";
        double locX = location.getX(), locY = location.getY(), locZ = location.getZ();
        // Squared distances are compared, which avoids a square root per player; maxDistance 10
        // gives a bound of 100.
        double maxDistSq = maxDistance * maxDistance;
        Player nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, CachedLocation> entry : playerLocations.entrySet()) {
            CachedLocation cached = entry.getValue();
            // Expired and other-world entries are skipped but left in place for the sweep or a
            // later read to remove.
            if (now - cached.timestamp > expirationMs) continue;
            if (!cached.worldName.equals(worldName)) continue;
            double dx = Double.longBitsToDouble(cached.x) - locX;
            double dy = Double.longBitsToDouble(cached.y) - locY;
            double dz = Double.longBitsToDouble(cached.z) - locZ;
            double distSq = dx * dx + dy * dy + dz * dz;
            // A snapshot at (3,4,0) seen from the origin gives distSq 25. That is within a bound
            // of 100, and it replaces the current best only if strictly closer, so on a tie the
            // first entry found wins.
            if (distSq < nearestDistSq && distSq <= maxDistSq) {
                Player player = cached.playerRef.get();
                // The weak reference may already be cleared, and an offline player is not
                // returned, so the next closest valid entry can still win.
                if (player != null && player.isOnline()) {
                    nearestDistSq = distSq;
                    nearest = player;
                }
            }
        }
        return nearest;
    }

    public boolean hasPlayerInRange(@NotNull Location location, double distance) {
        Objects.requireNonNull(location, "location cannot be null");
        if (distance < 0) {
            throw new IllegalArgumentException("distance cannot be negative");
        }
        String worldName = location.getWorld() != null ? location.getWorld().getName() : "";
        double locX = location.getX(), locY = location.getY(), locZ = location.getZ();
        double maxDistSq = distance * distance;
        long now = System.currentTimeMillis();
        for (CachedLocation cached : playerLocations.values()) {
            if (now - cached.timestamp > expirationMs) continue;
            if (!cached.worldName.equals(worldName)) continue;
            double dx = Double.longBitsToDouble(cached.x) - locX;
            double dy = Double.longBitsToDouble(cached.y) - locY;
            double dz = Double.longBitsToDouble(cached.z) - locZ;
            double distSq = dx * dx + dy * dy + dz * dz;
            // The loop stops at the first online player within range rather than searching for the
            // closest.
            if (distSq <= maxDistSq) {
                Player player = cached.playerRef.get();
                if (player != null && player.isOnline()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getPlayerCountInWorld(@NotNull World world) {
        Objects.requireNonNull(world, "world cannot be null");
        // Worlds with no cached players have no key and yield 0.
        return worldPlayerCounts.getOrDefault(world.getName(), 0);
    }

    public int getCachedPlayerCount() {
        // Expired snapshots that no read or sweep has removed yet are still included here.
        return playerLocations.size();
    }

    public double getCacheHitRate() {
        long total = cacheHits + cacheMisses;
        // With 3 hits and 1 miss the rate is 0.75. Zero lookups returns 0.0 rather than dividing
        // by zero.
        return total > 0 ? (double) cacheHits / total : 0.0;
    }

    public long getCacheHits() {
        return cacheHits;
    }

    public long getCacheMisses() {
        return cacheMisses;
    }

    /**
     * Counters reset together with the maps, so the hit rate restarts from no lookups.
     */
    public void clear() {
        playerLocations.clear();
        activeChunks.clear();
        worldPlayerCounts.clear();
        cacheHits = 0;
        cacheMisses = 0;
    }

    public void shutdown() {
        // Clearing active first makes any sweep that starts afterwards return at once.
        active = false;
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        clear();
        if (plugin.getSettings().isDebugMode()) {
            logger.info("ChunkCache shut down");
        }
    }

    public boolean isActive() {
        return active;
    }

    public long getExpirationMs() {
        return expirationMs;
    }

    private static long packChunkCoords(int chunkX, int chunkZ) {
        // X fills the upper 32 bits. Z is masked to its low 32 bits so its sign cannot spread into
        // X. For example, X=1 and Z=-1 pack to 0x1FFFFFFFF.
        return ((long) chunkX << CHUNK_X_SHIFT) | (chunkZ & CHUNK_Z_MASK);
    }

    private static int unpackChunkX(long packed) {
        // The arithmetic shift restores X with its sign, and the int cast in unpackChunkZ keeps
        // the low half, so 0x1FFFFFFFF gives back 1 and -1.
        return (int) (packed >> CHUNK_X_SHIFT);
    }

    private static int unpackChunkZ(long packed) {
        return (int) packed;
    }

    private void startCleanupTask() {
        // The sweep runs off the main thread, first after one interval and then every interval.
        cleanupTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::cleanupExpired,
                DEFAULT_CLEANUP_INTERVAL_TICKS, DEFAULT_CLEANUP_INTERVAL_TICKS);
        plugin.registerTask(cleanupTask);
    }

    private void cleanupExpired() {
        if (!active) return;
        long now = System.currentTimeMillis();
        int removed = 0;
        for (Map.Entry<UUID, CachedLocation> entry : playerLocations.entrySet()) {
            if (now - entry.getValue().timestamp > expirationMs) {
                // Removal is by key alone, and only an entry actually removed lowers its world's
                // count and the tally logged below.
                CachedLocation removedEntry = playerLocations.remove(entry.getKey());
                if (removedEntry != null) {
                    decrementWorldCount(removedEntry.worldName);
                    removed++;
                }
            }
        }
        if (removed > 0 && plugin.getSettings().isDebugMode()) {
            logger.fine("ChunkCache cleaned up " + removed + " expired entries");
        }
    }

    /** Get all cached players as EntitySnapshots. */
    @NotNull
    public List<EntitySnapshot> getPlayerSnapshots() {
        long now = System.currentTimeMillis();
        List<EntitySnapshot> snapshots = new ArrayList<>();
        for (Map.Entry<UUID, CachedLocation> entry : playerLocations.entrySet()) {
            CachedLocation cached = entry.getValue();
            // Expired snapshots are skipped here without being removed.
            if (now - cached.timestamp > expirationMs) continue;
            snapshots.add(new EntitySnapshot(
                entry.getKey(),
                EntityType.PLAYER,
                cached.toLocation(),
                true
            ));
        }
        return snapshots;
    }
}
