// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
