// Stand-in for the Bukkit API: a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final Map<String, Object> yml;

    /**
     * This stub checks nothing; Bukkit throws InvalidDescriptionException when name, main or
     * version is missing.
     */
    public PluginDescriptionFile(final InputStream in) {
        yml = new Yaml().load(in);
    }

    public String getName() {
        return (String) yml.get("name");
    }

    public String getFullName() {
        return getName() + " v" + yml.get("version");
    }

    public String getMain() {
        return (String) yml.get("main");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
    }
}
