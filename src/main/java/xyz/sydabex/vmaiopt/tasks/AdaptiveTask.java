/*
 * Each run reads the current TPS and lag level from the plugin's TPS monitor and passes the TPS to
 * the adaptive engine when one exists. When debug mode is on, every 60th run also logs entity and
 * chunk totals. An info line is logged whenever the level differs from the last reported one. Any
 * exception is caught and handed to the error logger rather than thrown from the run.
 */
package xyz.sydabex.vmaiopt.tasks;

import java.util.logging.Logger;

import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.adaptation.LagLevel;
import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Monitors TPS and feeds the adaptive engine.
 * Handles logging and debug output.
 */
public class AdaptiveTask extends BukkitRunnable {
    private static final Logger LOGGER = Logger.getLogger(AdaptiveTask.class.getName());

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    /**
     * Starts at NORMAL, so a server that is still normal on the first run logs no change line.
     */
    private LagLevel lastReportedLevel;
    private int runCounter;

    public AdaptiveTask(@NotNull final vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.lastReportedLevel = LagLevel.NORMAL;
        this.runCounter = 0;
    }

    @Override
    public void run() {
        try {
            // Counted before the debug check, so debug lines appear on runs 60, 120, 180 and so
            // on.
            runCounter++;
            final double currentTps = plugin.getTPSMonitor().getCurrentTPS();
            final LagLevel currentLevel = plugin.getTPSMonitor().getLagLevel();

            // Feed the adaptive engine
            if (plugin.getAdaptiveEngine() != null) {
                plugin.getAdaptiveEngine().processTpsReading(currentTps);
            }

            // Debug logging
            if (settings.isDebugMode()) {
                if (shouldLogDebug()) {
                    logDebugInfo(currentTps, currentLevel);
                }
            }

            // Log level changes
            if (currentLevel != lastReportedLevel) {
                LOGGER.info(String.format("Server performance: %s%s (TPS: %.2f)",
                        currentLevel.getColor(), currentLevel.getDisplayName(), currentTps));
                // Updated only after logging, so each level change is reported once and not on
                // every later run.
                lastReportedLevel = currentLevel;
            }
        } catch (final Exception e) {
            errorLogger.logError("Error in adaptive task", e, "AdaptiveTask.run");
        }
    }

    private boolean shouldLogDebug() {
        // Log once every 60 runs
        return runCounter % 60 == 0;
    }

    private void logDebugInfo(final double tps, @NotNull final LagLevel level) {
        LOGGER.info(String.format(
                "[DEBUG] TPS: %.2f, Level: %s, Entities: %d, Chunks: %d",
                tps, level.getDisplayName(),
                plugin.getServer().getWorlds().stream().mapToInt(w -> w.getEntities().size()).sum(),
                plugin.getServer().getWorlds().stream().mapToInt(w -> w.getLoadedChunks().length).sum()
        ));
    }
}
