package xyz.sydabex.vmaiopt.config;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Centralized configuration validation; logs a warning for each corrected value
public final class ConfigValidator {
    
    private final Logger logger;
    
    public ConfigValidator(@NotNull Logger logger) {
        this.logger = logger;
    }
    
    /**
     * Validates a double value is within range, logs warning if corrected
     * 
     * @param path Config path for logging
     * @param value Current value
     * @param min Minimum allowed
     * @param max Maximum allowed
     * @param defaultValue Default value, shown in the warning
     * @return Validated value (clamped to range)
     */
    public double validateRange(@NotNull String path, double value, double min, double max, double defaultValue) {
        // A value equal to min or max is kept; NaN fails both comparisons and is returned
        // unchanged.
        if (value < min || value > max) {
            // Out-of-range input is clamped to the nearer bound, not replaced by the default, e.g.
            // 600 in [1, 500] gives 500.
            double corrected = Math.max(min, Math.min(max, value));
            // defaultValue only appears in this message; it never becomes the result.
            logger.warning(String.format(
                "Config '%s' value %.2f is outside valid range [%.2f, %.2f]. Using corrected value: %.2f (default: %.2f)",
                path, value, min, max, corrected, defaultValue
            ));
            return corrected;
        }
        return value;
    }
    
    /**
     * Validates an integer value is within range, logs warning if corrected
     * 
     * @param path Config path for logging
     * @param value Current value
     * @param min Minimum allowed
     * @param max Maximum allowed
     * @param defaultValue Default value, shown in the warning
     * @return Validated value (clamped to range)
     */
    public int validateRange(@NotNull String path, int value, int min, int max, int defaultValue) {
        if (value < min || value > max) {
            // Only comparisons are made, so int extremes clamp without overflow, e.g. -5 in [1,
            // 1000] gives 1.
            int corrected = Math.max(min, Math.min(max, value));
            logger.warning(String.format(
                "Config '%s' value %d is outside valid range [%d, %d]. Using corrected value: %d (default: %d)",
                path, value, min, max, corrected, defaultValue
            ));
            return corrected;
        }
        return value;
    }
    
    /**
     * Validates a positive integer
     * 
     * @param path Config path for logging
     * @param value Current value
     * @param defaultValue Default if invalid
     * @return Validated value or default if invalid
     */
    public int validatePositive(@NotNull String path, int value, int defaultValue) {
        // Zero is rejected too; the default replaces the value as given and is not itself checked.
        if (value <= 0) {
            logger.warning(String.format(
                "Config '%s' must be positive, got %d. Using default: %d",
                path, value, defaultValue
            ));
            return defaultValue;
        }
        return value;
    }
    
    /**
     * Validates a positive double
     * 
     * @param path Config path for logging
     * @param value Current value
     * @param defaultValue Default if invalid
     * @return Validated value or default if invalid
     */
    public double validatePositive(@NotNull String path, double value, double defaultValue) {
        // Both 0.0 and -0.0 count as not positive; NaN passes through.
        if (value <= 0) {
            logger.warning(String.format(
                "Config '%s' must be positive, got %.2f. Using default: %.2f",
                path, value, defaultValue
            ));
            return defaultValue;
        }
        return value;
    }
    
    /**
     * Validates a config section/value is not null
     * 
     * @param path Config path for logging
     * @param value Value to check
     * @param defaultValue Default if null
     * @param <T> Type of value
     * @return Original value or default if null
     */
    @NotNull
    public <T> T validateNotNull(@NotNull String path, @Nullable T value, @NotNull T defaultValue) {
        // The default is returned as given, so callers share that instance.
        if (value == null) {
            logger.warning(String.format("Config '%s' is missing or null. Using default value.", path));
            return defaultValue;
        }
        return value;
    }
    
    /**
     * Validates a config string is not empty
     * 
     * @param path Config path for logging
     * @param value String to check
     * @param defaultValue Default if empty
     * @return Validated string or default if empty
     */
    @NotNull
    public String validateNotEmpty(@NotNull String path, @Nullable String value, @NotNull String defaultValue) {
        // Whitespace-only text counts as empty, but a valid value is returned untrimmed.
        if (value == null || value.trim().isEmpty()) {
            logger.warning(String.format("Config '%s' is empty or missing. Using default: '%s'", path, defaultValue));
            return defaultValue;
        }
        return value;
    }
    
    /**
     * Validates TPS threshold is within 0-20
     * 
     * @param path Config path
     * @param tps TPS value to validate
     * @param defaultValue Default if invalid
     * @return Validated TPS or default
     */
    public double validateTpsThreshold(@NotNull String path, double tps, double defaultValue) {
        // Bounds are inclusive, so 0 and 20 pass; unlike validateRange, invalid input is replaced
        // by the default rather than clamped.
        if (tps < 0 || tps > 20) {
            logger.warning(String.format(
                "Config '%s' TPS threshold %.2f is invalid. TPS must be 0-20. Using default: %.2f",
                path, tps, defaultValue
            ));
            return defaultValue;
        }
        return tps;
    }
    
