/*
 * Prints a one-shot status report to the sender in a fixed order: the plugin version, then TPS
 * figures and the lag level from the TPS monitor, then per-feature mob counts, then an error
 * notice. Each of the four feature handlers may be null and then reports 0, while the TPS monitor
 * is used without a null check. The error section reads the error logger's flag and shows a
 * warning with a log path and support line when it is set, otherwise a green all-clear line.
 */
package xyz.sydabex.vmaiopt.commands;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.adaptation.LagLevel;
import xyz.sydabex.vmaiopt.adaptation.TPSMonitor;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Handles the /vmaiopt status command.
 * Shows current TPS, LAG-Level, optimization status.
 */
public class StatusCommand {
    
    private final vMaiopt plugin;
    
    public StatusCommand(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
    }
    
    public void execute(@NotNull CommandSender sender) {
        TPSMonitor tpsMonitor = plugin.getTPSMonitor();
        // Read once, then used for both the color prefix and the display name of the lag line.
        LagLevel lagLevel = tpsMonitor.getLagLevel();
        
        sender.sendMessage(ChatColor.GOLD + "=== vMaiopt Status ===");
        sender.sendMessage(ChatColor.YELLOW + "Version: " + ChatColor.WHITE + plugin.getDescription().getVersion());
        sender.sendMessage("");
        
        // Performance metrics
        sender.sendMessage(ChatColor.YELLOW + "Server Performance:");
        // %.2f rounds to two places, so 19.996 prints as 20.00; String.format uses the default
        // locale, so some servers show a comma as the decimal separator.
        sender.sendMessage("  " + ChatColor.WHITE + "Current TPS: " + 
            String.format("%.2f", tpsMonitor.getCurrentTPS()));
        sender.sendMessage("  " + ChatColor.WHITE + "Average TPS: " + 
            String.format("%.2f", tpsMonitor.getAverageTPS()));
        sender.sendMessage("  " + ChatColor.WHITE + "Min TPS: " + 
            String.format("%.2f", tpsMonitor.getMinTPS()));
        sender.sendMessage("  " + ChatColor.WHITE + "Max TPS: " + 
            String.format("%.2f", tpsMonitor.getMaxTPS()));
        sender.sendMessage("  " + ChatColor.WHITE + "Lag Level: " + 
            lagLevel.getColor() + lagLevel.getDisplayName());
        sender.sendMessage("");
        
        // Optimization stats
        sender.sendMessage(ChatColor.YELLOW + "Optimization Stats:");
        // A null handler and a handler with no mobs both print 0, so the report alone cannot tell
        // an absent handler from an idle one.
        int confinedCount = plugin.getConfinementHandler() != null ? 
            plugin.getConfinementHandler().getConfinedCount() : 0;
        sender.sendMessage("  " + ChatColor.WHITE + "Confined Mobs: " + confinedCount);
        
        int farmModeCount = plugin.getMobFarmHandler() != null ? 
            plugin.getMobFarmHandler().getFarmModeCount() : 0;
        sender.sendMessage("  " + ChatColor.WHITE + "Farm Mode Mobs: " + farmModeCount);
        
        int endermanDisabled = plugin.getEndermanOptimizer() != null ? 
            plugin.getEndermanOptimizer().getDisabledCount() : 0;
        sender.sendMessage("  " + ChatColor.WHITE + "Disabled Endermen: " + endermanDisabled);
        
        int trackedVillagers = plugin.getVillagerCoordinator() != null ? 
            plugin.getVillagerCoordinator().getTrackedCount() : 0;
        sender.sendMessage("  " + ChatColor.WHITE + "Tracked Villagers: " + trackedVillagers);
        
        sender.sendMessage("");
        
        // Error status
        ErrorLogger errorLogger = plugin.getErrorLogger();
        // A missing error logger is treated the same as one with no errors and prints the
        // all-clear line.
        if (errorLogger != null && errorLogger.hasErrors()) {
            sender.sendMessage(ChatColor.RED + "⚠ Errors have occurred! Check logs/error-log.log");
            sender.sendMessage(ChatColor.RED + "  Support: support.example/invite");
        } else {
            sender.sendMessage(ChatColor.GREEN + "✓ No errors detected");
        }
    }
}
