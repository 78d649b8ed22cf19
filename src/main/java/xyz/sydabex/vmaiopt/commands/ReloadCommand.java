package xyz.sydabex.vmaiopt.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.handlers.VanillaRangeModifier;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Handles the /vmaiopt reload command.
 * Reloads all configuration values from disk.
 * Can be executed by console.
 */
public class ReloadCommand {
    
    private static final Logger LOGGER = Logger.getLogger(ReloadCommand.class.getName());
    private final vMaiopt plugin;
    private final Settings settings;
    
    public ReloadCommand(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.settings = Settings.getInstance();
    }
    
    /**
     * Executes the reload command.
     */
    public void execute(@NotNull CommandSender sender) {
        // Settings is rebuilt from the freshly reread file, and validation then checks those new
        // values. Any exception skips the remaining steps; it is reported to the sender and logged
        // with its stack trace.
        try {
            // Show loading message
            sender.sendMessage(ChatColor.YELLOW + "Reloading vMaiopt configuration...");
            
            // Reload config
            plugin.reloadConfig();
            
            // Reload settings
            settings.loadFromConfig(plugin.getConfig());
            
            // Reload vanilla range modifier
            VanillaRangeModifier.getInstance().reload();
            
            // Validate settings
            List<String> errors = validateSettings();
            
            // Validation problems do not undo the reload. The new values stay in effect and are
            // only listed as warnings.
            if (errors.isEmpty()) {
                sender.sendMessage(ChatColor.GREEN + "vMaiopt configuration reloaded successfully!");
            } else {
                sender.sendMessage(ChatColor.YELLOW + "Configuration reloaded with warnings:");
                for (String error : errors) {
                    sender.sendMessage(ChatColor.RED + "  - " + error);
                }
            }
            
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Error reloading configuration: " + e.getMessage());
            LOGGER.severe("Error reloading configuration: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Validates current settings for common issues.
     * 
     * @return The list of problems found, empty if all settings are valid
     */
    private List<String> validateSettings() {
        List<String> errors = new ArrayList<>();
        
        // Check if adaptive optimization is properly configured
        if (settings.isAdaptiveOptimizationEnabled()) {
            // Thresholds are checked only when adaptive optimization is on, and then for every
            // level. A missing value, or one outside 0 to 20 inclusive such as 25.0 or -1.0, is
            // reported.
            for (Settings.OptimizationLevel level : Settings.OptimizationLevel.values()) {
                Double threshold = settings.getTpsThreshold(level);
                // The null test must come first, because comparing a null Double unboxes it and
                // throws.
                if (threshold == null || threshold < 0 || threshold > 20) {
                    errors.add("Invalid TPS threshold for " + level + ": " + threshold);
                }
            }
        }
        
        // Check if distance values are reasonable
        if (settings.getDisableAiDistance() < 0) {
            errors.add("Disable AI distance cannot be negative");
        }
        
        // Check task intervals
        if (settings.getCheckIntervalTicks() < 1) {
            // A value of 0 or below is reported; 1 tick is the smallest accepted interval.
            errors.add("Check interval must be at least 1 tick");
        }
        
        return errors;
    }
}
