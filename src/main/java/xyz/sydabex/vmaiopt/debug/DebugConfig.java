/*
 * Holds the debug switches and the log interval, read from and written back to a Bukkit
 * configuration section under the keys enabled, logAIActions, logOptimizations and
 * logIntervalMinutes. load falls back to the defaults when given no section, and otherwise reads
 * each key with its default as the fallback. save writes the current values back under the same
 * keys, so a save followed by a load yields the same state. The interval is clamped to 1–60
 * minutes both when loaded and when set.
 */
package xyz.sydabex.vmaiopt.debug;

import org.bukkit.configuration.ConfigurationSection;

public class DebugConfig {

    private static final boolean DEFAULT_ENABLED = false;

    private static final boolean DEFAULT_LOG_AI_ACTIONS = false;

    private static final boolean DEFAULT_LOG_OPTIMIZATIONS = true;

    private static final int DEFAULT_LOG_INTERVAL_MINUTES = 1;

    private static final int MIN_LOG_INTERVAL = 1;

    private static final int MAX_LOG_INTERVAL = 60;

    /**
     * The field initialisers match the defaults, so an instance that is never loaded behaves like
     * one loaded from a null section.
     */
    private boolean enabled = DEFAULT_ENABLED;

    private boolean logAIActions = DEFAULT_LOG_AI_ACTIONS;

    private boolean logOptimizations = DEFAULT_LOG_OPTIMIZATIONS;

    private int logIntervalMinutes = DEFAULT_LOG_INTERVAL_MINUTES;

    public void load(ConfigurationSection section) {
        // A missing section restores every field to its default rather than keeping earlier
        // values, so reloading with the section removed undoes prior settings.
        if (section == null) {
            this.enabled = DEFAULT_ENABLED;
            this.logAIActions = DEFAULT_LOG_AI_ACTIONS;
            this.logOptimizations = DEFAULT_LOG_OPTIMIZATIONS;
            this.logIntervalMinutes = DEFAULT_LOG_INTERVAL_MINUTES;
            return;
        }

        this.enabled = section.getBoolean("enabled", DEFAULT_ENABLED);
        this.logAIActions = section.getBoolean("logAIActions", DEFAULT_LOG_AI_ACTIONS);
        this.logOptimizations = section.getBoolean("logOptimizations", DEFAULT_LOG_OPTIMIZATIONS);

        // Out-of-range values are pulled to the nearest bound, e.g. 0 becomes 1 and 90 becomes 60,
        // and no error is raised.
        int interval = section.getInt("logIntervalMinutes", DEFAULT_LOG_INTERVAL_MINUTES);
        this.logIntervalMinutes = clamp(interval, MIN_LOG_INTERVAL, MAX_LOG_INTERVAL);
    }

    public void save(ConfigurationSection section) {
        if (section == null) {
            return;
        }

        section.set("enabled", this.enabled);
        section.set("logAIActions", this.logAIActions);
        section.set("logOptimizations", this.logOptimizations);
        section.set("logIntervalMinutes", this.logIntervalMinutes);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLogAIActions() {
        return logAIActions;
    }

    public void setLogAIActions(boolean logAIActions) {
        this.logAIActions = logAIActions;
    }

    public boolean isLogOptimizations() {
        return logOptimizations;
    }

    public void setLogOptimizations(boolean logOptimizations) {
        this.logOptimizations = logOptimizations;
    }

    public int getLogIntervalMinutes() {
        return logIntervalMinutes;
    }

    public void setLogIntervalMinutes(int logIntervalMinutes) {
        this.logIntervalMinutes = clamp(logIntervalMinutes, MIN_LOG_INTERVAL, MAX_LOG_INTERVAL);
    }

    public static int getMinLogInterval() {
        return MIN_LOG_INTERVAL;
    }

    public static int getMaxLogInterval() {
        return MAX_LOG_INTERVAL;
    }

    /**
     * Returns value limited to [min, max]; if min were larger than max the result would always be
     * min.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public String toString() {
        return String.format(
                "DebugConfig{enabled=%s, logAIActions=%s, logOptimizations=%s, logIntervalMinutes=%d}",
                enabled, logAIActions, logOptimizations, logIntervalMinutes
        );
    }
}
