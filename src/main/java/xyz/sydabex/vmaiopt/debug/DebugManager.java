/*
 * Routes debug output from the optimisation code to the plugin's logger and feeds each accepted
 * event into a MetricsAggregator that this manager owns. The master enabled flag in DebugConfig
 * gates all logging and metric recording. The two finer flags only decide whether AI actions and
 * optimisations are also written as log lines, so metrics keep counting when those lines are
 * switched off. Messages are built with ChatColor prefixes and stripped of color codes before they
 * reach the logger. The config is read on every call, so changes made through its setters take
 * effect immediately.
 */
package xyz.sydabex.vmaiopt.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public class DebugManager {


    private final JavaPlugin plugin;


    private final Logger logger;


    private final DebugConfig config;


    private final MetricsAggregator metrics;

    /**
     * Both arguments are required; the logger is taken from the plugin once, and each manager
     * creates its own aggregator.
     */
    public DebugManager(JavaPlugin plugin, DebugConfig config) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (config == null) {
            throw new IllegalArgumentException("DebugConfig cannot be null");
        }
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.config = config;
        this.metrics = new MetricsAggregator();
    }

    public boolean isEnabled() {
        return config.isEnabled();
    }

    public boolean isLogAIActionsEnabled() {
        return config.isLogAIActions();
    }

    public boolean isLogOptimizationsEnabled() {
        return config.isLogOptimizations();
    }

    public void logAIAction(String actionType, Entity entity, String details) {
        // Arguments are validated before the enabled check, so a null type or null details throws
        // even when debugging is off.
        if (actionType == null) {
            throw new IllegalArgumentException("Action type cannot be null");
        }
        if (details == null) {
            throw new IllegalArgumentException("Details cannot be null");
        }

        if (!isEnabled()) {
            return;
        }


        // Counted whenever debugging is enabled, independent of the logAIActions flag.
        metrics.recordAction(actionType);


        if (isLogAIActionsEnabled()) {
            String entityInfo = formatEntityInfo(entity);
            String message = String.format(
                    "[AI] %s | Entity: %s | %s",
                    actionType,
                    entityInfo,
                    details
            );
            log(Level.INFO, ChatColor.AQUA + message);
        }
    }

    public void logOptimization(String optimizationType, int affectedCount, double tpsSaved) {
        if (optimizationType == null) {
            throw new IllegalArgumentException("Optimization type cannot be null");
        }
        if (affectedCount < 0) {
            throw new IllegalArgumentException("Affected count cannot be negative");
        }

        if (!isEnabled()) {
            return;
        }


        metrics.recordOptimization(optimizationType, affectedCount, tpsSaved);


        if (isLogOptimizationsEnabled()) {
            String message = String.format(
                    "[OPTIMIZE] %s | Affected: %d | TPS Saved: %.3f",
                    optimizationType,
                    affectedCount,
                    tpsSaved
            );
            log(Level.INFO, ChatColor.GREEN + message);
        }
    }

    public void logWarning(String message) {
        if (!isEnabled()) {
            return;
        }
        log(Level.WARNING, ChatColor.YELLOW + "[WARN] " + message);
    }

    public void logError(String message, Throwable throwable) {
        if (!isEnabled()) {
            return;
        }
        log(Level.SEVERE, ChatColor.RED + "[ERROR] " + message);
        // The stack trace goes through Throwable.printStackTrace to standard error, not through
        // the plugin logger.
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }

    public MetricsAggregator getMetrics() {
        return metrics;
    }

    public void logReport() {
        if (!isEnabled()) {
            return;
        }

        String[] reportLines = metrics.getReport();
        log(Level.INFO, ChatColor.GOLD + "========== vMaiopt Debug Report ==========");
        for (String line : reportLines) {
            log(Level.INFO, ChatColor.GOLD + line);
        }
        log(Level.INFO, ChatColor.GOLD + "==========================================");
    }

    public void resetMetrics() {
        // Unlike the other logging methods, the reset and its confirmation line happen even when
        // debugging is disabled.
        metrics.reset();
        log(Level.INFO, ChatColor.YELLOW + "[DEBUG] Metrics have been reset");
    }

    private String formatEntityInfo(Entity entity) {
        if (entity == null) {
            return "UNKNOWN";
        }
        // Shows the entity type and the first 8 characters of its UUID string, e.g.
        // ZOMBIE[1a2b3c4d]; a null entity yields UNKNOWN.
        return String.format("%s[%s]",
                entity.getType().name(),
                entity.getUniqueId().toString().substring(0, 8));
    }

    /**
     * Color codes added by callers are removed here, so the console and log file receive plain
     * text at the given level.
     */
    private void log(Level level, String message) {
        logger.log(level, ChatColor.stripColor(message));
    }
}
