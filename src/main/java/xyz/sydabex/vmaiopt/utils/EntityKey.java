package xyz.sydabex.vmaiopt.utils;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A unique identifier for entities that provides comparison and hashing capabilities.
 * 
 * This class wraps an entity's UUID while maintaining a weak reference to the entity
 * itself. Equality, hashing and ordering are based on the UUID only.
 */
public final class EntityKey implements Comparable<EntityKey> {

    /**
     * Null for keys built from a UUID alone. It is weak, so a key kept in a collection does not
     * keep the entity reachable.
     */
    @Nullable private final WeakReference<Entity> entityRef;
    @NotNull private final UUID uniqueId;
    /**
     * Cached at construction; the UUID never changes, so neither does the hash.
     */
    private final int hashCode;

    private EntityKey(@NotNull Entity entity) {
        Objects.requireNonNull(entity, "Entity cannot be null");
        this.entityRef = new WeakReference<>(entity);
        this.uniqueId = entity.getUniqueId();
        this.hashCode = uniqueId.hashCode();
    }

    private EntityKey(@NotNull UUID uuid) {
        Objects.requireNonNull(uuid, "UUID cannot be null");
        this.entityRef = null;
        this.uniqueId = uuid;
        this.hashCode = uuid.hashCode();
    }

    /**
     * Creates an EntityKey from an Entity instance.
     * 
     * @param entity the entity to create a key from
     * @return a new EntityKey instance
     * @throws NullPointerException if entity is null
     */
    @NotNull
    public static EntityKey of(@NotNull Entity entity) {
        return new EntityKey(entity);
    }

    /**
     * Creates an EntityKey from a UUID, without an entity reference.
     * 
     * @param uuid the UUID of the entity
     * @return a new EntityKey instance
     * @throws NullPointerException if uuid is null
     */
    @NotNull
    public static EntityKey fromUUID(@NotNull UUID uuid) {
        return new EntityKey(uuid);
    }

    /**
     * Gets the entity associated with this key, if it is still reachable.
     * 
     * @return the entity, or null if there is no reference or it has been garbage collected
     */
    @Nullable
    public Entity getEntity() {
        return entityRef != null ? entityRef.get() : null;
    }

    /**
     * Checks if the associated entity is still valid (alive and in world).
     * 
     * @return true if the entity is valid, false otherwise
     */
    public boolean isValid() {
        Entity entity = getEntity();
        return entity != null && entity.isValid();
    }

    /**
     * Gets the UUID of this entity key.
     * 
     * @return the entity's UUID
     */
    @NotNull
    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * Gets the entity ID if the entity reference is available.
     * 
     * @return the entity ID, or -1 if entity is not available
     */
    public int getEntityId() {
        Entity entity = getEntity();
        // Also -1 when the entity has been garbage collected.
        return entity != null ? entity.getEntityId() : -1;
    }

    @Override
    public int compareTo(@NotNull EntityKey other) {
        Objects.requireNonNull(other, "Cannot compare to null EntityKey");
        // Consistent with equals: two keys compare as 0 exactly when their UUIDs are equal.
        return this.uniqueId.compareTo(other.uniqueId);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        // A key from of and a key from fromUUID with the same UUID are equal, even though only one
        // holds an entity reference.
        if (!(obj instanceof EntityKey other)) return false;
        return this.uniqueId.equals(other.uniqueId);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    @NotNull
    public String toString() {
        Entity entity = getEntity();
        return "EntityKey{" +
                "uuid=" + uniqueId +
                ", entityId=" + (entity != null ? entity.getEntityId() : "N/A") +
                ", valid=" + isValid() +
                ", hasReference=" + (entityRef != null) +
                '}';
    }

    /**
     * Builds "worldName:entityId" from the numeric entity ID, not the UUID, so the result differs
     * from the key identity. It throws NullPointerException for a null entity.
     */
    public static String generate(Entity entity) {
        return entity.getWorld().getName() + ":" + entity.getEntityId();
    }

}
