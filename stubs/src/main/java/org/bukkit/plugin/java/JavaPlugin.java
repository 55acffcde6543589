// Stand-in for the Bukkit API: the base class of a plugin.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private PluginDescriptionFile description;

    private FileConfiguration config;

    public void init(final PluginDescriptionFile desc) {
        description = desc;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return new File("plugins", description.getName());
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            config = new FileConfiguration(new File(getDataFolder(), "config.yml"));
        }
        return config;
    }

    /**
     * Here saveConfig saves only a config already made by getConfig; Bukkit's saveConfig calls
     * getConfig itself.
     */
    public void saveConfig() {
        config.save();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        return false;
    }
}
