package xyz.sydabex.vmaiopt.tasks;

import java.util.logging.Logger;

import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.endermen.EndermanOptimizer;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Periodic task that runs enderman optimization.
 * Delegates to the EndermanOptimizer for actual processing.
 */
public class EndermanCleanupTask extends BukkitRunnable {
    private static final Logger LOGGER = Logger.getLogger(EndermanCleanupTask.class.getName());

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;
    private final EndermanOptimizer endermanOptimizer;

    public EndermanCleanupTask(@NotNull final vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        // The optimizer is read once at construction. If it is null then, every run is a no-op.
        this.endermanOptimizer = plugin.getEndermanOptimizer();
    }

    @Override
    public void run() {
        try {
            // The setting is read on each run, so toggling it takes effect without restarting the
            // task. While it is off, endermen that population control made unaware are restored.
            if (!settings.isEndermanOptimizationEnabled()) {
                if (endermanOptimizer != null) {
                    endermanOptimizer.clear();
                }
                return;
            }

            if (endermanOptimizer != null) {
                endermanOptimizer.processOptimization();

                if (settings.isDebugMode()) {
                    // FINE messages are visible only if the logger level is lowered below the
                    // java.util.logging default of INFO.
                    LOGGER.fine("Enderman cleanup complete. Disabled: " + endermanOptimizer.getDisabledCount());
                }
            }
        } catch (final Exception e) {
            errorLogger.logError("Error in enderman cleanup task", e, "EndermanCleanupTask.run");
        }
    }
}
