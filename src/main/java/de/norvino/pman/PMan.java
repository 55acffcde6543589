/*
 * Handles the "pman" command from players and the console. It fetches plugin files through the dev
 * helper, enables, disables and installs them through man, and records each plugin's install time
 * and slug in the plugin config. A zip download is extracted into the staging folder, sets
 * ZipExtractFlag and stores the slug under "slug-temp". A later select installs or moves the
 * chosen entries and then clears both. check-ver compares the stored install times with dates
 * fetched for the stored slugs. onEnable creates the staging folder, and onDisable deletes it with
 * everything still inside.
 */
package de.norvino.pman;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class PMan extends JavaPlugin {

    /**
     * Source of search results, download links, metadata and release dates, keyed by slug.
     */
    BukkitDevSite dev         = new BukkitDevSite();

    /**
     * Null until onEnable runs, so every command path that uses it depends on the plugin having
     * been enabled.
     */
    Manager       man;

    Logger        log          = Logger.getLogger("Minecraft");

    /**
     * Staging folder "entpackt" inside the data folder; its parent, the data folder itself, is
     * where downloads are written.
     */
    File          entpackPfad  = null;

    String        log_pre      = "[PMan] ";

    /**
     * Held only in memory, so a restart forgets a pending zip selection even though "slug-temp"
     * stays in the saved config.
     */
    boolean       ZipExtractFlag = false;

    public void onDisable() {
        // Removes the staging folder recursively, including extracted files that were never picked
        // with select.
        del(entpackPfad);
        log.info(log_pre + Messages.getString("PMan.START_STOP_DISABLE"));
    }

    public void onEnable() {
        // Builds the path "<data folder>/entpackt/"; mkdirs also creates the data folder if it
        // does not exist yet.
        entpackPfad = new File(this.getDataFolder().getPath() + File.separator + "entpackt" + File.separator);
        if (!entpackPfad.exists()) {
            entpackPfad.mkdirs();
        }
        // Wraps the server's plugin manager, which the enable, disable and install operations act
        // on.
        man = new Manager(this.getServer().getPluginManager());
        log.info(log_pre + Messages.getString("PMan.START_STOP_ENABLE"));
    }

    /**
     * Returning false makes Bukkit show the command's usage text; most handled paths return true
     * so that text is suppressed.
     */
    public boolean onCommand(final CommandSender sender, final Command command, String label, final String[] args) {

        Player player = null;

        if (sender instanceof Player) {
            player = (Player) sender;
        }

        if (player != null) {
            // Players can use the command only while PermissionsEx is enabled; without it every
            // player invocation reports usage.
            if (!Bukkit.getServer().getPluginManager().isPluginEnabled("PermissionsEx")) {
                return false;
            }

            final PermissionManager permissions = PermissionsEx.getPermissionManager();
            if (command.getName().equalsIgnoreCase("pman")) {
                // Each branch needs the right argument count and a matching permission node; a
                // player without the node falls through to the next branch and finally to the
                // silent return below.
                if (args.length >= 2 && args[0].equalsIgnoreCase("install") && permissions.has(player, "simon.pman.install")) {
                    return install(player, command, label, args);
                }    else if (args.length >= 2 && args[0].equalsIgnoreCase("select") && permissions.has(player, "simon.pman.select")){
                    return select(player, command, label, args);
                }    else if (args.length >= 2 && args[0].equalsIgnoreCase("disable") && permissions.has(player, "simon.pman.disable")){
                    // man.disable is called with the raw plugin name given, and its boolean result
                    // chooses the success or error message.
                    player.sendMessage(Messages.getString(man.disable(args[1]) ? "PMan.SUCCESSFULL" : "PMan.ERROR"));
                    return true;
                }    else if (args.length >= 2 && args[0].equalsIgnoreCase("enable") && permissions.has(player, "simon.pman.enable")) { 
                    // The name is resolved against the "plugins" directory of the working
                    // directory, e.g. "/pman enable Foo.jar" targets plugins/Foo.jar. No existence
                    // check comes first, and a null result from man.enable is reported as an
                    // error.
                    player.sendMessage(Messages.getString(man.enable(new File("plugins" + File.separator + args[1])) != null ? "PMan.SUCCESSFULL" : "PMan.ERROR"));
                    return true;
                }    else if (args.length >= 1 && args[0].equalsIgnoreCase("list") && permissions.has(player, "simon.pman.list")) {
                    for (final Plugin plg : getServer().getPluginManager().getPlugins()) {
                        player.sendMessage(plg.getDescription().getFullName());
                    }
                    return true;
                }
                // Any other subcommand, or one the player lacks permission for, is accepted with
                // no reply.
                return true;
            }
        } else {
            // Konsolenbefehle
            if (command.getName().equalsIgnoreCase("pman")) {
                if (args.length >= 2 && args[0].equalsIgnoreCase("install")) {
                    return install(sender, command, label, args);
                }
                if (args.length >= 2 && args[0].equalsIgnoreCase("select")){
                    return select(sender, command, label, args);
                }
                if (args.length >= 1 && args[0].equalsIgnoreCase("list")) {
                    for (final Plugin plg : getServer().getPluginManager().getPlugins()) {
                        log.info(log_pre + plg.getDescription().getFullName());
                    }
                    return true;
                }
                if (args.length >= 2 && args[0].equalsIgnoreCase("disable")) {
                    // The requested plugin name is placed between the two message fragments.
                    log.info(log_pre + Messages.getString("PMan.DISABLE_TRYING") + args[1] + Messages.getString("PMan.DISABLE_TO_DISABLE")); 
                    if (man.disable(args[1])) {
                        log.info(log_pre + Messages.getString("PMan.SUCCESSFULL"));
                    } else {
                        log.severe(log_pre + Messages.getString("PMan.ERROR"));
                    }
                    return true;
                }
                if (args.length >= 2 && args[0].equalsIgnoreCase("enable")) {
                    log.info(log_pre + Messages.getString("PMan.DISABLE_TRYING") + args[1] + Messages.getString("PMan.DISABLE_TO_DISABLE")); 
                    File datei = new File("plugins" + File.separator + args[1]);
                    // When the file is missing, nothing is logged and the command still counts as
                    // handled.
                    if (datei.exists()) {
                        if (man.enable(datei) != null) {
                            log.info(log_pre + args[1] + Messages.getString("PMan.SUCCESSFULL"));
                        } else {
                            log.severe(log_pre + Messages.getString("PMan.ERROR"));
                        }
                    }
                    return true;
                }

                if (args.length >= 2 && args[0].equalsIgnoreCase("search")) {
                    log.info(log_pre + Messages.getString("PMan.SEARCH_SEARCHING_FOR") + args[1]);
                    // The map goes from display name to link; its iteration order decides the
                    // order of the printed table.
                    final Map<String, String> results = dev.searchList(args[1], 0);
                    log.info(log_pre + Messages.getString("PMan.SEARCH_TABLE_HEADING")); 
                    for (final String name : results.keySet()) {
                        final String link = results.get(name);
                        // The slug is the link's last path segment, e.g. ".../server-mods/foo"
                        // gives "foo"; a trailing slash is harmless because split drops trailing
                        // empty strings.
                        final String[] paths = link.split("\\/");
                        final String slug = paths[paths.length - 1];
                        log.info(log_pre + slug + Messages.getString("PMan.SEARCH_TABLE_SEPERATOR") + name);
                    }
                    return true;
                }

                if (args.length >= 2 && args[0].equalsIgnoreCase("info")) {
                    log.info(Messages.getString("PMan.INFO_IM_CALCULATING")); 
                    // Categories and authors are fetched before anything is printed, so the
                    // "calculating" notice is the only output while both lookups run.
                    final Set<String> categories = dev.getCategories(args[1]);
                    final Set<String> authors = dev.getAuthors(args[1]);
                    log.info(log_pre + Messages.getString("PMan.INFO_CATEGORIES")); 
                    for (final String cat : categories) {
                        log.info(log_pre + "\t" + cat);
                    }
                    log.info(log_pre + Messages.getString("PMan.INFO_AUTHORS")); 
                    for (final String author : authors) {
                        log.info(log_pre + "\t" + author);
                    }
                    return true;
                }

                if(args.length >= 1 && args[0].equalsIgnoreCase("check-ver")){
                    return check_ver(sender, command, label, args);
                }

                // Reached when no console subcommand matched or it had too few arguments; prints
                // the help lines instead of the Bukkit usage text.
                log.info(log_pre + Messages.getString("PMan.HELP_USE")); 
                log.info(log_pre + Messages.getString("PMan.HELP_INSTALL")); 
                log.info(log_pre + Messages.getString("PMan.HELP_SEARCH")); 
				log.info(log_pre + Messages.getString("PMan.HELP_DISABLE"));
				log.info(log_pre + Messages.getString("PMan.HELP_ENABLE"));
                log.info(log_pre + Messages.getString("PMan.HELP_LIST")); 
                log.info(log_pre + Messages.getString("PMan.HELP_CHECK-VER")); 
                return true;
            }
        }
        // Reached for commands other than "pman", and for players when PermissionsEx is not
        // enabled.
        return false;
    }

    /**
     * args[1] is the slug; the caller guarantees at least two arguments.
     */
    private boolean install(final CommandSender sender, final Command command, final String label, final String[] args) {

        if (sender instanceof Player) {
            sender.sendMessage(Messages.getString("PMan.INSTALL_TRYING") + args[1] + Messages.getString("PMan.INSTALL_TO_LOAD")); 
        } else {
            log.info(log_pre + Messages.getString("PMan.INSTALL_TRYING") + args[1] + Messages.getString("PMan.INSTALL_TO_LOAD")); 
        }
        try {
            final String dlLink = dev.getLatestDownload(args[1]);
            if (dlLink != null) {
                // Both parts come from the link text, e.g. ".../files/Foo.zip" gives extension
                // "zip" and filename "Foo.zip"; a link without a dot yields the whole link as its
                // extension.
                final String extension = dlLink.substring(dlLink.lastIndexOf('.') + 1);
                final String filename = dlLink.substring(dlLink.lastIndexOf('/') + 1);
                // The download goes next to the staging folder, i.e. directly into the data
                // folder.
                final File plugin = new File(entpackPfad.getParent() + File.separator + filename);
                dev.downloadFile(dlLink, plugin);
                // A zip is staged for a later select, and a jar is installed at once. Any other
                // extension leaves the download in the data folder and still reports success.
                if (extension.equalsIgnoreCase("zip")) {

                    final ZipArchivExtractor extract = new ZipArchivExtractor();
                    // The archive is deleted only after extraction, so the extracted copies in the
                    // staging folder are all that remain.
                    extract.extractArchive(plugin, entpackPfad);
                    plugin.delete(); // Datei löschen

                    if (sender instanceof Player) {
                        sender.sendMessage(Messages.getString("PMan.INSTALL_IS_ZIP")); 
                        sender.sendMessage(Messages.getString("PMan.INSTALL_INSTALL_INSTRUCTION")); 
                    } else {
                        log.info(log_pre + Messages.getString("PMan.INSTALL_IS_ZIP")); 
                        log.info(log_pre + Messages.getString("PMan.INSTALL_INSTALL_INSTRUCTION")); 
                    }

                    // Only top-level entries of the staging folder are listed; jar names are
                    // colored so the user can see which entries select will install as plugins.
                    for (final File datei : entpackPfad.listFiles()) {
                        if (datei.getName().substring(datei.getName().lastIndexOf('.') + 1).equalsIgnoreCase("jar")) {
                            if (sender instanceof Player) {
                                sender.sendMessage(ChatColor.LIGHT_PURPLE + datei.getName());
                            } else {
                                sender.sendMessage(ChatColor.LIGHT_PURPLE + log_pre + datei.getName());
                            }
                        } else {
                            if (sender instanceof Player) {
                                sender.sendMessage(datei.getName());
                            } else {
                                log.info(log_pre + datei.getName());
                            }
                        }
                    }
                    // Slug merken, bis mit select ausgewählt wird
                    getConfig().set("slug-temp", args[1]);
                    // The slug is saved under "slug-temp" so select can attach it to whichever jar
                    // the user picks.
                    saveConfig();
                    // Arms select; without this flag select only reports that nothing was
                    // downloaded.
                    ZipExtractFlag = true;
                    return true;
                } else if (extension.equalsIgnoreCase("jar")) {
                    final Plugin plg = man.install(plugin);
                    // These two keys, "<plugin name>.installDate" in epoch milliseconds and
                    // "<plugin name>.slug", are exactly what check_ver reads back.
                    getConfig().set(plg.getDescription().getName() + ".installDate", new Date().getTime());
                    getConfig().set(plg.getDescription().getName() + ".slug", args[1]);
                    saveConfig();
                }
            }
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every argument, including the word "select" itself, is compared case-insensitively with the
     * top-level names in the staging folder, e.g. "/pman select Foo.jar config.yml" handles both
     * entries.
     */
    private boolean select(final CommandSender sender, final Command command, final String label, final String[] args) {
        if (ZipExtractFlag) {
            for (final File datei : entpackPfad.listFiles()) {
                for (final String arg : args) {
                    if (arg.equalsIgnoreCase(datei.getName())) {
                        if (sender instanceof Player) {
                            sender.sendMessage(Messages.getString("PMan.SELECT_TRYING") + datei.getName() + Messages.getString("PMan.SELECT_TO_LOAD")); 
                        } else {
                            log.info(log_pre + Messages.getString("PMan.SELECT_TRYING") + datei.getPath() + Messages.getString("PMan.SELECT_TO_LOAD")); 
                        }
                        // Matching jars are installed as plugins; any other matching entry is
                        // moved into the plugins directory under its own name.
                        if (datei.getName().substring(datei.getName().lastIndexOf('.') + 1).equalsIgnoreCase("jar")) {
                            final Plugin plg = man.install(datei);
                            // Any exception while recording metadata is only printed; the config
                            // is saved anyway and the loop goes on.
                            try {
                                getConfig().set(plg.getDescription().getName() + ".installDate", new Date().getTime());
                                final String slug = getConfig().getString("slug-temp");
                                getConfig().set(plg.getDescription().getName() + ".slug", slug);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                            saveConfig();
                        } else {
                            final File ziel = new File("plugins" + File.separator + datei.getName());
                            datei.renameTo(ziel);
                        }
                    }
                }
            }
            // Cleanup runs whether or not anything matched, so a second select needs a fresh zip
            // install.
            getConfig().set("slug-temp", null);
            saveConfig();
            // Only the folder's contents are deleted; the staging folder itself stays for the next
            // install.
            for (final File datei : entpackPfad.listFiles()) {
                del(datei);
            }
            ZipExtractFlag = false;
            return true;
        }
        if (sender instanceof Player) {
            sender.sendMessage(ChatColor.RED + Messages.getString("PMan.SELECT_NO_DOWNLOAD")); 
        } else {
            log.info(log_pre + Messages.getString("PMan.SELECT_NO_DOWNLOAD")); 
        }
        return true;
    }

    /**
     * Checks only plugins that have a config section under their name, i.e. those recorded by
     * install or select.
     */
    private boolean check_ver(final CommandSender sender, final Command command, final String label, final String[] args){
        final PluginManager pm = getServer().getPluginManager();
        for(final Plugin plg : pm.getPlugins()){
            if(getConfig().contains(plg.getDescription().getName())){
                // A missing installDate reads as 0, which is the epoch.
                final Date offlineInstallDate = new Date(getConfig().getLong(plg.getDescription().getName() + ".installDate"));
                final String slug = getConfig().getString(plg.getDescription().getName() + ".slug");
                // The stored slug and 0 are passed to the dev helper; a null date skips that
                // plugin without any output.
                final Date onlineDate = dev.getDate(slug, 0);
                if(onlineDate != null && offlineInstallDate != null){

                    if(sender instanceof Player){
                        sender.sendMessage(Messages.getString("PMan.CHECK-VER_PLUGIN") + plg.getDescription().getFullName() + ": "); //$NON-NLS-1$ //$NON-NLS-2$
                        sender.sendMessage(Messages.getString("PMan.CHECK-VER_INSTALLED_AT") + offlineInstallDate.toString()); //$NON-NLS-1$
                        sender.sendMessage(Messages.getString("PMan.CHECK-VER_SLUG") + slug); //$NON-NLS-1$
                    }else{
                        log.info(log_pre + Messages.getString("PMan.CHECK-VER_PLUGIN") + plg.getDescription().getFullName() + ": "); //$NON-NLS-1$ //$NON-NLS-2$
                        log.info(log_pre + Messages.getString("PMan.CHECK-VER_INSTALLED_AT") + offlineInstallDate.toString()); //$NON-NLS-1$
                        log.info(log_pre + Messages.getString("PMan.CHECK-VER_SLUG") + slug); //$NON-NLS-1$
                    }

                    // Only an online date strictly before the install time counts as up to date.
                    // For example, a file dated one day before installation reports no new
                    // version, while one dated an hour after reports a new version.
                    if(onlineDate.before(offlineInstallDate)){
                        if(sender instanceof Player){
                            sender.sendMessage(Messages.getString("PMan.CHECK-VER_NO_NEW_VERSION")); //$NON-NLS-1$
                        }else{
                            log.info(log_pre + Messages.getString("PMan.CHECK-VER_NO_NEW_VERSION")); //$NON-NLS-1$
                        }
                    }else{
                        if(sender instanceof Player){
                            sender.sendMessage(Messages.getString("PMan.CHECK-VER_THERE_IS_A_NEW_VERSION") + plg.getDescription().getName() + "!"); //$NON-NLS-1$ //$NON-NLS-2$
                            sender.sendMessage(Messages.getString("PMan.CHECK-VER_THE_NEW_VERSION_IS_FROM") + onlineDate.toString()); //$NON-NLS-1$
                            sender.sendMessage(Messages.getString("PMan.CHECK-VER_TO_INSTALL_USE1") + slug + Messages.getString("PMan.CHECK-VER_TO_INSTALL_USE2")); //$NON-NLS-1$ //$NON-NLS-2$
                        }else{
                            log.info(log_pre + Messages.getString("PMan.CHECK-VER_THERE_IS_A_NEW_VERSION") + plg.getDescription().getName() + "!"); //$NON-NLS-1$ //$NON-NLS-2$
                            log.info(log_pre + Messages.getString("PMan.CHECK-VER_THE_NEW_VERSION_IS_FROM") + onlineDate.toString()); //$NON-NLS-1$
                            log.info(log_pre + Messages.getString("PMan.CHECK-VER_TO_INSTALL_USE1") + slug + Messages.getString("PMan.CHECK-VER_TO_INSTALL_USE2")); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                    // The separator always goes to the server log, even when a player ran the
                    // command.
                    log.info(log_pre + "---------------------"); //$NON-NLS-1$
                }
            }
        }
        return true;
    }


    /**
     * Deletes a file, or a folder after recursively deleting its children. The result reflects
     * only the deletion of the given path itself; failures on children are ignored, and a folder
     * left non-empty then fails to delete.
     */
    private boolean del(final File dir) {
        // Wenn es ein Ordner ist, so wird diese Methode vorher rekursiv
        // aufgerufen,
        // um den Ordner zu leeren.
        if (dir.isDirectory()) {

            final String[] kinder = dir.list();
            for (int x = 0; x < kinder.length; x++) {
                final File aktFile = new File(dir.getPath(), kinder[x]);
                del(aktFile);
            }
            if (dir.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            if (dir.delete()) {
                return true;
            } else {
                return false;
            }
        }
    }
}
