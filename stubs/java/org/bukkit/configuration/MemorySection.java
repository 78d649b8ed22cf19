// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A section over nested maps. A getter without a default falls back to the root's defaults
 * section, then to null, 0 or false; a getter given a default uses it for a missing or mistyped
 * value.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map;
    private final MemorySection root;
    private final String fullPath;
    private ConfigurationSection defaults;

    protected MemorySection() {
        this(new LinkedHashMap<>(), null, "");
    }

    private MemorySection(Map<String, Object> map, MemorySection root, String fullPath) {
        this.map = map;
        this.root = root == null ? this : root;
        this.fullPath = fullPath;
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /**
     * Reads this map only. Bukkit's get falls back to the defaults, but here a path found only in
     * the defaults gives null, and so does getConfigurationSection.
     */
    @Override
    public Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }
            value = section.get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new MemorySection((Map<String, Object>) value, root, fullPath + path + ".") : null;
    }

    private Object getOrDefault(String path) {
        Object value = get(path);
        return value != null || root.defaults == null ? value : root.defaults.get(fullPath + path);
    }

    @Override
    public String getString(String path) {
        Object value = getOrDefault(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return toNumber(getOrDefault(path), 0).intValue();
    }

    @Override
    public int getInt(String path, int def) {
        return toNumber(get(path), def).intValue();
    }

    @Override
    public long getLong(String path, long def) {
        return toNumber(get(path), def).longValue();
    }

    @Override
    public double getDouble(String path) {
        return toNumber(getOrDefault(path), 0).doubleValue();
    }

    @Override
    public double getDouble(String path, double def) {
        return toNumber(get(path), def).doubleValue();
    }

    @Override
    public boolean getBoolean(String path) {
        return getOrDefault(path) instanceof Boolean value && value;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /**
     * Every non-null item is added through toString, whereas Bukkit keeps only strings and
     * primitive wrappers.
     */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (getOrDefault(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    private static Number toNumber(Object value, Number def) {
        return value instanceof Number number ? number : def;
    }
}
