// Stand-in for the Minecraft server (see stubs/ in the README): an entity held in memory, with
// nested subclasses for the Bukkit entity types the plugin tells apart.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Strider;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInEntity implements Entity {
    private final int id;
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private StandInWorld world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private int ticksLived;
    private boolean removed;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    StandInEntity(int id, EntityType type, Location location) {
        this.id = id;
        this.type = type;
        moveTo(location);
    }

    /** Makes the entity of the Bukkit type that matches its entity type. */
    static StandInEntity create(int id, EntityType type, Location location) {
        return switch (type) {
            case MINECART -> new MinecartEntity(id, location);
            case BOAT -> new BoatEntity(id, location);
            case VILLAGER -> new VillagerEntity(id, location);
            case ENDERMAN -> new EndermanEntity(id, location);
            case STRIDER -> new StriderEntity(id, location);
            case PLAYER -> throw new IllegalArgumentException("Players join, they are not summoned");
            default -> new MobEntity(id, type, location);
        };
    }

    final void moveTo(Location location) {
        world = (StandInWorld) location.getWorld();
        x = location.getX();
        y = location.getY();
        z = location.getZ();
        yaw = location.getYaw();
        pitch = location.getPitch();
    }

    final void tick() {
        ticksLived++;
    }

    final void remove() {
        removed = true;
    }

    /** One line of the console's entity list. */
    String describe() {
        return String.format("#%d %s %s (%.1f, %.1f, %.1f)%s", id, type, world.getName(), x, y, z,
                vehicle == null ? "" : " riding #" + vehicle.getEntityId());
    }

    @Override
    public int getEntityId() {
        return id;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public boolean isValid() {
        return !removed && !isDead();
    }

    @Override
    public boolean isDead() {
        // Stays false even after remove(), whereas Bukkit's isDead is true once an entity is
        // removed; isValid checks the removed flag apart for that reason.
        return false;
    }

    @Override
    public int getTicksLived() {
        return ticksLived;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        StandInEntity rider = (StandInEntity) passenger;
        rider.vehicle = this;
        rider.moveTo(getLocation());
        return passengers.add(passenger);
    }

    /** A living entity: health, the AI flag and, for mobs, a follow range. */
    static class LivingStandIn extends StandInEntity implements LivingEntity {
        /**
         * Every living entity starts at 20 health in this stub, whatever its type, with no
         * maximum; in Bukkit a new entity starts at its type's maximum health.
         */
        private double health = 20;
        private boolean ai = true;
        private final FollowRange followRange;

        LivingStandIn(int id, EntityType type, Location location, FollowRange followRange) {
            super(id, type, location);
            this.followRange = followRange;
        }

        /** Takes damage off the health and tells whether the entity died of it. */
        boolean damage(double amount) {
            health = Math.max(0, health - amount);
            return isDead();
        }

        @Override
        String describe() {
            return super.describe() + String.format(" health %.1f ai %s", health, ai)
                    + (followRange == null ? "" : String.format(" follow-range %.2f", followRange.getBaseValue()));
        }

        @Override
        public boolean isDead() {
            return health <= 0;
        }

        @Override
        public double getHealth() {
            return health;
        }

        @Override
        public AttributeInstance getAttribute(Attribute attribute) {
            // Ignores which attribute is asked for and returns the follow range, or null for a
            // player; Bukkit returns the asked attribute's instance, or null when the entity lacks
            // it.
            return followRange;
        }

        @Override
        public void setAI(boolean ai) {
            this.ai = ai;
        }

        @Override
        public boolean hasAI() {
            return ai;
        }

        @Override
        public boolean isLeashed() {
            // Always false here; Bukkit reports whether the entity is actually on a lead.
            return false;
        }
    }

    /** A mob: aware flag and target. */
    static class MobEntity extends LivingStandIn implements Creature {
        private boolean aware = true;
        private LivingEntity target;

        MobEntity(int id, EntityType type, Location location) {
            super(id, type, location, new FollowRange(FollowRange.baseFor(type)));
        }

        @Override
        String describe() {
            return super.describe() + " aware " + aware + " target "
                    + (target == null ? "-" : target instanceof Player p ? p.getName() : "#" + target.getEntityId());
        }

        @Override
        public void setTarget(LivingEntity target) {
            this.target = target;
        }

        @Override
        public LivingEntity getTarget() {
            return target;
        }

        @Override
        public void setAware(boolean aware) {
            this.aware = aware;
        }

        @Override
        public boolean isAware() {
            return aware;
        }
    }

    static final class VillagerEntity extends MobEntity implements Villager {
        VillagerEntity(int id, Location location) {
            super(id, EntityType.VILLAGER, location);
        }
    }

    static final class EndermanEntity extends MobEntity implements Enderman {
        EndermanEntity(int id, Location location) {
            super(id, EntityType.ENDERMAN, location);
        }
    }

    static final class StriderEntity extends MobEntity implements Strider {
        StriderEntity(int id, Location location) {
            super(id, EntityType.STRIDER, location);
        }
    }

    static final class MinecartEntity extends StandInEntity implements Minecart {
        MinecartEntity(int id, Location location) {
            super(id, EntityType.MINECART, location);
        }
    }

    static final class BoatEntity extends StandInEntity implements Boat {
        BoatEntity(int id, Location location) {
            super(id, EntityType.BOAT, location);
        }
    }

    /** A player: prints what it is sent, and holds op, game mode and an empty inventory. */
    static final class PlayerEntity extends LivingStandIn implements Player {
        private final StandInServer server;
        private final String name;
        private final boolean op;

        PlayerEntity(StandInServer server, int id, String name, boolean op, Location location) {
            super(id, EntityType.PLAYER, location, null);
            this.server = server;
            this.name = name;
            this.op = op;
        }

        @Override
        String describe() {
            return super.describe() + " player " + name + (op ? " op" : "");
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            server.print("[to " + name + "] " + ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return server.hasPermission(this, permission);
        }

        @Override
        public boolean isOnline() {
            return isValid();
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public GameMode getGameMode() {
            // Fixed at survival in this stub; Bukkit gives the player's current game mode.
            return GameMode.SURVIVAL;
        }

        @Override
        public PlayerInventory getInventory() {
            return () -> new ItemStack[4];
        }

        @Override
        public Spigot spigot() {
            return new Spigot() {
                // Prints the component as plain text plus any click event's value; Bukkit sends
                // the formatted component to the player's chat.
                @Override
                public void sendMessage(BaseComponent component) {
                    String click = component.getClickEvent() == null ? ""
                            : " (click runs: " + component.getClickEvent().getValue() + ")";
                    PlayerEntity.this.sendMessage(component.toPlainText() + click);
                }
            };
        }
    }

    /** The follow-range attribute: a base value per type and no modifiers. */
    static final class FollowRange implements AttributeInstance {
        private double baseValue;

        FollowRange(double baseValue) {
            this.baseValue = baseValue;
        }

        static double baseFor(EntityType type) {
            return switch (type) {
                case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> 35;
                case ENDERMAN -> 64;
                case VILLAGER -> 48;
                default -> 16;
            };
        }

        @Override
        public double getBaseValue() {
            return baseValue;
        }

        @Override
        public void setBaseValue(double value) {
            this.baseValue = value;
        }

        @Override
        public Collection<AttributeModifier> getModifiers() {
            return List.of();
        }

        @Override
        public void removeModifier(AttributeModifier modifier) {
        }
    }
}
