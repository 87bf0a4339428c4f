/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** config.yml from the data folder, over the plug-in's own config.yml; dotted paths walk nested sections. */
public class FileConfiguration {
    private final Map<String, Object> values;
    private final Map<String, Object> defaults;

    public FileConfiguration(File file, InputStream defaultsIn) throws IOException {
        this.defaults = defaultsIn == null ? Map.of() : new Yaml().load(defaultsIn);
        Map<String, Object> loaded = null;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                loaded = new Yaml().load(in);
            }
        }
        this.values = loaded == null ? Map.of() : loaded;
    }

    private Object get(String path) {
        Object value = find(values, path);
        // A missing path falls back to the bundled defaults here even when the caller passes its
        // own default; Bukkit's getters that take a default argument return that argument instead.
        return value != null ? value : find(defaults, path);
    }

    @SuppressWarnings("unchecked")
    private static Object find(Map<String, Object> map, String path) {
        Object current = map;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(key);
        }
        return current;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }
}
