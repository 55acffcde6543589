/*
 * Installs, enables and disables plugins through Bukkit's PluginManager. install copies a file
 * into the plugins folder of the working directory, overwriting a file of the same name, and then
 * loads and enables that copy through enable. Failures are printed and give null instead of an
 * exception.
 */
package de.norvino.pman;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class Manager {

    PluginManager pm;

    public Manager(final PluginManager pm) {
        this.pm = pm;
    }

    public Plugin install(final File datei) {
        final File ziel = new File("plugins" + File.separator + datei.getName());
        try {
            Files.copy(datei.toPath(), ziel.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
        return enable(ziel);
    }

    public Plugin enable(final File datei) {
        try {
            final Plugin plg = pm.loadPlugin(datei);
            pm.enablePlugin(plg);
            return plg;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean disable(final String name) {
        final Plugin plg = pm.getPlugin(name);
        if (plg == null) {
            // Returns false only when no loaded plugin answers to the name.
            return false;
        }
        pm.disablePlugin(plg);
        return true;
    }
}
