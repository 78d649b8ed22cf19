package xyz.sydabex.vmaiopt.adaptation;

import org.bukkit.ChatColor;

/**
 * Represents different levels of server lag based on TPS values.
 */
public enum LagLevel {
    /**
     * Normal performance (19-20 TPS)
     */
    NORMAL(19.0, "Normal", ChatColor.GREEN),

    /**
     * Light lag (16-19 TPS)
     */
    LIGHT(16.0, "Light", ChatColor.YELLOW),

    /**
     * Moderate lag (13-16 TPS)
     */
    MODERATE(13.0, "Moderate", ChatColor.RED),

    /**
     * Severe lag (below 13 TPS)
     */
    SEVERE(10.0, "Severe", ChatColor.DARK_RED);

    /**
     * Each threshold is the lowest TPS that still maps to its level. Constants are declared from
     * best to worst, and TPSMonitor compares ordinals, so this order must be kept.
     */
    private final double threshold;
    private final String displayName;
    private final ChatColor color;

    LagLevel(double threshold, String displayName, ChatColor color) {
        this.threshold = threshold;
        this.displayName = displayName;
        this.color = color;
    }

    /**
     * Gets the TPS threshold for this lag level.
     * @return The threshold in TPS
     */
    public double getThreshold() {
        return threshold;
    }

    /**
     * Gets the human-readable display name.
     * @return The display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Gets the color associated with this lag level.
     * @return The ChatColor
     */
    public ChatColor getColor() {
        return color;
    }

    /**
     * Determines the appropriate lag level based on current TPS.
     * @param tps Current ticks per second
     * @return The corresponding lag level
     */
    public static LagLevel fromTps(double tps) {
        // Checked from the highest threshold down, with inclusive bounds: 19.0 gives NORMAL, 13.0
        // gives MODERATE and 12.99 gives SEVERE. SEVERE's own threshold is never read here.
        if (tps >= NORMAL.threshold) {
            return NORMAL;
        } else if (tps >= LIGHT.threshold) {
            return LIGHT;
        } else if (tps >= MODERATE.threshold) {
            return MODERATE;
        } else {
            return SEVERE;
        }
    }
}
