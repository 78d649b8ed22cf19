package xyz.sydabex.vmaiopt.ai.pathfinding;

import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Creature;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.utils.MobClassification;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Pathfinding engine coordinator.
 *
 * Lightweight orchestration layer that dispatches to category-based
 * pathfinding strategies without taking over Minecraft pathfinding.
 *
 * <h3>Architecture:</h3>
 * <ul>
 *   <li>Does NOT replace Paper/Mojang pathfinding</li>
 *   <li>Acts as a decision coordinator</li>
 *   <li>Delegates to PassivePathStrategy / HostilePathStrategy</li>
 *   <li>Uses Bukkit/Paper API only (no NMS)</li>
 * </ul>
 */
public class PathfindingEngine {

    private static final Logger LOGGER = Logger.getLogger(PathfindingEngine.class.getName());

    /** Maximum blocks for passive random movement. */
    public static final int PASSIVE_MOVE_BLOCKS = 5;

    /** Interval between passive movement attempts (ticks). */
    public static final int PASSIVE_MOVE_INTERVAL_TICKS = 300;

    /** Recalculation interval for hostile mobs (ticks). */
    public static final int HOSTILE_RECALC_INTERVAL = 10;

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    // Category-specific strategies
    private final PassivePathStrategy passiveStrategy;
    private final HostilePathStrategy hostileStrategy;

    /**
     * Creates a new PathfindingEngine.
     *
     * @param plugin The vMaiopt plugin instance
     */
    public PathfindingEngine(@NotNull vMaiopt plugin) {
        // The strategies read their own private constants (radius 5, interval 300, recheck 10),
        // not the public constants above, so changing those alone has no effect.
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();

        // Initialize strategies
        this.passiveStrategy = new PassivePathStrategy(plugin);
        this.hostileStrategy = new HostilePathStrategy(plugin);
    }

    /**
     * Processes pathfinding for an entity.
     * Dispatches to the appropriate strategy based on mob classification.
     *
     * @param entity The living entity
     */
    public void processPathfinding(@NotNull LivingEntity entity) {
        try {
            // Invalid or dead entities are skipped before classification.
            if (!entity.isValid() || entity.isDead()) {
                return;
            }

            // Classify entity and delegate to appropriate handler
            MobClassification.MobType type = MobClassification.classify(entity);

            // Any classification not listed falls through to default and is left alone.
            switch (type) {
                case PASSIVE:
                    processPassivePathfinding(entity);
                    break;
                case HOSTILE:
                // Neutral mobs share the hostile state machine, so they also go after the nearest
                // player within 32 blocks.
                case NEUTRAL:
                    // Both hostile and neutral use same logic
                    processHostilePathfinding(entity);
                    break;
                case VILLAGER:
                    // Villagers have custom pathfinding - do not interfere
                    processVillagerPathfinding(entity);
                    break;
                default:
                    // Other entities are not optimized
                    // Default Paper behavior applies
                    break;
            }

        } catch (Exception e) {
            errorLogger.logError("Error in pathfinding engine", e,
                "Entity: " + entity.getType() + " at " + entity.getLocation());
        }
    }

    /**
     * Processes pathfinding for passive mobs.
     *
     * @param entity The passive entity
     */
    private void processPassivePathfinding(@NotNull LivingEntity entity) {
        // A passive entity that is not a Creature is skipped. Only the cooldown set inside
        // calculateNextMove takes effect here; the returned location is not passed on.
        if (!(entity instanceof Creature creature)) {
            return;
        }

        // Delegate to passive strategy
        passiveStrategy.calculateNextMove(creature);
    }

    /**
     * Processes pathfinding for hostile mobs.
     *
     * @param entity The hostile entity
     */
    private void processHostilePathfinding(@NotNull LivingEntity entity) {
        // Mob is required for setTarget and setRotation.
        if (!(entity instanceof Mob mob)) {
            return;
        }

        // Delegate to hostile strategy
        hostileStrategy.update(mob);
    }

    /**
     * Processes pathfinding for villagers.
     * Custom villager pathfinding is intentionally not modified.
     *
     * @param entity The villager entity
     */
    private void processVillagerPathfinding(@NotNull LivingEntity entity) {
        // Intentionally do nothing - let Paper handle villager pathfinding
    }

    /**
     * Moves an entity to a specific location.
     * Movement is not controlled here; this always returns false.
     *
     * @param entity The entity
     * @param target The target location
     * @param speed Movement speed
     * @return true if movement started
     */
    public boolean moveTo(@NotNull LivingEntity entity,
                          @NotNull Location target,
                          double speed) {
        // Always returns false without reading its arguments.
        return false;
    }

    /**
     * Checks if an entity is currently following a path.
     *
     * @param entity The entity
     * @return true if the entity has an active path (always false here)
     */
    public boolean hasPath(@NotNull LivingEntity entity) {
        // Returns false on every path.
        try {
            if (!(entity instanceof Creature)) {
                return false;
            }
            // Path state is not tracked
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops the current path for an entity.
     *
     * @param entity The entity
     */
    public void stopPath(@NotNull LivingEntity entity) {
        // Performs no action for any entity.
        try {
            if (entity instanceof Creature) {
                // Path control is not performed
            }
        } catch (Exception e) {
            errorLogger.logError("Error stopping path", e, "Entity: " + entity.getType());
        }
    }

    /**
     * Gets the passive path strategy.
     *
     * @return The passive strategy
     */
    @NotNull
    public PassivePathStrategy getPassiveStrategy() {
        return passiveStrategy;
    }

    /**
     * Gets the hostile path strategy.
     *
     * @return The hostile strategy
     */
    @NotNull
    public HostilePathStrategy getHostileStrategy() {
        return hostileStrategy;
    }
}