    /**
     * Validates percentage value (0-100)
     * 
     * @param path Config path
     * @param percentage Percentage value
     * @param defaultValue Unused
     * @return Validated percentage (clamped to 0-100)
     */
    public double validatePercentage(@NotNull String path, double percentage, double defaultValue) {
        // This clamps and ignores defaultValue, e.g. 150 gives 100 and -3 gives 0.
        if (percentage < 0 || percentage > 100) {
            double corrected = Math.max(0, Math.min(100, percentage));
            logger.warning(String.format(
                "Config '%s' percentage %.2f is outside 0-100 range. Using corrected: %.2f",
                path, percentage, corrected
            ));
            return corrected;
        }
        return percentage;
    }
    
    /**
     * Validates multiplier value (0-100)
     * 
     * @param path Config path
     * @param multiplier Multiplier value
     * @param defaultValue Default if invalid
     * @return Validated multiplier or default
     */
    public double validateMultiplier(@NotNull String path, double multiplier, double defaultValue) {
        // Zero is accepted; anything outside 0-100 takes the default, not the nearer bound.
        if (multiplier < 0 || multiplier > 100) {
            logger.warning(String.format(
                "Config '%s' multiplier %.2f seems unreasonable (0-100 expected). Using default: %.2f",
                path, multiplier, defaultValue
            ));
            return defaultValue;
        }
        return multiplier;
    }
    
    /**
     * Validates tick interval (must be positive and at most 72000)
     * 
     * @param path Config path
     * @param ticks Tick value
     * @param defaultValue Default if invalid
     * @return Validated ticks or default
     */
    public int validateTickInterval(@NotNull String path, int ticks, int defaultValue) {
        // Zero and negatives are rejected before the upper check.
        if (ticks < 1) {
            logger.warning(String.format(
                "Config '%s' tick interval %d is too low (minimum 1). Using default: %d",
                path, ticks, defaultValue
            ));
            return defaultValue;
        }
        // 72000 itself is accepted; only larger values fall back.
        if (ticks > 72000) { // 1 hour at 20 TPS
            logger.warning(String.format(
                "Config '%s' tick interval %d is very high (1 hour). Using default: %d",
                path, ticks, defaultValue
            ));
            return defaultValue;
        }
        return ticks;
    }
    
    /**
     * Validates distance value is within range
     * 
     * @param path Config path
     * @param distance Distance value
     * @param min Minimum distance
     * @param max Maximum distance
     * @param defaultValue Default if invalid
     * @return Validated distance or default
     */
    public double validateDistance(@NotNull String path, double distance, double min, double max, double defaultValue) {
        // Out-of-range input takes the default without clamping, and the default is not checked
        // against min and max.
        if (distance < min || distance > max) {
            logger.warning(String.format(
                "Config '%s' distance %.2f is outside valid range [%.2f, %.2f]. Using default: %.2f",
                path, distance, min, max, defaultValue
            ));
            return defaultValue;
        }
        return distance;
    }
    
    /**
     * Validates list is not null (returns empty list if null)
     * 
     * @param path Config path
     * @param list List to validate
     * @param <T> List element type
     * @return Validated list (never null)
     */
    @NotNull
    public <T> List<T> validateList(@NotNull String path, @Nullable List<T> list) {
        if (list == null) {
            // A null list is logged at FINE, not as a warning; the {0} is filled by the log
            // record's message formatting.
            logger.log(Level.FINE, "Config '{0}' list is null, using empty list", path);
            // List.of() is immutable, so callers must not add to the returned list; a non-null
            // list is returned as the same instance.
            return List.of();
        }
        return list;
    }
    
    /**
     * Validates selected settings and logs the number of warnings
     * 
     * @param config FileConfiguration
     */
    public void validateAll(@NotNull FileConfiguration config) {
        // Only a count is produced; corrected values are not written back into config, so readers
        // elsewhere still see the raw values.
        logger.fine("Starting configuration validation...");
        
        int warningCount = 0;
        
        // Validate adaptive optimization thresholds
        warningCount += validateAdaptiveThresholds(config);
        
        // Validate optimization settings
        warningCount += validateOptimizationRanges(config);
        
        // Validate entity settings
        warningCount += validateEntityThresholds(config);
        
        // Validate village settings
        warningCount += validateVillageSettings(config);
        
        // Validate Enderman settings
        warningCount += validateEndermanSettings(config);
        
        // With no warnings the message is at FINE and stays hidden at the default INFO level.
        if (warningCount == 0) {
            logger.fine("Configuration validation passed with no warnings.");
        } else {
            logger.info(String.format("Configuration validation completed with %d warning(s).", warningCount));
        }
    }
    
