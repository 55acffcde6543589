// Stand-in for the Bukkit API: a plugin's config.yml, with paths split at dots.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final File file;

    private Map<String, Object> root = new LinkedHashMap<String, Object>();

    /**
     * Bukkit's FileConfiguration is abstract, has no File constructor and saves through
     * save(File); this stub reads the file when constructed, and save() writes back to it.
     */
    public FileConfiguration(final File file) {
        this.file = file;
        if (file.exists()) {
            try (Reader in = new FileReader(file)) {
                root = new Yaml().load(in);
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(final String[] keys, final boolean create) {
        Map<String, Object> map = root;
        for (int i = 0; i < keys.length - 1 && map != null; i++) {
            if (create && !(map.get(keys[i]) instanceof Map)) {
                map.put(keys[i], new LinkedHashMap<String, Object>());
            }
            map = map.get(keys[i]) instanceof Map ? (Map<String, Object>) map.get(keys[i]) : null;
        }
        return map;
    }

    private Object get(final String path) {
        final String[] keys = path.split("\\.");
        final Map<String, Object> map = section(keys, false);
        return map == null ? null : map.get(keys[keys.length - 1]);
    }

    public void set(final String path, final Object value) {
        final String[] keys = path.split("\\.");
        if (value == null) {
            final Map<String, Object> map = section(keys, false);
            if (map != null) {
                map.remove(keys[keys.length - 1]);
            }
        } else {
            section(keys, true).put(keys[keys.length - 1], value);
        }
    }

    public String getString(final String path) {
        final Object value = get(path);
        return value == null ? null : value.toString();
    }

    public long getLong(final String path) {
        final Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public boolean contains(final String path) {
        return get(path) != null;
    }

    public void save() {
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) {
            new Yaml().dump(root, out);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
