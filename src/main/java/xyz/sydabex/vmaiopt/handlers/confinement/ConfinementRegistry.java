package xyz.sydabex.vmaiopt.handlers.confinement;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registry for tracking confined entities.
 * Thread-safe implementation using ConcurrentHashMap.
 *
 * @see ConfinementHandler for main handler
 */
public class ConfinementRegistry {
    
    /**
     * Age of an entry after which shouldRecheck asks for a fresh check.
     */
    private static final long RECHECK_INTERVAL_MS = 5000; // 5 seconds
    
    private final Map<UUID, ConfinementInfo> confinedEntities;
    
    /**
     * Creates a new confinement registry.
     */
    public ConfinementRegistry() {
        // Keyed by UUID, so entries do not hold Entity references.
        this.confinedEntities = new ConcurrentHashMap<>();
    }
    
    /**
     * Registers an entity as confined.
     *
     * @param entity The entity to register
     * @param type The confinement type
     */
    public void registerConfinement(@NotNull Entity entity, @NotNull String type) {
        // put replaces any earlier entry, so the type and timestamp always come from the latest
        // registration.
        confinedEntities.put(entity.getUniqueId(),
            new ConfinementInfo(type, System.currentTimeMillis()));
    }
    
    /**
     * Removes an entity from the confinement registry.
     *
     * @param entity The entity to remove
     */
    public void clearConfinement(@Nullable Entity entity) {
        // Null is ignored, so callers can pass entities they have not null-checked.
        if (entity == null) {
            return;
        }
        confinedEntities.remove(entity.getUniqueId());
    }
    
    /**
     * Checks if an entity is currently confined.
     *
     * @param entity The entity to check
     * @return true if confined
     */
    public boolean isConfined(@NotNull Entity entity) {
        return confinedEntities.containsKey(entity.getUniqueId());
    }
    
    /**
     * Gets the confinement type for an entity.
     *
     * @param entity The entity to check
     * @return The confinement type, or null if not confined
     */
    @Nullable
    public String getConfinementType(@NotNull Entity entity) {
        ConfinementInfo info = confinedEntities.get(entity.getUniqueId());
        return info != null ? info.type : null;
    }
    
    /**
     * Checks if an entity needs recheck.
     *
     * @param entity The entity to check
     * @return true if needs recheck
     */
    public boolean shouldRecheck(@NotNull Entity entity) {
        ConfinementInfo info = confinedEntities.get(entity.getUniqueId());
        
        if (info == null) {
            // No entry means the entity is not recorded as confined, so it is always checked.
            return true;
        }
        
        // Example: for an entry registered at time T, a call at T+4999 ms returns false and a call
        // at T+5000 ms returns true. This is wall-clock time, so a clock change moves the window.
        long elapsed = System.currentTimeMillis() - info.lastCheckTime;
        return elapsed >= RECHECK_INTERVAL_MS;
    }
    
    /**
     * Updates the last check time for an entity.
     *
     * @param entity The entity
     */
    public void updateCheckTime(@NotNull Entity entity) {
        ConfinementInfo info = confinedEntities.get(entity.getUniqueId());
        // Does nothing for entities without an entry and never creates one.
        if (info != null) {
            info.lastCheckTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Gets all confined entities.
     *
     * @return Map of entity to confinement type
     */
    @NotNull
    public Map<Entity, String> getAllConfined() {
        // Entities are not resolved from the stored UUIDs, so the result is always empty
        return new HashMap<>();
    }
    
    /**
     * Gets the current count of confined entities.
     *
     * @return Count
     */
    public int size() {
        return confinedEntities.size();
    }
    
    /**
     * Clears all confinement data.
     */
    public void clear() {
        confinedEntities.clear();
    }
    
    /**
     * Currently does nothing.
     */
    public void cleanup() {
    }
    
    /**
     * Information about a confined entity.
     */
    private static class ConfinementInfo {
        final String type;
        long lastCheckTime;
        
        ConfinementInfo(String type, long lastCheckTime) {
            this.type = type;
            this.lastCheckTime = lastCheckTime;
        }
    }
}
