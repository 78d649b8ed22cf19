package xyz.sydabex.vmaiopt.ai.core;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread-safe cache for entity AI states.
 * Uses WeakHashMap to prevent memory leaks when entities are garbage collected.
 */
public class EntityStateCache {

    /**
     * WeakHashMap is not thread-safe, so every read and write of this map goes through lock. Keys
     * match by the Entity's own equals/hashCode, and an entry can vanish once its Entity is no
     * longer strongly reachable.
     */
    private final WeakHashMap<Entity, EntityState> entityStates;
    /**
     * Keyed by UUID and not weak, so entries here are removed only by removeState, clear and
     * cleanup.
     */
    private final Map<UUID, Long> lastAccessTimes;
    private final Object lock = new Object();

    /**
     * Creates a new EntityStateCache.
     */
    public EntityStateCache() {
        this.entityStates = new WeakHashMap<>();
        this.lastAccessTimes = new ConcurrentHashMap<>();
    }

    /**
     * Gets or creates the state for an entity.
     *
     * @param entity The entity
     * @return The entity's state
     */
    @NotNull
    public EntityState getOrCreateState(@NotNull Entity entity) {
        synchronized (lock) {
            EntityState state = entityStates.get(entity);
            if (state == null) {
                state = new EntityState(entity.getUniqueId(), entity.getType());
                entityStates.put(entity, state);
            }
            // Every lookup refreshes the access time, including the one that creates the state.
            lastAccessTimes.put(entity.getUniqueId(), System.currentTimeMillis());
            return state;
        }
    }

    /**
     * Gets an entity's state without creating one if it doesn't exist.
     *
     * @param entity The entity
     * @return The entity's state, or null if none exists
     */
    @Nullable
    public EntityState getState(@NotNull Entity entity) {
        synchronized (lock) {
            EntityState state = entityStates.get(entity);
            if (state != null) {
                lastAccessTimes.put(entity.getUniqueId(), System.currentTimeMillis());
            }
            return state;
        }
    }

    /**
     * Checks if an entity has a cached state.
     *
     * @param entity The entity
     * @return true if a state exists
     */
    public boolean hasState(@NotNull Entity entity) {
        synchronized (lock) {
            return entityStates.containsKey(entity);
        }
    }

    /**
     * Removes an entity's state from the cache.
     *
     * @param entity The entity
     */
    public void removeState(@NotNull Entity entity) {
        synchronized (lock) {
            entityStates.remove(entity);
            lastAccessTimes.remove(entity.getUniqueId());
        }
    }

    /**
     * Removes an entity's state by UUID.
     *
     * @param uuid The entity UUID
     */
    public void removeState(@NotNull UUID uuid) {
        synchronized (lock) {
            // Scans every entry, so this is linear in cache size; it matches on the key's UUID
            // rather than on the Entity instance.
            entityStates.entrySet().removeIf(entry -> entry.getKey().getUniqueId().equals(uuid));
            lastAccessTimes.remove(uuid);
        }
    }

    /**
     * Gets the current cache size.
     *
     * @return Number of cached entity states
     */
    public int size() {
        synchronized (lock) {
            return entityStates.size();
        }
    }

    /**
     * Clears all cached states.
     */
    public void clear() {
        synchronized (lock) {
            entityStates.clear();
            lastAccessTimes.clear();
        }
    }

    /**
     * Performs maintenance on the cache.
     * Removes entity states for dead entities.
     */
    public void cleanup() {
        synchronized (lock) {
            // Remove states for entities that are no longer valid
            entityStates.entrySet().removeIf(entry -> {
                Entity entity = entry.getKey();
                if (entity == null || entity.isDead() || !entity.isValid()) {
                    // The state's own UUID keeps the access-time map in step with the removed
                    // entry.
                    lastAccessTimes.remove(entry.getValue().getUuid());
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Gets all cached entity states.
     *
     * @return Map of entities to their states
     */
    @NotNull
    public Map<Entity, EntityState> getAllStates() {
        synchronized (lock) {
            // Snapshot taken under the lock; later cache changes don't show in it, and it is weak
            // too.
            return new WeakHashMap<>(entityStates);
        }
    }

    /**
     * Updates the last access time for an entity.
     *
     * @param entity The entity
     */
    public void updateAccessTime(@NotNull Entity entity) {
        // Not under lock; relies on the concurrent map alone, and records a time even when no
        // state is cached.
        lastAccessTimes.put(entity.getUniqueId(), System.currentTimeMillis());
    }
}
