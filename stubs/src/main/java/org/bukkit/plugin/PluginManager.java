// Stand-in for the Bukkit API: loads, enables and disables plugins.
package org.bukkit.plugin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();

    private final Set<Plugin> enabled = new HashSet<Plugin>();

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public Plugin getPlugin(final String name) {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            if (plugins.get(i).getDescription().getName().equalsIgnoreCase(name)) {
                return plugins.get(i);
            }
        }
        return null;
    }

    public boolean isPluginEnabled(final String name) {
        return enabled.contains(getPlugin(name));
    }

    public Plugin loadPlugin(final File file) throws Exception {
        final URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
        return load(loader.findResource("plugin.yml"), loader);
    }

    /**
     * load exists only in this stub. Server uses it for plugin.yml files on the class path, which
     * Bukkit does not load as plugins.
     */
    public Plugin load(final URL yml, final ClassLoader loader) throws Exception {
        final PluginDescriptionFile desc = new PluginDescriptionFile(yml.openStream());
        final JavaPlugin plg = (JavaPlugin) loader.loadClass(desc.getMain()).getDeclaredConstructor().newInstance();
        plg.init(desc);
        plugins.add(plg);
        return plg;
    }

    public void enablePlugin(final Plugin plg) {
        if (enabled.add(plg)) {
            ((JavaPlugin) plg).onEnable();
        }
    }

    public void disablePlugin(final Plugin plg) {
        if (enabled.remove(plg)) {
            ((JavaPlugin) plg).onDisable();
        }
    }
}
