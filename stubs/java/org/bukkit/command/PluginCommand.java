// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;

    public PluginCommand(String name, String permission, String usage, Plugin owner) {
        super(name, permission, usage);
        this.owningPlugin = owner;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
