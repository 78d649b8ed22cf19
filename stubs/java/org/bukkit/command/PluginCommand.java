// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit.command;

public final class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name, String permission, String usage) {
        super(name, permission, usage);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
