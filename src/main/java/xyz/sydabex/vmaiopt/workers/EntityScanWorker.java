/*
 * Turns one entity into a ScanData snapshot used to decide whether its AI should be optimized.
 * scan first filters the entity through isValidForScan, then finds the distance to the nearest
 * player in the same world and compares it with the configured disable-AI distance. It also
 * classifies the mob and scores a priority from distance bands plus a type bonus. The settings
 * singleton is read once, at construction.
 */
package xyz.sydabex.vmaiopt.workers;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.utils.MobClassification;

public class EntityScanWorker {
    
    private final Settings settings;
    
    public EntityScanWorker() {
        this.settings = Settings.getInstance();
    }
    
    /**
     * Returns null for entities that fail isValidForScan, so callers must check; the LivingEntity
     * cast below relies on that check rejecting non-living entities.
     */
    public ScanData scan(Entity entity) {
        if (!isValidForScan(entity)) {
            return null;
        }
        
        LivingEntity living = (LivingEntity) entity;
        double minDistance = calculateMinPlayerDistance(entity);
        // With no players in the world the distance is Double.MAX_VALUE, so the mob is marked for
        // optimization against any finite setting.
        boolean shouldOptimize = minDistance > settings.getDisableAiDistance();
        MobClassification.MobType mobType = MobClassification.classify(entity);
        
        return new ScanData(
            entity.getUniqueId(),
            entity.getType(),
            mobType,
            minDistance,
            shouldOptimize,
            calculatePriority(living, minDistance, mobType),
            entity.getLocation()
        );
    }
    
    public double calculateDistance(Entity entity, Player player) {
        Objects.requireNonNull(entity, "Entity cannot be null");
        Objects.requireNonNull(player, "Player cannot be null");
        
        // Location.distance throws for locations in different worlds, so cross-world pairs report
        // Double.MAX_VALUE and never count as nearest.
        if (!entity.getWorld().equals(player.getWorld())) {
            return Double.MAX_VALUE;
        }
        return entity.getLocation().distance(player.getLocation());
    }
    
    public double calculateMinPlayerDistance(Entity entity) {
        if (entity.getWorld().getPlayers().isEmpty()) {
            return Double.MAX_VALUE;
        }
        
        double min = Double.MAX_VALUE;
        // The loop stops at the first player closer than 16 blocks, so the result is then that
        // player's distance, which is below 16 but not necessarily the smallest.
        for (Player player : entity.getWorld().getPlayers()) {
            double dist = calculateDistance(entity, player);
            if (dist < min) {
                min = dist;
            }
            if (min < 16) break; // Optimization
        }
        return min;
    }
    
    public boolean isValidForScan(Entity entity) {
        if (entity == null || !entity.isValid()) {
            return false;
        }
        if (!(entity instanceof LivingEntity)) {
            return false;
        }
        if (entity instanceof Player) {
            return false;
        }
        // Exclusion keys are the lowercase enum name, for example zombie for EntityType.ZOMBIE.
        if (settings.isMobExcluded(entity.getType().name().toLowerCase())) {
            return false;
        }
        // Bosses are rejected here, so scan never produces data for them.
        if (MobClassification.classify(entity) == MobClassification.MobType.BOSS) {
            return false;
        }
        return true;
    }
    
    /**
     * Example: a hostile mob 40 blocks away scores 50 + 30 = 80; at 128 blocks or more no band
     * applies, so the same mob scores only 30.
     */
    private double calculatePriority(LivingEntity entity, double distance, MobClassification.MobType type) {
        double priority = 0.0;
        
        // Priority bands
        if (distance < 32) {
            priority += 100;
        } else if (distance < 64) {
            priority += 50;
        } else if (distance < 128) {
            priority += 25;
        }
        
        // Type bonuses
        if (type != null) {
            priority += switch (type) {
                case HOSTILE -> 30;
                case NEUTRAL -> 20;
                case PASSIVE -> 10;
                case VILLAGER -> 25;
                case ENDERMAN -> 35; // High priority
                default -> 5;
            };
        }
        
        return priority;
    }
    
    public record ScanData(
        UUID entityId,
        EntityType entityType,
        MobClassification.MobType mobType,
        double minPlayerDistance,
        boolean shouldOptimize,
        double priority,
        Location location
    ) {
        public boolean isInOptimizationRange() {
            return shouldOptimize;
        }
        
        /**
         * The snapshot holds only while the entity stays in the same world and chunk as when it
         * was scanned; a null location on either side counts as stale.
         */
        public boolean isValid(Location currentLocation) {
            if (currentLocation == null || location == null) {
                return false;
            }
            return location.getWorld().equals(currentLocation.getWorld())
                && location.getChunk().equals(currentLocation.getChunk());
        }
    }
}
