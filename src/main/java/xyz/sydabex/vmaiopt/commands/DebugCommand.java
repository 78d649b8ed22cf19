/*
 * Handles the debug subcommand by dispatching on its first argument. With no argument it prints
 * whether debug mode is on. "toggle", "stats" and "reset", matched case-insensitively, each go to
 * their own handler, and any other word prints the help list. Toggling flips the flag read from
 * the shared Settings, writes it to the "debug.enabled" config key, saves the file and reloads
 * Settings from that config so later reads agree. The stats and reset handlers only read from, or
 * reset through, objects the plugin hands out.
 */
package xyz.sydabex.vmaiopt.commands;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Command handler for /vmaiopt debug subcommand.
 * Manages debug mode toggling and statistics.
 */
public class DebugCommand {
    
    private final vMaiopt plugin;
    private final Settings settings;
    
    public DebugCommand(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        // Taken once; toggleDebug refreshes this same object through loadFromConfig, so
        // showDebugStatus and later toggles read the updated flag.
        this.settings = Settings.getInstance();
    }
    
    public void execute(@NotNull CommandSender sender, @NotNull String[] args) {
        // An empty argument array prints the status rather than the help list.
        if (args.length < 1) {
            showDebugStatus(sender);
            return;
        }
        
        // Lower-casing lets "TOGGLE" or "Stats" match; unknown words, including an empty string,
        // fall through to help.
        switch (args[0].toLowerCase()) {
            case "toggle":
                toggleDebug(sender);
                break;
            case "stats":
                showStats(sender);
                break;
            case "reset":
                resetStats(sender);
                break;
            default:
                showHelp(sender);
        }
    }
    
    private void showDebugStatus(@NotNull CommandSender sender) {
        boolean debugEnabled = settings.isDebugMode();
        sender.sendMessage(ChatColor.GOLD + "=== Debug Status ===");
        sender.sendMessage(ChatColor.YELLOW + "Debug Mode: " + 
            (debugEnabled ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        
        if (debugEnabled) {
            sender.sendMessage(ChatColor.YELLOW + "Debug logging active");
        }
    }
    
    private void toggleDebug(@NotNull CommandSender sender) {
        // The new state inverts what Settings last loaded, not the raw value currently in the
        // config.
        boolean newState = !settings.isDebugMode();
        plugin.getConfig().set("debug.enabled", newState);
        plugin.saveConfig();
        // Needed because isDebugMode is read from Settings, not from the config, so without this
        // reload both the status output and the next toggle would still see the old state.
        settings.loadFromConfig(plugin.getConfig()); // Reload settings
        
        sender.sendMessage(ChatColor.GREEN + "Debug mode " + (newState ? "enabled" : "disabled"));
    }
    
    private void showStats(@NotNull CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== Debug Statistics ===");
        sender.sendMessage(ChatColor.YELLOW + "Entity Cache Size: " + ChatColor.WHITE + 
            plugin.getEntityStateCache().size());
        
        // The chunk cache may be absent, and then its line is left out; the entity cache and task
        // count are printed without a check.
        if (plugin.getChunkCache() != null) {
            sender.sendMessage(ChatColor.YELLOW + "Chunk Cache Players: " + ChatColor.WHITE + 
                plugin.getChunkCache().getCachedPlayerCount());
        }
        
        sender.sendMessage(ChatColor.YELLOW + "Active Tasks: " + ChatColor.WHITE + plugin.getActiveTaskCount());
    }
    
    private void resetStats(@NotNull CommandSender sender) {
        plugin.getDebugManager().resetMetrics();
        sender.sendMessage(ChatColor.GREEN + "Debug statistics reset");
    }
    
    private void showHelp(@NotNull CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== Debug Commands ===");
        sender.sendMessage(ChatColor.YELLOW + "/vmaiopt debug toggle" + ChatColor.WHITE + " - Toggle debug mode");
        sender.sendMessage(ChatColor.YELLOW + "/vmaiopt debug stats" + ChatColor.WHITE + " - Show debug stats");
        sender.sendMessage(ChatColor.YELLOW + "/vmaiopt debug reset" + ChatColor.WHITE + " - Reset stats");
    }
}
