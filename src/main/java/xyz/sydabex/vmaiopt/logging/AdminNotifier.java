/*
 * Tells operators that errors have been recorded, using the shared ErrorLogger's error flag as the
 * only trigger. When a player with the vmaiopt.admin permission joins, they get a delayed chat
 * notice with the log path, the support contact and a clickable report button.
 * notifyConsoleOnError prints the same text to the server console, without the button.
 */
package xyz.sydabex.vmaiopt.logging;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class AdminNotifier implements Listener {
    
    private final ErrorLogger errorLogger;
    private static final String CONTACT_DISCORD = "support.example/invite";
    
    public AdminNotifier(ErrorLogger errorLogger) {
        this.errorLogger = errorLogger;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        if (!player.hasPermission("vmaiopt.admin")) {
            return;
        }
        
        if (!errorLogger.hasErrors()) {
            return;
        }
        
        // The notice is sent 40 server ticks after the join, about two seconds at 20 ticks per
        // second. The task is registered under the plugin found by the name vMaiopt and holds on
        // to the joining player.
        Bukkit.getScheduler().runTaskLater(
            Bukkit.getPluginManager().getPlugin("vMaiopt"),
            () -> sendErrorNotification(player),
            40L
        );
    }
    
    private void sendErrorNotification(Player player) {
        player.sendMessage("");
        player.sendMessage(ChatColor.RED + "\u26a0 " + ChatColor.BOLD + 
                          "[vMaiopt] Errors detected during plugin operation!");
        player.sendMessage(ChatColor.YELLOW + "\ud83d\udcc1 Check: " + ChatColor.WHITE + 
                          "plugins/vMaiopt/logs/error-log.log");
        player.sendMessage(ChatColor.YELLOW + "\ud83d\udccb Support: " + ChatColor.AQUA + 
                          CONTACT_DISCORD);
        
        // Only this part is a clickable component, and it is sent through player.spigot().
        // Clicking makes the client run /vmaiopt senderrorreport as that player, and hovering
        // shows a short explanation.
        TextComponent message = new TextComponent(
            "[" + ChatColor.GREEN + "Click to send error report" + ChatColor.WHITE + "]"
        );
        message.setClickEvent(new ClickEvent(
            ClickEvent.Action.RUN_COMMAND,
            "/vmaiopt senderrorreport"
        ));
        message.setHoverEvent(new HoverEvent(
            HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder("Click to send error log to developers").create()
        ));
        
        player.spigot().sendMessage(message);
        player.sendMessage("");
    }
    
    /**
     * Console version of the join notice. It prints nothing unless an error has been logged since
     * the ErrorLogger was created.
     */
    public void notifyConsoleOnError() {
        if (!errorLogger.hasErrors()) {
            return;
        }
        
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "\u26a0 " + ChatColor.BOLD + 
                                              "[vMaiopt] ERRORS DETECTED!");
        Bukkit.getConsoleSender().sendMessage(ChatColor.YELLOW + "\ud83d\udcc1 Check: " + 
                                              ChatColor.WHITE + "plugins/vMaiopt/logs/error-log.log");
        Bukkit.getConsoleSender().sendMessage(ChatColor.YELLOW + "\ud83d\udccb Support: " + 
                                              ChatColor.AQUA + CONTACT_DISCORD);
        Bukkit.getConsoleSender().sendMessage("");
    }
    
    public String getContactDiscord() {
        return CONTACT_DISCORD;
    }
}
