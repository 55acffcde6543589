// Stand-in for PermissionsEx: a player holds the nodes listed under the player's name
// in plugins/PermissionsEx/permissions.yml.
package ru.tehkode.permissions;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

public class PermissionManager {

    public boolean has(final Player player, final String node) {
        try (Reader in = new FileReader(new File("plugins/PermissionsEx/permissions.yml"))) {
            final Map<String, List<String>> nodes = new Yaml().load(in);
            return nodes.getOrDefault(player.getName(), List.of()).contains(node);
        } catch (final Exception e) {
            return false;
        }
    }
}
