// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit.event;

/** The stand-in's plugin manager keeps the handlers itself; this only gives events their type. */
public class HandlerList {
}
