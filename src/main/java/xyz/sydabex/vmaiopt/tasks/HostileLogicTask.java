package xyz.sydabex.vmaiopt.tasks;

import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.ai.pathfinding.HostilePathStrategy;
import xyz.sydabex.vmaiopt.ai.pathfinding.PathfindingEngine;
import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.utils.MobClassification;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Periodic task that updates pathfinding logic for hostile and neutral mobs.
 * Idle mobs are only processed on every second run, so every 20 ticks.
 */
public class HostileLogicTask extends BukkitRunnable {
    private static final Logger LOGGER = Logger.getLogger(HostileLogicTask.class.getName());

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;
    private final PathfindingEngine pathfindingEngine;
    private int runCount;

    public HostileLogicTask(@NotNull final vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        // The engine is read once at construction. If it is null, each mob is only classified and
        // then skipped.
        this.pathfindingEngine = plugin.getPathfindingEngine();
    }

    @Override
    public void run() {
        try {
            runCount++;
            for (final World world : plugin.getServer().getWorlds()) {
                for (final LivingEntity entity : world.getLivingEntities()) {
                    if (!shouldProcessEntity(entity)) {
                        continue;
                    }

                    processHostileMob(entity);
                }
            }
        } catch (final Exception e) {
            errorLogger.logError("Error in hostile logic task", e, "HostileLogicTask.run");
        }
    }

    private boolean shouldProcessEntity(@NotNull final LivingEntity entity) {
        // Every living entity in every world is classified on every run, whatever its state.
        final MobClassification.MobType type = MobClassification.classify(entity);
        return type == MobClassification.MobType.HOSTILE || type == MobClassification.MobType.NEUTRAL;
    }

    private void processHostileMob(@NotNull final LivingEntity entity) {
        try {
            if (!(entity instanceof Mob mob)) {
                return;
            }

            // Get current state
            HostilePathStrategy.State state = null;
            if (pathfindingEngine != null) {
                // The state stays null without an engine. Null never equals IDLE, so the idle
                // throttle then never applies.
                state = pathfindingEngine.getHostileStrategy().getCurrentState(mob);
            }

            // Skip idle mobs most of the time - they don't need fast polling
            if (state == HostilePathStrategy.State.IDLE && runCount % 2 != 0) {
                // An idle mob continues only on every second run of this 10-tick task, so every
                // 20 ticks.
                return;
            }

            // Process pathfinding for this mob
            if (pathfindingEngine != null) {
                pathfindingEngine.processPathfinding(entity);
            }
        } catch (final Exception e) {
            // The catch is per mob, so one failure does not stop the remaining entities in the
            // loop.
            errorLogger.logError("Error processing hostile mob", e,
                    "Entity: " + entity.getType());
        }
    }
}
