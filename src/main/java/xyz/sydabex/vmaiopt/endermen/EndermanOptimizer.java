package xyz.sydabex.vmaiopt.endermen;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Master controller for Enderman optimization.
 *
 * Coordinates the TeleportThrottler and StareDetector to optimize
 * enderman behavior in the End dimension.
 *
 * Features:
 * - Conditional teleport throttling (10-40 ticks based on state)
 * - Stare detection with FOV check (32 block range)
 * - Population control: disable AI at >50 endermen in End
 * - Both systems run independently per entity
 */
public class EndermanOptimizer {

    private static final Logger LOGGER = Logger.getLogger(EndermanOptimizer.class.getName());

    // Population control threshold
    private static final int POPULATION_THRESHOLD = 50;

    // Core components
    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;
    private final TeleportThrottler teleportThrottler;
    private final StareDetector stareDetector;

    // Population control state
    private final Set<UUID> disabledEndermen;

    /**
     * Creates a new EndermanOptimizer.
     *
     * @param plugin the plugin instance
     */
    public EndermanOptimizer(@NotNull final vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.teleportThrottler = new TeleportThrottler(plugin);
        this.stareDetector = new StareDetector(plugin);
        this.disabledEndermen = new HashSet<>();
    }

    /**
     * Main optimization process.
     *
     * Processes all loaded endermen in the End dimension:
     * - Runs stare detection
     * - Throttles teleport checks
     * - Manages population control if >50 endermen in End
     */
    public void processOptimization() {
        try {
            // With the optimization off, endermen that population control made unaware get their
            // awareness back, and neither population pass runs.
            if (!settings.isEndermanOptimizationEnabled()) {
                clear();
                return;
            }

            // Get End dimension
            final World endWorld = getEndWorld();
            if (endWorld == null) {
                return;
            }

            // Count endermen in End
            int endermanCount = 0;
            // This pass only counts. Each control pass and the processing loop below fetch the
            // enderman list again, so they may see a slightly different set.
            for (final Entity entity : endWorld.getEntitiesByClass(Enderman.class)) {
                endermanCount++;
            }

            // Check if we should apply population control
            final boolean shouldControlPopulation = endermanCount > POPULATION_THRESHOLD;

            // One of the two passes runs on every cycle. While the count stays at 50 or below, the
            // disable pass restores any tracked endermen and empties the set each time.
            if (shouldControlPopulation) {
                enablePopulationControl(endWorld);
            } else {
                disablePopulationControl(endWorld);
            }

            // Process each enderman
            for (final Entity entity : endWorld.getEntitiesByClass(Enderman.class)) {
                if (entity instanceof Enderman enderman) {
                    processEnderman(enderman);
                }
            }

        } catch (Exception e) {
            // Every exception is logged here instead of reaching the scheduler that calls this
            // method.
            errorLogger.logError("Error in enderman optimization", e, "EndermanOptimizer.processOptimization");
        }
    }

    /**
     * Processes a single enderman.
     *
     * Applies both stare detection and teleport throttling.
     *
     * @param enderman the enderman to process
     */
    public void processEnderman(@NotNull final Enderman enderman) {
        // Both components catch their own exceptions, so a failure while throttling does not skip
        // stare detection.
        try {
            // Process teleport throttling
            teleportThrottler.process(enderman);

            // Process stare detection
            stareDetector.process(enderman);

        } catch (Exception e) {
            errorLogger.logError("Error processing enderman", e, "Enderman: " + enderman.getUniqueId());
        }
    }

    /**
     * Enables population control for endermen in the End.
     *
     * Disables AI for endermen with an even entity id.
     *
     * @param endWorld the End world
     */
    private void enablePopulationControl(@NotNull final World endWorld) {
        for (final Entity entity : endWorld.getEntitiesByClass(Enderman.class)) {
            if (entity instanceof Enderman enderman) {
                // Disable AI for roughly half of the endermen
                if (enderman.getEntityId() % 2 == 0) {
                    // Tracking by UUID keeps later cycles from calling setAware again on the same
                    // enderman. Entries leave the set only in disablePopulationControl or clear().
                    if (!disabledEndermen.contains(enderman.getUniqueId())) {
                        enderman.setAware(false);
                        disabledEndermen.add(enderman.getUniqueId());
                    }
                }
            }
        }

        if (settings.isDebugMode()) {
            LOGGER.fine(String.format("Enabled enderman population control: %d disabled", disabledEndermen.size()));
        }
    }

    /**
     * Disables population control, re-enabling AI for all disabled endermen.
     *
     * @param endWorld the End world
     */
    private void disablePopulationControl(@NotNull final World endWorld) {
        for (final Entity entity : endWorld.getEntitiesByClass(Enderman.class)) {
            if (entity instanceof Enderman enderman) {
                // Only tracked endermen still loaded in this world are made aware again. Those
                // whose chunk unloaded were restored then (restoreAwareness), so the set can be
                // emptied.
                if (disabledEndermen.contains(enderman.getUniqueId())) {
                    enderman.setAware(true);
                }
            }
        }
        disabledEndermen.clear();

        if (settings.isDebugMode()) {
            LOGGER.fine("Disabled enderman population control");
        }
    }

    /**
     * Makes an enderman that population control made unaware aware again and stops tracking it.
     * Called when its chunk unloads, since the restore pass only reaches loaded endermen.
     *
     * @param enderman the enderman being unloaded
     */
    public void restoreAwareness(@NotNull final Enderman enderman) {
        if (disabledEndermen.remove(enderman.getUniqueId())) {
            enderman.setAware(true);
        }
    }

    /**
     * Gets the End dimension.
     *
     * @return the End world, or null if not found
     */
    private World getEndWorld() {
        // The first world with the END environment wins, so any further End worlds are never
        // processed. The result is null when there is no End world.
        for (final World world : plugin.getServer().getWorlds()) {
            if (world.getEnvironment() == World.Environment.THE_END) {
                return world;
            }
        }
        return null;
    }

    /**
     * Gets the count of endermen with AI disabled for population control.
     *
     * @return the disabled enderman count
     */
    public int getDisabledCount() {
        return disabledEndermen.size();
    }

    /**
     * Clears all cached data.
     */
    public void clear() {
        // Re-enable AI for all disabled endermen before clearing
        final World endWorld = getEndWorld();
        if (endWorld != null) {
            // The disable pass restores AI before the set is emptied. With no End world, the set
            // is only emptied.
            disablePopulationControl(endWorld);
        }
        disabledEndermen.clear();
    }

    /**
     * Gets the teleport throttler.
     *
     * @return the teleport throttler
     */
    @NotNull
    public TeleportThrottler getTeleportThrottler() {
        return teleportThrottler;
    }

    /**
     * Gets the stare detector.
     *
     * @return the stare detector
     */
    @NotNull
    public StareDetector getStareDetector() {
        return stareDetector;
    }
}
