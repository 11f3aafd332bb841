// Stand-in for Bukkit's org.bukkit.command.PluginCommand: a plugin.yml command and its executor.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, Plugin owningPlugin) {
        super(name, usage);
        this.owningPlugin = owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Throws IllegalStateException where Bukkit throws CommandException, and a null executor
        // fails here while Bukkit falls back to the owning plugin and checks the command's
        // permission.
        if (!owningPlugin.isEnabled() || executor == null)
            throw new IllegalStateException("Cannot execute command '" + label + "': " + owningPlugin.getDescription().getName() + " has no active executor");
        boolean success = executor.onCommand(sender, this, label, args);
        // As Bukkit does: a false answer sends the usage, with <command> replaced by the label.
        if (!success && getUsage() != null && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", label).split("\n"))
                sender.sendMessage(line);
        return success;
    }
}
