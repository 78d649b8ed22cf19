package xyz.sydabex.vmaiopt.updater;

import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Configuration class for the Auto-Updater System.
 * Manages settings for update checking from Modrinth.
 * 
 */
public class AutoUpdaterConfig {
    
    private static final Logger LOGGER = Logger.getLogger(AutoUpdaterConfig.class.getName());
    
    /**
     * Default Modrinth project ID for vMaiopt.
     */
    private static final String DEFAULT_PROJECT_ID = "Bx3ffxDi";
    
    /**
     * Whether automatic update checking is enabled.
     */
    private boolean enabled = true;
    
    /**
     * How often to check for updates, in hours.
     * Valid range: 1-24 hours.
     */
    private int intervalHours = 2;
    
    /**
     * Whether to show in-game notifications when updates are available.
     */
    private boolean notifyIngame = true;
    
    /**
     * Whether to automatically download updates.
     * Default is false - updates require manual installation.
     */
    private boolean autoDownload = false;
    
    /**
     * Modrinth project ID used for update checking.
     * This should always be Bx3ffxDi for vMaiopt.
     */
    private String projectId = DEFAULT_PROJECT_ID;
    
    /**
     * Loads configuration from the provided configuration section.
     * 
     * @param config The configuration section to load from
     */
    public void load(ConfigurationSection config) {
        // A null section changes nothing: a fresh instance keeps its field defaults, and a
        // reloaded one keeps its previous values.
        if (config == null) {
            LOGGER.warning("Updater config section is null, using defaults");
            return;
        }
        
        // Load each setting with defaults
        enabled = config.getBoolean("enabled", true);
        
        // Validate interval is within range
        intervalHours = validateInterval(config.getInt("interval-hours", 2));
        
        // Missing keys fall back to the same defaults as the field initializers.
        notifyIngame = config.getBoolean("notify-ingame", true);
        autoDownload = config.getBoolean("auto-download", false);
        
        // Project ID is fixed; any other configured value is ignored with a warning
        String configuredProjectId = config.getString("project-id", DEFAULT_PROJECT_ID);
        // A missing key and any other value both end up as DEFAULT_PROJECT_ID, so projectId never
        // holds anything else after load.
        if (!DEFAULT_PROJECT_ID.equals(configuredProjectId)) {
            LOGGER.warning("Project ID cannot be changed from " + DEFAULT_PROJECT_ID + 
                ". Resetting to default.");
            configuredProjectId = DEFAULT_PROJECT_ID;
        }
        projectId = configuredProjectId;
    }
    
    /**
     * Validates the interval hours value.
     * Must be between 1 and 24 hours inclusive.
     * 
     * @param hours The hours value to validate
     * @return The given value if within 1-24, otherwise the default of 2
     */
    private int validateInterval(int hours) {
        // Bounds are inclusive: 24 is kept, while 0 or 25 log a warning and become 2.
        if (hours >= 1 && hours <= 24) {
            return hours;
        }
        
        LOGGER.warning("Invalid updater.interval-hours: " + hours + ". Must be 1-24. Resetting to 2.");
        return 2;
    }
    
    /**
     * Saves configuration to the provided configuration section.
     * 
     * @param config The configuration section to save to
     */
    public void save(ConfigurationSection config) {
        // Keys here have no "updater." prefix, unlike createDefaults, so the caller must pass the
        // updater section itself rather than the root config.
        config.set("enabled", enabled);
        config.set("interval-hours", intervalHours);
        config.set("notify-ingame", notifyIngame);
        config.set("auto-download", autoDownload);
        // Written from the constant, not the field.
        config.set("project-id", DEFAULT_PROJECT_ID); // Always save as default
    }
    
    /**
     * Creates default configuration section in the plugin config.
     * 
     * @param config The main plugin configuration
     */
    public void createDefaults(FileConfiguration config) {
        // set overwrites any existing updater values with these defaults.
        config.set("updater.enabled", true);
        config.set("updater.interval-hours", 2);
        config.set("updater.notify-ingame", true);
        config.set("updater.auto-download", false);
        config.set("updater.project-id", DEFAULT_PROJECT_ID);
    }
    
    //region Getters and Setters
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public int getIntervalHours() {
        return intervalHours;
    }
    
    public void setIntervalHours(int intervalHours) {
        // Goes through the same check as load: out-of-range values log a warning and become 2.
        this.intervalHours = validateInterval(intervalHours);
    }
    
    public boolean isNotifyIngame() {
        return notifyIngame;
    }
    
    public void setNotifyIngame(boolean notifyIngame) {
        this.notifyIngame = notifyIngame;
    }
    
    public boolean isAutoDownload() {
        return autoDownload;
    }
    
    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }
    
    /**
     * There is no setter; only load changes this, and only to the default.
     */
    public String getProjectId() {
        return projectId;
    }
    
    //endregion
}
