package xyz.sydabex.vmaiopt.config;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Manages all configuration files for vMaiopt.
 * Provides centralized access to config values with validation.
 */
public final class ConfigManager {
    
    private final vMaiopt plugin;
    private final Logger logger;
    private final ConfigValidator validator;
    
    private FileConfiguration mainConfig;
    private FileConfiguration entityConfig;
    private FileConfiguration optimizationConfig;
    
    private File entityConfigFile;
    private File optimizationConfigFile;
    
    /**
     * Creates a new ConfigManager.
     *
     * @param plugin The plugin instance
     */
    public ConfigManager(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.validator = new ConfigValidator(logger);
    }
    
    /**
     * Loads all configuration files.
     */
    public void load() {
        // Main config (config.yml) - handled by plugin.getConfig()
        plugin.saveDefaultConfig();
        // saveDefaultConfig writes the bundled config.yml only when none exists, so user edits are
        // kept. mainConfig is the plugin's cached config object.
        mainConfig = plugin.getConfig();
        
        // Load settings after config is loaded
        Settings settings = plugin.getSettings();
        // If Settings does not exist yet, it is not filled from this config here; only a warning
        // is logged.
        if (settings != null) {
            settings.loadFromConfig(mainConfig);
        } else {
            logger.warning("Settings not initialized yet, skipping settings load");
        }
        
        // Entity config
        entityConfigFile = new File(plugin.getDataFolder(), "entities.yml");
        // Copies the bundled entities.yml only when the file is missing; false means an existing
        // file is never overwritten. If the jar lacks the resource, saveResource throws
        // IllegalArgumentException, which is caught so loading continues.
        if (!entityConfigFile.exists()) {
            try {
                plugin.saveResource("entities.yml", false);
            } catch (IllegalArgumentException e) {
                // Resource not found in jar, create empty config
                logger.warning("entities.yml not found in JAR, using defaults");
            }
        }
        // Existence is checked again because the copy may have failed. An empty configuration then
        // makes every lookup fall back to its default.
        if (entityConfigFile.exists()) {
            entityConfig = YamlConfiguration.loadConfiguration(entityConfigFile);
        } else {
            entityConfig = new YamlConfiguration();
        }
        
        // Optimization config
        optimizationConfigFile = new File(plugin.getDataFolder(), "optimizations.yml");
        // Same handling as entities.yml.
        if (!optimizationConfigFile.exists()) {
            try {
                plugin.saveResource("optimizations.yml", false);
            } catch (IllegalArgumentException e) {
                // Resource not found in jar, create empty config
                logger.warning("optimizations.yml not found in JAR, using defaults");
            }
        }
        if (optimizationConfigFile.exists()) {
            optimizationConfig = YamlConfiguration.loadConfiguration(optimizationConfigFile);
        } else {
            optimizationConfig = new YamlConfiguration();
        }
        
        // Validate all configs
        validator.validateAll(mainConfig);
        
        logger.info("Loaded 3 configuration files.");
    }
    
    /**
     * Saves all configuration files.
     */
    public void save() {
        plugin.saveConfig();
        // The two extra files are written separately. An IOException on one is logged, and the
        // other is still written.
        saveEntityConfig();
        saveOptimizationConfig();
        logger.info("Saved all configurations.");
    }
    
    /**
     * Reloads all configuration files.
     */
    public void reload() {
        // reloadConfig replaces the plugin's cached config object, so mainConfig must be fetched
        // again. Keeping the old reference would keep stale values.
        plugin.reloadConfig();
        mainConfig = plugin.getConfig();
        
        // Reload settings
        Settings settings = plugin.getSettings();
        if (settings != null) {
            // Here Settings reloads itself instead of being handed mainConfig as in load.
            settings.reload();
        } else {
            logger.warning("Settings not available during reload");
        }
        
        // load must have run first, because both file fields are assigned only there.
        entityConfig = YamlConfiguration.loadConfiguration(entityConfigFile);
        optimizationConfig = YamlConfiguration.loadConfiguration(optimizationConfigFile);
        
        // Revalidate
        validator.validateAll(mainConfig);
        
        logger.info("Reloaded all configurations.");
    }
    
    /**
     * Gets the main configuration.
     *
     * @return The main config
     */
    @NotNull
    public FileConfiguration getMainConfig() {
        // Before load, a new empty config is returned on every call, so values set on it are not
        // kept.
        return mainConfig != null ? mainConfig : new YamlConfiguration();
    }
    
    /**
     * Gets the entity configuration.
     *
     * @return The entity config
     */
    @NotNull
    public FileConfiguration getEntityConfig() {
        // Same rule as getMainConfig.
        return entityConfig != null ? entityConfig : new YamlConfiguration();
    }
    
    /**
     * Gets the optimization configuration.
     *
     * @return The optimization config
     */
    @NotNull
    public FileConfiguration getOptimizationConfig() {
        // Same rule as getMainConfig.
        return optimizationConfig != null ? optimizationConfig : new YamlConfiguration();
    }
    
    /**
     * Gets a string value from the main config with default fallback.
     *
     * @param path The config path
     * @param defaultValue The default value
     * @return The config value or default
     */
    @NotNull
    public String getString(@NotNull String path, @NotNull String defaultValue) {
        String value = mainConfig.getString(path, defaultValue);
        return validator.validateNotEmpty(path, value, defaultValue);
    }
    
