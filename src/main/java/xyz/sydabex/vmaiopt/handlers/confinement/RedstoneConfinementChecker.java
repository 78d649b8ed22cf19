package xyz.sydabex.vmaiopt.handlers.confinement;

import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.redstone.RedstoneActivityListener;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Treats an entity as confined when redstone was active within the configured check radius in
 * the last few seconds, as in a redstone-driven trap.
 *
 * @see ConfinementHandler.ConfinementChecker
 */
public class RedstoneConfinementChecker implements ConfinementHandler.ConfinementChecker {

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    /**
     * Creates a new RedstoneConfinementChecker.
     *
     * @param plugin The main plugin instance
     */
    public RedstoneConfinementChecker(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
    }

    @Override
    public boolean isConfined(@NotNull Entity entity) {
        try {
            if (!settings.isConfinementDetectionEnabled()) {
                return false;
            }

            // The radius is confinement.check-radius; activity older than the listener's expiry
            // no longer counts.
            return RedstoneActivityListener.isNearActiveRedstone(entity.getLocation(),
                settings.getConfinementCheckRadius());

        } catch (Exception e) {
            // Exceptions are logged and treated as not confined.
            errorLogger.logError("Error checking redstone confinement", e,
                "Entity: " + entity.getType());
            return false;
        }
    }

    @Override
    @NotNull
    public String getType() {
        return "REDSTONE";
    }
}
