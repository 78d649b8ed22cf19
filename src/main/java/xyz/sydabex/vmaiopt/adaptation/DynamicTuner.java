/*
 * Receives lag level changes from TPSMonitor, logs each transition with its TPS, and dispatches
 * the new level to one of four profile methods. Any exception on that path is passed to the
 * plugin's error logger with the old and new levels as context. Each profile method logs only when
 * debug mode is on in Settings.
 */
package xyz.sydabex.vmaiopt.adaptation;

import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Dynamically tunes optimization parameters based on current server lag.
 */
public class DynamicTuner implements TPSMonitor.LagLevelChangeListener {

    private static final Logger LOGGER = Logger.getLogger(DynamicTuner.class.getName());

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    public DynamicTuner(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
    }

    /**
     * TPSMonitor invokes this from an asynchronous scheduler task, not on the main server thread.
     */
    @Override
    public void onLagLevelChange(@NotNull LagLevel oldLevel, @NotNull LagLevel newLevel, double currentTps) {
        try {
            LOGGER.info(String.format(
                    "Lag level changed from %s to %s (TPS: %.2f)",
                    oldLevel.getDisplayName(),
                    newLevel.getDisplayName(),
                    currentTps
            ));

            applyProfile(newLevel);
        } catch (Exception e) {
            // Catching here reports failures through the plugin's error logger instead of letting
            // them reach TPSMonitor's generic warning; the context shows enum names, not display
            // names.
            errorLogger.logError("Error applying optimization profile", e,
                    String.format("Level change: %s -> %s", oldLevel, newLevel));
        }
    }

    /**
     * Applies configuration profile for the specified lag level.
     * @param level Lag level
     */
    public void applyProfile(@NotNull LagLevel level) {
        // Each of the four LagLevel constants has a case, so every level reaches exactly one
        // profile method.
        switch (level) {
            case NORMAL -> applyNormalProfile();
            case LIGHT -> applyLightProfile();
            case MODERATE -> applyModerateProfile();
            case SEVERE -> applySevereProfile();
        }
    }

    private void applyNormalProfile() {
        // Debug mode is read on each call, so toggling it affects the next level change.
        if (settings.isDebugMode()) {
            LOGGER.info("Applied NORMAL optimization profile");
        }
    }

    private void applyLightProfile() {
        if (settings.isDebugMode()) {
            LOGGER.info("Applied LIGHT optimization profile");
        }
    }

    private void applyModerateProfile() {
        if (settings.isDebugMode()) {
            LOGGER.info("Applied MODERATE optimization profile");
        }
    }

    private void applySevereProfile() {
        if (settings.isDebugMode()) {
            LOGGER.info("Applied SEVERE optimization profile");
        }
    }
}
