package xyz.sydabex.vmaiopt.ai.core;

import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the state of a single entity for AI optimization.
 * Stores information about whether AI is enabled, the last known distance to players,
 * and when the AI was disabled (for debugging and metrics purposes).
 *
 * This class is designed to be lightweight and thread-safe for concurrent access.
 */
public final class EntityState {
    /**
     * Every mutable field is volatile, so each write is visible to other threads once made. No
     * method takes a lock.
     */
    private final UUID uuid;
    private final EntityType entityType;
    private volatile boolean aiEnabled;
    private volatile double lastPlayerDistance;
    private volatile long disabledTimestamp;
    private volatile String reason;
    private volatile boolean inFarmMode;
    private volatile boolean isConfined;

    /**
     * Creates a new EntityState with default values.
     *
     * @param uuid The unique identifier of the entity
     * @param entityType The type of the entity
     */
    public EntityState(@NotNull UUID uuid, @NotNull EntityType entityType) {
        this.uuid = uuid;
        this.entityType = entityType;
        // New states start enabled, which lets the first disableAI call on a fresh entity go
        // ahead.
        this.aiEnabled = true;
        // -1 means no distance has been recorded yet, matching the -1 the services use for "no
        // player".
        this.lastPlayerDistance = -1;
        this.disabledTimestamp = 0;
        this.reason = null;
        this.inFarmMode = false;
        this.isConfined = false;
    }

    /**
     * Gets the unique identifier of the entity.
     *
     * @return The entity UUID
     */
    @NotNull
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Gets the type of the entity.
     *
     * @return The entity type
     */
    @NotNull
    public EntityType getEntityType() {
        return entityType;
    }

    /**
     * Checks if AI is currently enabled for this entity.
     *
     * @return true if AI is enabled
     */
    public boolean isAiEnabled() {
        return aiEnabled;
    }

    /**
     * Sets whether AI is enabled for this entity.
     *
     * @param aiEnabled true to enable AI, false to disable
     */
    public void setAiEnabled(boolean aiEnabled) {
        // Unlike disable and enable, this leaves the reason and timestamp as they are.
        this.aiEnabled = aiEnabled;
    }

    /**
     * Gets the last known distance to the nearest player.
     * A value of -1 indicates no player has been detected nearby.
     *
     * @return The distance in blocks, or -1 if no player detected
     */
    public double getLastPlayerDistance() {
        return lastPlayerDistance;
    }

    /**
     * Sets the last known distance to the nearest player.
     *
     * @param lastPlayerDistance The distance in blocks
     */
    public void setLastPlayerDistance(double lastPlayerDistance) {
        // AIDisableService calls this only with non-negative distances, so -1 is seen only before
        // the first recording.
        this.lastPlayerDistance = lastPlayerDistance;
    }

    /**
     * Gets the timestamp when AI was disabled (in milliseconds).
     *
     * @return The timestamp, or 0 if AI is currently enabled
     */
    public long getDisabledTimestamp() {
        return disabledTimestamp;
    }

    /**
     * Sets the timestamp when AI was disabled.
     *
     * @param disabledTimestamp The timestamp in milliseconds
     */
    public void setDisabledTimestamp(long disabledTimestamp) {
        this.disabledTimestamp = disabledTimestamp;
    }

    /**
     * Gets the reason why AI was disabled.
     *
     * @return The disable reason, or null if AI is enabled
     */
    @Nullable
    public String getReason() {
        return reason;
    }

    /**
     * Sets the reason why AI was disabled.
     *
     * @param reason The disable reason
     */
    public void setReason(@Nullable String reason) {
        this.reason = reason;
    }

    /**
     * Checks if the entity is currently in farm mode.
     * Farm mode entities have AI disabled regardless of distance.
     *
     * @return true if the entity is in farm mode
     */
    public boolean isInFarmMode() {
        return inFarmMode;
    }

    /**
     * Sets whether the entity is in farm mode.
     *
     * @param inFarmMode true if the entity is in farm mode
     */
    public void setInFarmMode(boolean inFarmMode) {
        this.inFarmMode = inFarmMode;
    }

    /**
     * Checks if the entity is confined in a small area.
     * Confined entities have AI disabled regardless of distance.
     *
     * @return true if the entity is confined
     */
    public boolean isConfined() {
        return isConfined;
    }

    /**
     * Sets whether the entity is confined.
     *
     * @param confined true if the entity is in a confined space
     */
    public void setConfined(boolean confined) {
        this.isConfined = confined;
    }

    /**
     * Marks the entity as having AI disabled with a specific reason.
     * Sets the timestamp to the current system time.
     *
     * @param reason The reason for disabling AI
     */
    public void disable(@NotNull String reason) {
        this.aiEnabled = false;
        this.reason = reason;
        // Wall-clock milliseconds; 0 is reserved for "enabled", and enable() resets to it.
        this.disabledTimestamp = System.currentTimeMillis();
    }

    /**
     * Marks the entity as having AI enabled.
     * Clears the reason and disabled timestamp.
     */
    public void enable() {
        this.aiEnabled = true;
        this.reason = null;
        this.disabledTimestamp = 0;
    }

    @Override
    public String toString() {
        // The -1 sentinel prints as -1.0, and a null reason prints as "null".
        return String.format("EntityState{type=%s, ai=%s, distance=%.1f, reason=%s, farmMode=%s, confined=%s}",
                entityType, aiEnabled, lastPlayerDistance, reason, inFarmMode, isConfined);
    }
}
