/*
 * Reads the BukkitDev web site by downloading its HTML pages and pulling fields out with regular
 * expressions: search results, a project's categories and authors, and the links and times on its
 * files page. Each page read goes through match, which fetches one path below site and returns a
 * fresh matcher that the caller steps through with find. downloadFile then copies a linked file to
 * disk.
 */
package de.norvino.pman;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BukkitDevSite {

    /**
     * The pman.devsite system property replaces the default base URL, as the tests do with a local
     * server.
     */
    String site = System.getProperty("pman.devsite", "https://dev.bukkit.org");

    public Map<String, String> searchList(final String term, final int page) {
        final Map<String, String> results = new LinkedHashMap<String, String>();
        // page counts from zero but the site's parameter counts from one, so page 0 asks for
        // page=1. The map goes from link text to absolute link in page order; a name seen twice
        // keeps its first position but takes the later link.
        final Matcher m = match("/search?search=" + URLEncoder.encode(term, StandardCharsets.UTF_8) + "&page=" + (page + 1),
                "<a class=\"project\" href=\"([^\"]*)\">([^<]*)</a>");
        while (m.find()) {
            results.put(m.group(2), site + m.group(1));
        }
        return results;
    }

    public Set<String> getCategories(final String slug) {
        return names(slug, "category");
    }

    public Set<String> getAuthors(final String slug) {
        return names(slug, "author");
    }

    public String getLatestDownload(final String slug) {
        final Matcher m = files(slug);
        // The first file link on the files page is returned, or null if the page has none or could
        // not be read.
        return m.find() ? site + m.group(2) : null;
    }

    public Date getDate(final String slug, final int n) {
        final Matcher m = files(slug);
        // Each find here skips one file, so n = 0 gives the first file's time and n = 2 the third.
        // Once the links run out, find stays false and null is returned. data-time is read as
        // milliseconds.
        for (int i = 0; i < n; i++) {
            m.find();
        }
        return m.find() ? new Date(Long.parseLong(m.group(1))) : null;
    }

    public void downloadFile(final String link, final File datei) throws IOException {
        try (InputStream in = new URL(link).openStream()) {
            Files.copy(in, datei.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private Set<String> names(final String slug, final String klasse) {
        final Set<String> names = new LinkedHashSet<String>();
        final Matcher m = match("/projects/" + slug, "<li class=\"" + klasse + "\">([^<]*)</li>");
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    private Matcher files(final String slug) {
        return match("/projects/" + slug + "/files", "<a class=\"file\" data-time=\"(\\d+)\" href=\"([^\"]*)\">");
    }

    private Matcher match(final String path, final String regex) {
        String html = "";
        try (InputStream in = new URL(site + path).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            // unbekanntes Projekt: leeres Ergebnis
        }
        // If the page cannot be read, html stays empty, so callers get an empty map or set, or
        // null, rather than an exception.
        return Pattern.compile(regex).matcher(html);
    }
}
