// Stand-in for a Bukkit server: loads the plugins on its class path and in ./plugins, enables them
// and runs console lines from standard input: "pman ..." as the console, "@alice pman ..." as the
// player alice, "stop" (or the end of input) disables every plugin and exits.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit's Server is an interface; here it is a class with a main.
 */
public class Server {

    private final PluginManager pluginManager = new PluginManager();

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public static void main(final String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        final Server server = new Server();
        Bukkit.server = server;
        final PluginManager pm = server.getPluginManager();
        final ClassLoader loader = Server.class.getClassLoader();
        for (final URL yml : java.util.Collections.list(loader.getResources("plugin.yml"))) {
            pm.load(yml, loader);
        }
        final File[] jars = new File("plugins").listFiles();
        for (final File jar : jars == null ? new File[0] : jars) {
            if (jar.getName().endsWith(".jar")) {
                pm.loadPlugin(jar);
            }
        }
        for (final Plugin plg : pm.getPlugins()) {
            pm.enablePlugin(plg);
        }
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+");
            CommandSender sender = new CommandSender() {
                public void sendMessage(final String message) {
                    System.out.println(message);
                }
            };
            if (words[0].startsWith("@") && words.length > 1) {
                final String name = words[0].substring(1);
                words = Arrays.copyOfRange(words, 1, words.length);
                sender = new Player() {
                    public void sendMessage(final String message) {
                        System.out.println(name + "> " + message);
                    }

                    public String getName() {
                        return name;
                    }
                };
            }
            for (final Plugin plg : pm.getPlugins()) {
                final Map<String, Object> cmd = plg.getDescription().getCommands().get(words[0]);
                // Every plugin that declares the word runs the command, where Bukkit picks one.
                // The usage goes to standard output as is, without Bukkit's replacement of
                // <command>.
                if (cmd != null && !((JavaPlugin) plg).onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length))) {
                    System.out.println(cmd.get("usage"));
                }
            }
        }
        for (final Plugin plg : pm.getPlugins()) {
            pm.disablePlugin(plg);
        }
    }
}
