// Stand-in for the BukkitDev web site: serves the projects in a data folder, one sub-folder per
// project named by its slug, with a project.properties (name, categories, authors) and the
// project's files, dated by their modification time. Start: BukkitDevServer <folder> <port>
package bukkitdev;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BukkitDevServer {

    public static void main(final String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }

    public static HttpServer start(final File data, final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(final HttpExchange exchange) throws IOException {
                byte[] body = null;
                try {
                    body = page(data, exchange.getRequestURI().getPath().split("/"), exchange.getRequestURI().getRawQuery());
                } catch (final Exception e) {
                    // unknown project or file: not found
                }
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body == null ? new byte[0] : body);
                }
            }
        });
        server.start();
        return server;
    }

    private static Properties project(final File dir) throws IOException {
        final Properties props = new Properties();
        try (Reader in = new FileReader(new File(dir, "project.properties"), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        return props;
    }

    static byte[] page(final File data, final String[] path, final String query) throws IOException {
        final StringBuilder html = new StringBuilder("<html><body>\n");
        if (path[1].equals("search")) {
            String term = "";
            int page = 1;
            for (final String pair : query.split("&")) {
                final String[] kv = pair.split("=", 2);
                if (kv[0].equals("search")) {
                    term = URLDecoder.decode(kv[1], StandardCharsets.UTF_8).toLowerCase();
                } else if (kv[0].equals("page")) {
                    page = Integer.parseInt(kv[1]);
                }
            }
            final File[] dirs = data.listFiles();
            Arrays.sort(dirs);
            int found = 0;
            for (final File dir : dirs) {
                final String name = project(dir).getProperty("name");
                if (name.toLowerCase().contains(term) && found++ / 20 == page - 1) {
                    html.append("<a class=\"project\" href=\"/projects/" + dir.getName() + "\">" + name + "</a>\n");
                }
            }
        } else if (path[1].equals("media")) {
            return Files.readAllBytes(new File(new File(data, path[2]), path[3]).toPath());
        } else if (path.length == 3) {
            final Properties props = project(new File(data, path[2]));
            for (final String cat : props.getProperty("categories").split(",")) {
                html.append("<li class=\"category\">" + cat.trim() + "</li>\n");
            }
            for (final String author : props.getProperty("authors").split(",")) {
                html.append("<li class=\"author\">" + author.trim() + "</li>\n");
            }
        } else if (path[3].equals("files")) {
            project(new File(data, path[2]));
            final File[] files = new File(data, path[2]).listFiles();
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            for (final File file : files) {
                if (!file.getName().equals("project.properties")) {
                    html.append("<a class=\"file\" data-time=\"" + file.lastModified() + "\" href=\"/media/" + path[2] + "/" + file.getName() + "\">" + file.getName() + "</a>\n");
                }
            }
        } else {
            return null;
        }
        return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }
}
