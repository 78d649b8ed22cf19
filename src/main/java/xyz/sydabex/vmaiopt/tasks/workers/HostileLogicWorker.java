package xyz.sydabex.vmaiopt.tasks.workers;

import java.util.logging.Logger;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.ai.SmartTargeting;
import xyz.sydabex.vmaiopt.ai.TargetingSystem;
import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Worker that checks hostile mob target state and asks the targeting system for a new target when needed.
 * 
 * <ul>
 *   <li>Validates current target state</li>
 *   <li>Drops targets that are invalid, dead or out of range</li>
 *   <li>Requests a new optimal target from the targeting system</li>
 * </ul>
 */
public class HostileLogicWorker {
    private static final Logger LOGGER = Logger.getLogger(HostileLogicWorker.class.getName());
    
    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;
    private final TargetingSystem targetingSystem;
    private final SmartTargeting smartTargeting;
    
    public HostileLogicWorker(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.targetingSystem = plugin.getTargetingSystem();
        this.smartTargeting = new SmartTargeting(plugin);
    }
    
    /**
     * Process a single hostile mob's logic.
     * 
     * @param mob The hostile mob to process
     */
    public void process(@NotNull Mob mob) {
        try {
            // Removed or dead mobs are skipped before any target lookup or pathfinding work.
            if (!mob.isValid() || mob.isDead()) {
                return;
            }
            
            updateTarget(mob);
            
            // Trigger pathfinding if due
            if (shouldTriggerPathfinding(mob)) {
                triggerPathfinding(mob);
            }
            
        } catch (Exception e) {
            // Exceptions are logged with the mob type and never rethrown, so a failure for one mob
            // does not reach the caller.
            errorLogger.logError("Error in hostile logic worker", e, 
                                 "Mob: " + mob.getType());
        }
    }
    
    /**
     * Update target for a mob.
     * 
     * @param mob The mob to update
     */
    private void updateTarget(@NotNull Mob mob) {
        // Get current target
        LivingEntity currentTarget = mob.getTarget();
        
        if (currentTarget != null) {
            // Validate target
            if (!currentTarget.isValid() || currentTarget.isDead()) {
                // Remove invalid target
                mob.setTarget(null);
                // The target is cleared first, so the dropped target is gone even when no
                // targeting system is available.
                findNewTarget(mob);
            } else if (!isTargetInRange(mob, currentTarget)) {
                // Target too far, find new one
                mob.setTarget(null);
                findNewTarget(mob);
            }
            // Otherwise, keep current target
        } else {
            // No target, find new one
            findNewTarget(mob);
        }
    }
    
    /**
     * Find a new target for the mob.
     * 
     * @param mob The mob to find target for
     */
    private void findNewTarget(@NotNull Mob mob) {
        // The targeting system may be null; the mob is then left with no target.
        if (targetingSystem != null) {
            targetingSystem.setOptimalTarget(mob);
        }
    }
    
    /**
     * Check if target is within acceptable range.
     * 
     * @param mob The mob
     * @param target The target
     * @return true if in range
     */
    private boolean isTargetInRange(@NotNull Mob mob, @NotNull LivingEntity target) {
        // Compared squared to avoid a square root: 32 * 32 = 1024, so a target at squared distance
        // 1025 is dropped. distanceSquared throws if the two are in different worlds, which ends
        // up in process's catch.
        double maxRange = 32.0;
        
        return mob.getLocation().distanceSquared(target.getLocation()) <= maxRange * maxRange;
    }
    
    /**
     * Check if pathfinding should be triggered.
     * 
     * @param mob The mob
     * @return true if pathfinding should run
     */
    private boolean shouldTriggerPathfinding(@NotNull Mob mob) {
        // If mob doesn't have target, no pathfinding
        if (mob.getTarget() == null) {
            return false;
        }
        
        // Stagger pathfinding based on mob ID and tick
        int stagger = Math.abs(mob.getUniqueId().hashCode()) % 10;
        // Each mob fires on one tick in ten, phased by its UUID hash; with stagger 3 it runs at
        // ticksLived 3, 13, 23 and so on.
        return mob.getTicksLived() % 10 == stagger;
    }
    
    /**
     * Pathfinding hook for a mob.
     * 
     * @param mob The mob
     */
    private void triggerPathfinding(@NotNull Mob mob) {
        // Intentionally left empty.
    }
}
