// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit.attribute;

public class AttributeModifier {
    private final String name;

    public AttributeModifier(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
