/*
 * Checks PMan end to end. Once per class, a local HTTP server built from files in a temporary
 * folder plays BukkitDev. Each test runs org.bukkit.Server in a child JVM, feeds console lines
 * through its standard input and asserts on the merged output, on files in the per-test working
 * folder and on plugins/PMan/config.yml. Because dev is shared by all tests, a test that adds a
 * file there deletes it again.
 */
package de.norvino.pman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bukkitdev.BukkitDevServer;

// Runs the stand-in server with PMan in a folder of its own, against the BukkitDev stand-in on loopback.
public class PManTest {

    /**
     * This is the main class named in every plugin.yml that jar writes; its on and off lines show
     * in the output when a plugin is switched.
     */
    public static class Hello extends JavaPlugin {
        public void onEnable() {
            System.out.println(getDescription().getName() + " on");
        }

        public void onDisable() {
            System.out.println(getDescription().getName() + " off");
        }
    }

    static File dev;

    static String site;

    /**
     * Each test gets a fresh working folder, so ./plugins and the PMan config start empty unless
     * the test fills them first.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void write(final File file, final String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Builds a jar that holds only a plugin.yml. The fixed modification time matters because
     * BukkitDevServer dates and orders files by it, and Hello-2.jar later gets a newer one.
     */
    static File jar(final File file, final String name) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            zip.write(("name: " + name + "\nmain: de.norvino.pman.PManTest$Hello\nversion: 1\n").getBytes());
        }
        file.setLastModified(1000000000000L);
        return file;
    }

    @BeforeClass
    public static void site() throws Exception {
        dev = Files.createTempDirectory("dev").toFile();
        write(new File(dev, "hello-world/project.properties"), "name=Hello World\ncategories=Fun, Admin Tools\nauthors=alice\n");
        jar(new File(dev, "hello-world/Hello.jar"), "Hello");
        write(new File(dev, "zip-pack/project.properties"), "name=Zip Pack\ncategories=Misc\nauthors=carol\n");
        final File zip = new File(dev, "zip-pack/pack.zip");
        // pack.zip holds Other.jar, Other2.jar and an empty README.txt. The loose jars are deleted
        // once they are copied in, so the zip-pack files page lists pack.zip alone.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (final String name : new String[] { "Other", "Other2" }) {
                out.putNextEntry(new ZipEntry(name + ".jar"));
                out.write(Files.readAllBytes(jar(new File(dev, "zip-pack/" + name + ".jar"), name).toPath()));
                new File(dev, "zip-pack/" + name + ".jar").delete();
            }
            out.putNextEntry(new ZipEntry("README.txt"));
        }
        // Port 0 lets the system choose a free port, which is then read back from the running
        // server.
        site = "http://127.0.0.1:" + BukkitDevServer.start(dev, 0).getAddress().getPort();
    }

    String run(final String... lines) throws Exception {
        // The child uses this JVM's class path, runs in the temporary folder and gets the site
        // through the pman.devsite property.
        final Process p = new ProcessBuilder("java", "-Dpman.devsite=" + site, "-cp", System.getProperty("java.class.path"), "org.bukkit.Server")
                .directory(tmp.getRoot()).redirectErrorStream(true).start();
        p.getOutputStream().write(String.join("\n", lines).getBytes());
        // Closing standard input ends the server's read loop, so it disables every plugin and
        // exits; readAllBytes returns once the child's output closes.
        p.getOutputStream().close();
        return new String(p.getInputStream().readAllBytes());
    }

    String config() throws Exception {
        return Files.readString(new File(tmp.getRoot(), "plugins/PMan/config.yml").toPath());
    }

    @Test
    public void startHelpListStop() throws Exception {
        // The last pman list comes after stop and never runs. Splitting into three pieces means
        // the usage text appears exactly twice.
        final String out = run("pman", "pman foo", "pman list", "stop", "pman list");
        assertTrue(out.startsWith("[INFO] [PMan] PMan enabled."));
        assertEquals(3, out.split("pman install <slug>").length);
        assertTrue(out.contains("[PMan] PMan v1.0\n") && out.contains("[PMan] PermissionsEx v"));
        assertTrue(out.endsWith("PMan disabled.\n"));
        assertFalse(new File(tmp.getRoot(), "plugins/PMan/entpackt").exists());
    }

    @Test
    public void searchAndInfo() throws Exception {
        // The server compares names in lower case, so HELLO finds Hello World and zzz gives only
        // the header. The unknown project nothing answers 404, which leaves its Categories and
        // Authors lists empty.
        final String out = run("pman search HELLO", "pman search zzz", "pman info hello-world", "pman info nothing");
        assertTrue(out.contains("slug | name\n[INFO] [PMan] hello-world | Hello World\n[INFO] [PMan] Searching BukkitDev for zzz\n[INFO] [PMan] slug | name\n[INFO] Reading"));
        assertTrue(out.contains("Categories:\n[INFO] [PMan] \tFun\n[INFO] [PMan] \tAdmin Tools\n[INFO] [PMan] Authors:\n[INFO] [PMan] \talice\n[INFO] Reading"));
        assertTrue(out.endsWith("Categories:\n[INFO] [PMan] Authors:\n[INFO] [PMan] PMan disabled.\n"));
    }

    @Test
    public void installJarThenCheckVersion() throws Exception {
        String out = run("pman install hello-world", "pman list", "pman check-ver");
        assertTrue(out.contains("Hello on\n") && out.contains("There is no new version."));
        assertEquals(2, out.split("\\[PMan\\] Hello v1\n").length);
        assertTrue(new File(tmp.getRoot(), "plugins/Hello.jar").exists());
        assertTrue(config().matches("Hello: \\{installDate: \\d+, slug: hello-world}\n"));
        // Hello-2.jar is dated a minute ahead, so it sorts first on the files page and check-ver
        // sees a newer file. It is deleted afterwards because dev is shared.
        jar(new File(dev, "hello-world/Hello-2.jar"), "Hello").setLastModified(System.currentTimeMillis() + 60000);
        out = run("pman check-ver");
        new File(dev, "hello-world/Hello-2.jar").delete();
        assertTrue(out.contains("Slug: hello-world\n[INFO] [PMan] There is a new version of Hello!\n[INFO] [PMan] The new version is from "));
        assertTrue(out.contains("Install it with pman install hello-world."));
    }

    @Test
    public void installZipThenSelect() throws Exception {
        final String out = run("pman select x", "pman install zip-pack", "pman select Other.jar Other2.jar README.txt", "pman select x");
        assertTrue(out.contains("\n\u00a7d[PMan] Other.jar\n") && out.contains("] README.txt\n"));
        assertTrue(out.contains("Other on\n"));
        assertEquals(2, out.split("Nothing to select").length - 1);
        assertTrue(new File(tmp.getRoot(), "plugins/README.txt").exists() && new File(tmp.getRoot(), "plugins/Other.jar").exists());
        // After the selection, config.yml holds one entry each for Other and Other2, both with
        // slug zip-pack.
        assertTrue(config().matches("(Other2?: \\{installDate: \\d+, slug: zip-pack}\n){2}"));
    }

    @Test
    public void disableAndEnable() throws Exception {
        // The jar is placed before start, so the server loads and enables Hello at startup.
        jar(new File(tmp.getRoot(), "plugins/Hello.jar"), "Hello");
        final String out = run("pman disable Hello", "pman disable Nope", "pman enable Hello.jar", "pman enable Nope.jar");
        // Disabling Nope, which is not loaded, should end in Failed., while the line for Nope.jar
        // should be followed directly by the shutdown message.
        assertTrue(out.contains("Hello off\n[INFO] [PMan]  done.\n[INFO] [PMan] Trying to switch plugin Nope on or off...\n[SEVERE] [PMan] Failed.\n"));
        assertTrue(out.contains("Hello on\n[INFO] [PMan] Hello.jar done.\n[INFO] [PMan] Trying to switch plugin Nope.jar on or off...\n[INFO] [PMan] PMan disabled."));
    }

    @Test
    public void playerNeedsPermissionsEx() throws Exception {
        jar(new File(tmp.getRoot(), "plugins/Hello.jar"), "Hello");
        // alice holds the list, disable and enable nodes and bob holds none, so no line addressed
        // to bob is expected.
        write(new File(tmp.getRoot(), "plugins/PermissionsEx/permissions.yml"), "alice: [simon.pman.list, simon.pman.disable, simon.pman.enable]\n");
        final String out = run("@alice pman list", "@bob pman list", "@bob pman disable Hello", "@alice pman disable Hello", "@alice pman enable Hello.jar",
                "@alice pman disable Nope", "pman disable PermissionsEx", "@alice pman list");
        assertTrue(out.contains("alice> PMan v1.0\n") && out.contains("alice> Hello v1\n"));
        assertFalse(out.contains("bob>"));
        assertTrue(out.contains("Hello off\nalice>  done.\nHello on\nalice>  done.\nalice> Failed.\n"));
        // After the console disables PermissionsEx, alice's list should print the usage line
        // starting /pman install|, which Server prints when onCommand returns false.
        assertTrue(out.contains("\n/pman install|"));
    }
}
