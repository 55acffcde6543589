// Stand-in for the Bukkit API: a command as typed.
package org.bukkit.command;

public class Command {

    private final String name;

    public Command(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
