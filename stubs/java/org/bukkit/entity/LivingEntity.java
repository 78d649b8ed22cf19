// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;

public interface LivingEntity extends Entity {
    double getHealth();

    AttributeInstance getAttribute(Attribute attribute);

    void setAI(boolean ai);

    boolean hasAI();

    boolean isLeashed();
}
