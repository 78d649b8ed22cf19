// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    void setRotation(float yaw, float pitch);

    boolean isValid();

    boolean isDead();

    int getTicksLived();

    Entity getVehicle();

    boolean isInsideVehicle();

    boolean addPassenger(Entity passenger);
}
