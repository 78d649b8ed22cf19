package xyz.sydabex.vmaiopt.utils;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only copy of an entity's identity and position, taken on the main thread.
 * The world name and coordinates are copied when built, so distanceSquared calls no server
 * method and may run off the main thread.
 */
public final class EntitySnapshot {

    private final UUID uuid;
    /** Null when the snapshot was built without a location or world. */
    @Nullable private final String worldName;
    private final double x;
    private final double y;
    private final double z;

    /**
     * @param uuid The entity's UUID
     * @param type The entity's type; no caller reads it back, so it is not kept
     * @param location Where the entity stands, or null
     * @param alive Passed as true by every caller and read by none; not kept
     */
    public EntitySnapshot(@NotNull UUID uuid, @NotNull EntityType type, @Nullable Location location, boolean alive) {
        this.uuid = uuid;
        this.worldName = location != null && location.getWorld() != null ? location.getWorld().getName() : null;
        this.x = location != null ? location.getX() : 0;
        this.y = location != null ? location.getY() : 0;
        this.z = location != null ? location.getZ() : 0;
    }

    @NotNull
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Squared distance to another snapshot; Double.MAX_VALUE across worlds or without a location,
     * which callers read as "no player".
     */
    public double distanceSquared(@NotNull EntitySnapshot other) {
        if (worldName == null || !worldName.equals(other.worldName)) {
            return Double.MAX_VALUE;
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