    private int validateAdaptiveThresholds(@NotNull FileConfiguration config) {
        int warnings = 0;
        
        // Normal level
        double normalMinTps = config.getDouble("adaptive.tps-thresholds.normal", 19.5);
        // A warning is counted when the returned value differs from what was read; a missing key
        // yields the fallback, which passes, so it is not counted.
        if (validateTpsThreshold("adaptive.tps-thresholds.normal", normalMinTps, 19.5) != normalMinTps) {
            warnings++;
        }
        
        // Light level
        double lightMinTps = config.getDouble("adaptive.tps-thresholds.light", 18.0);
        // Each level is checked on its own in 0-20; the order of thresholds between levels is not
        // checked.
        if (validateTpsThreshold("adaptive.tps-thresholds.light", lightMinTps, 18.0) != lightMinTps) {
            warnings++;
        }
        
        // Moderate level
        double moderateMinTps = config.getDouble("adaptive.tps-thresholds.moderate", 15.0);
        if (validateTpsThreshold("adaptive.tps-thresholds.moderate", moderateMinTps, 15.0) != moderateMinTps) {
            warnings++;
        }
        
        // Severe level
        double severeMinTps = config.getDouble("adaptive.tps-thresholds.severe", 10.0);
        if (validateTpsThreshold("adaptive.tps-thresholds.severe", severeMinTps, 10.0) != severeMinTps) {
            warnings++;
        }
        
        return warnings;
    }
    
    private int validateOptimizationRanges(@NotNull FileConfiguration config) {
        int warnings = 0;
        
        int checkInterval = config.getInt("optimization.check-interval-ticks", 20);
        // Accepts 1 to 72000 ticks; anything else becomes 20 and counts once.
        if (validateTickInterval("optimization.check-interval-ticks", checkInterval, 20) != checkInterval) {
            warnings++;
        }
        
        double disableDistance = config.getDouble("optimization.disable-ai-distance.blocks", 48.0);
        // Anything outside 1-512, e.g. 600, becomes 48 rather than 512.
        if (validateDistance("optimization.disable-ai-distance.blocks", disableDistance, 1.0, 512.0, 48.0) != disableDistance) {
            warnings++;
        }
        
        double rangeMultiplier = config.getDouble("optimization.range-modifiers.tracking", 0.67);
        // Zero is accepted as a multiplier; outside 0-100 the value becomes 0.67.
        if (validateMultiplier("optimization.range-modifiers.tracking", rangeMultiplier, 0.67) != rangeMultiplier) {
            warnings++;
        }
        
        return warnings;
    }
    
    private int validateEntityThresholds(@NotNull FileConfiguration config) {
        int warnings = 0;
        
        // Validate mob farming thresholds
        int entityThreshold = config.getInt("mob-farm.entity-threshold", 20);
        // The int overload clamps, so 0 becomes 1 and 900 becomes 500, each counted once.
        if (validateRange("mob-farm.entity-threshold", entityThreshold, 1, 500, 20) != entityThreshold) {
            warnings++;
        }
        
        double hpThreshold = config.getDouble("mob-farm.hp-threshold", 2.0);
        // The double overload applies here; 0 or below becomes 2.0.
        if (validatePositive("mob-farm.hp-threshold", hpThreshold, 2.0) != hpThreshold) {
            warnings++;
        }
        
        return warnings;
    }
    
    private int validateVillageSettings(@NotNull FileConfiguration config) {
        int warnings = 0;
        
        double tradingDistance = config.getDouble("village.trading-distance", 32.0);
        // Outside 1-256 becomes 32, not the nearer bound.
        if (validateDistance("village.trading-distance", tradingDistance, 1.0, 256.0, 32.0) != tradingDistance) {
            warnings++;
        }
        
        int poiSearchNormal = config.getInt("village.poi-update-interval", 10);
        if (validateTickInterval("village.poi-update-interval", poiSearchNormal, 10) != poiSearchNormal) {
            warnings++;
        }
        
        return warnings;
    }
    
    private int validateEndermanSettings(@NotNull FileConfiguration config) {
        int warnings = 0;
        
        int popThreshold = config.getInt("enderman.population-threshold", 50);
        // Clamped to 1-1000, e.g. 0 becomes 1.
        if (validateRange("enderman.population-threshold", popThreshold, 1, 1000, 50) != popThreshold) {
            warnings++;
        }
        
        double disablePercent = config.getDouble("endermen-optimization.disable-ai-percentage", 50.0);
        // Clamped to 0-100; the 50.0 passed here is not used by validatePercentage.
        if (validatePercentage("endermen-optimization.disable-ai-percentage", disablePercent, 50.0) != disablePercent) {
            warnings++;
        }
        
        return warnings;
    }
}
