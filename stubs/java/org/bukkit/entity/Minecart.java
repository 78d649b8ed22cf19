// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit.entity;

public interface Minecart extends Entity {
}
