/*
 * Keeps the last known nearest-player distance for each entity UUID for 30 seconds, in a
 * concurrent map. Entries expire lazily: getDistance and isCached drop a stale entry when they
 * meet it, and cleanup or size sweep out all stale entries.
 */
package xyz.sydabex.vmaiopt.handlers.distance;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

public class EntityDistanceCache {

    private static final long EXPIRATION_MS = 30_000;

    private final Map<UUID, DistanceEntry> cache = new ConcurrentHashMap<>();

    public void updateDistance(@NotNull Entity entity, double distance) {
        cache.put(entity.getUniqueId(), new DistanceEntry(distance, System.currentTimeMillis()));
    }

    public double getDistance(@NotNull Entity entity) {
        DistanceEntry entry = cache.get(entity.getUniqueId());

        // -1.0 is returned both when there is no entry and when the entry is older than 30
        // seconds. For example, an entry written at t=0 and read at t=30001 ms is removed and
        // reads as -1.0.
        if (entry == null) {
            return -1.0;
        }

        if (System.currentTimeMillis() - entry.timestamp > EXPIRATION_MS) {
            cache.remove(entity.getUniqueId());
            return -1.0;
        }

        return entry.distance;
    }

    public boolean isCached(@NotNull Entity entity) {
        DistanceEntry entry = cache.get(entity.getUniqueId());

        if (entry == null) {
            return false;
        }

        if (System.currentTimeMillis() - entry.timestamp > EXPIRATION_MS) {
            cache.remove(entity.getUniqueId());
            return false;
        }

        return true;
    }

    public void remove(@NotNull Entity entity) {
        cache.remove(entity.getUniqueId());
    }

    public void clear() {
        cache.clear();
    }

    public int size() {
        // The sweep runs first so that expired entries are not counted.
        cleanup();
        return cache.size();
    }

    public void cleanup() {
        long now = System.currentTimeMillis();

        cache.entrySet().removeIf(entry -> now - entry.getValue().timestamp > EXPIRATION_MS);
    }

    private static class DistanceEntry {
        final double distance;
        final long timestamp;

        DistanceEntry(double distance, long timestamp) {
            this.distance = distance;
            this.timestamp = timestamp;
        }
    }
}