    /**
     * Gets an int value from the main config with default fallback.
     *
     * @param path The config path
     * @param defaultValue The default value
     * @param min Minimum value
     * @param max Maximum value
     * @return The config value or default
     */
    public int getInt(@NotNull String path, int defaultValue, int min, int max) {
        // The validator receives min, max and the default. The two-argument overload below skips
        // this range check.
        int value = mainConfig.getInt(path, defaultValue);
        return validator.validateRange(path, value, min, max, defaultValue);
    }
    
    /**
     * Gets an int value from the main config with default fallback (no range validation).
     *
     * @param path The config path
     * @param defaultValue The default value
     * @return The config value or default
     */
    public int getInt(@NotNull String path, int defaultValue) {
        // The default is returned when the path is absent or holds a non-number.
        return mainConfig.getInt(path, defaultValue);
    }
    
    /**
     * Gets a double value from the main config with default fallback.
     *
     * @param path The config path
     * @param defaultValue The default value
     * @param min Minimum value
     * @param max Maximum value
     * @return The config value or default
     */
    public double getDouble(@NotNull String path, double defaultValue, double min, double max) {
        double value = mainConfig.getDouble(path, defaultValue);
        return validator.validateRange(path, value, min, max, defaultValue);
    }
    
    /**
     * Gets a double value from the main config with default fallback (no range validation).
     *
     * @param path The config path
     * @param defaultValue The default value
     * @return The config value or default
     */
    public double getDouble(@NotNull String path, double defaultValue) {
        return mainConfig.getDouble(path, defaultValue);
    }
    
    /**
     * Gets a boolean value from the main config with default fallback.
     *
     * @param path The config path
     * @param defaultValue The default value
     * @return The config value or default
     */
    public boolean getBoolean(@NotNull String path, boolean defaultValue) {
        return mainConfig.getBoolean(path, defaultValue);
    }
    
    /**
     * Gets a list from the main config.
     *
     * @param path The config path
     * @return The list or empty list
     */
    @NotNull
    public List<String> getStringList(@NotNull String path) {
        // Bukkit returns an empty list, never null, for a missing path. The result still passes
        // through the validator.
        List<String> list = mainConfig.getStringList(path);
        return validator.validateList(path, list);
    }
    
    /**
     * Gets a string value from the main config.
     *
     * @param path The config path
     * @return The config value or null
     */
    @Nullable
    public String getConfigString(@NotNull String path) {
        // With no default argument, a missing path falls back to the config's defaults section,
        // else null. The int, double and boolean getters below fall back to 0, 0.0 or false.
        return mainConfig.getString(path);
    }
    
    /**
     * Gets an int value from the main config.
     *
     * @param path The config path
     * @return The config value or 0
     */
    public int getConfigInt(@NotNull String path) {
        return mainConfig.getInt(path);
    }
    
    /**
     * Gets a double value from the main config.
     *
     * @param path The config path
     * @return The config value or 0.0
     */
    public double getConfigDouble(@NotNull String path) {
        return mainConfig.getDouble(path);
    }
    
    /**
     * Gets a boolean value from the main config.
     *
     * @param path The config path
     * @return The config value or false
     */
    public boolean getConfigBoolean(@NotNull String path) {
        return mainConfig.getBoolean(path);
    }
    
    /**
     * Gets a string value from the optimization config.
     *
     * @param path The config path
     * @param defaultValue The default value
     * @return The config value or default
     */
    @NotNull
    public String getOptimizationString(@NotNull String path, @NotNull String defaultValue) {
        // Reads the field directly rather than through getOptimizationConfig, so load must have
        // run first.
        String value = optimizationConfig.getString(path, defaultValue);
        return validator.validateNotEmpty(path, value, defaultValue);
    }
    
    /**
     * Gets an int value from the optimization config.
     *
     * @param path The config path
     * @param defaultValue The default value
     * @return The config value or default
     */
    public int getOptimizationInt(@NotNull String path, int defaultValue) {
        return optimizationConfig.getInt(path, defaultValue);
    }
    
    /**
     * Gets a boolean value from the optimization config.
     *
     * @param path The config path
     * @param defaultValue The default value
     * @return The config value or default
     */
    public boolean getOptimizationBoolean(@NotNull String path, boolean defaultValue) {
        return optimizationConfig.getBoolean(path, defaultValue);
    }
    
    /**
     * Saves the entity configuration.
     */
    private void saveEntityConfig() {
        // Nothing is written before load, since both the config and its file are assigned there.
        if (entityConfig != null && entityConfigFile != null) {
            try {
                entityConfig.save(entityConfigFile);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not save entities.yml", e);
            }
        }
    }
    
    /**
     * Saves the optimization configuration.
     */
    private void saveOptimizationConfig() {
        if (optimizationConfig != null && optimizationConfigFile != null) {
            try {
                optimizationConfig.save(optimizationConfigFile);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not save optimizations.yml", e);
            }
        }
    }
    
    /**
     * Gets the config validator.
     *
     * @return The config validator
     */
    @NotNull
    public ConfigValidator getValidator() {
        return validator;
    }
}
