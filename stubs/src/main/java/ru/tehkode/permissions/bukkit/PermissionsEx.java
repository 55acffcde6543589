// Stand-in for the PermissionsEx plugin: only its permission manager.
package ru.tehkode.permissions.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionManager;

public class PermissionsEx extends JavaPlugin {

    public static PermissionManager getPermissionManager() {
        return new PermissionManager();
    }
}
