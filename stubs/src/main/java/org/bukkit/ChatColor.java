// Stand-in for the Bukkit API: chat colour codes.
package org.bukkit;

public enum ChatColor {
    RED('c'), LIGHT_PURPLE('d');

    private final char code;

    ChatColor(final char code) {
        this.code = code;
    }

    public String toString() {
        return "\u00a7" + code;
    }
}
