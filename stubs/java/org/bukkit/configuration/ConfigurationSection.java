// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit.configuration;

import java.util.List;

/** Paths are dotted: "a.b.c" reads key c of section b of section a. */
public interface ConfigurationSection {
    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);
}
