package xyz.sydabex.vmaiopt.ai.pathfinding;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Creature;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Passive mob pathfinding strategy.
 * Picks random nearby wandering targets for animals.
 */
public class PassivePathStrategy {

    private static final Logger LOGGER = Logger.getLogger(PassivePathStrategy.class.getName());

    /** Radius for random movement (blocks). */
    private static final int MOVE_RADIUS = 5;

    /** Interval between move attempts (ticks). */
    private static final int MOVE_INTERVAL_TICKS = 300;

    /** Maximum vertical movement allowed. */
    private static final int Y_VARIATION = 2;

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;
    private final Random random;

    /** Track last move time per entity. */
    private final ConcurrentMap<UUID, Long> lastMoveTimes;

    /**
     * Creates a new PassivePathStrategy.
     *
     * @param plugin The vMaiopt plugin instance
     */
    public PassivePathStrategy(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.random = new Random();
        // Cooldown entries are removed only by forceMove and resetCooldown.
        this.lastMoveTimes = new ConcurrentHashMap<>();
    }

    /**
     * Calculates a random nearby movement target.
     *
     * @param entity The passive entity
     * @return A valid target location, or null if no good target found
     */
    @Nullable
    public Location calculateNextMove(@NotNull Creature entity) {
        try {
            // Check if enough time has passed since last move
            if (!shouldMove(entity)) {
                return null;
            }

            Location current = entity.getLocation();
            World world = current.getWorld();
            if (world == null) {
                return null;
            }

            // Try to find a valid target location
            Location target = null;
            int attempts = 0;
            // Up to 10 random candidates; if all fail, null is returned and no cooldown is
            // recorded, so the next call tries again.
            int maxAttempts = 10;

            while (target == null && attempts < maxAttempts) {
                attempts++;

                // Random offset within radius
                int dx = random.nextInt(MOVE_RADIUS * 2 + 1) - MOVE_RADIUS;
                int dy = random.nextInt(Y_VARIATION * 2 + 1) - Y_VARIATION;
                int dz = random.nextInt(MOVE_RADIUS * 2 + 1) - MOVE_RADIUS;

                // Cloned so the entity's location isn't altered; the candidate keeps the entity's
                // fractional coordinates.
                Location candidate = current.clone().add(dx, dy, dz);

                // Validate the target location
                if (isValidTargetLocation(candidate)) {
                    target = candidate;
                }
            }

            // The cooldown starts only when a target was found.
            if (target != null) {
                // Update last move time
                lastMoveTimes.put(entity.getUniqueId(), System.currentTimeMillis());
            }

            return target;

        } catch (Exception e) {
            errorLogger.logError("Error calculating passive move", e,
                "Entity: " + entity.getType() + " at " + entity.getLocation());
            return null;
        }
    }

    /**
     * Checks if an entity should be allowed to move.
     *
     * @param entity The entity
     * @return true if the entity can move
     */
    private boolean shouldMove(@NotNull Creature entity) {
        Long lastMove = lastMoveTimes.get(entity.getUniqueId());
        if (lastMove == null) {
            // An entity's first call always proceeds.
            return true;
        }

        // Wall-clock time at 50 ms per tick: 300 ticks = 15000 ms, whatever the real tick rate.
        long elapsedTicks = (System.currentTimeMillis() - lastMove) / 50;
        return elapsedTicks >= MOVE_INTERVAL_TICKS;
    }

    /**
     * Validates if a location is a valid target for movement.
     *
     * @param location The location to validate
     * @return true if the location is valid
     */
    private boolean isValidTargetLocation(@NotNull Location location) {
        World world = location.getWorld();
        if (world == null) {
            return false;
        }

        // Check if we can stand at this location
        Block block = location.getBlock();
        // Checks a three-block column: ground below, feet, and head.
        Block blockBelow = block.getRelative(BlockFace.DOWN);
        Block blockAbove = block.getRelative(BlockFace.UP);

        Material type = block.getType();
        Material belowType = blockBelow.getType();

        // Cannot move into liquid or cactus
        if (type == Material.WATER || type == Material.LAVA ||
            type == Material.BUBBLE_COLUMN || type == Material.CACTUS) {
            return false;
        }

        // Cannot move onto dangerous blocks
        if (belowType == Material.LAVA || belowType == Material.FIRE ||
            belowType == Material.CAMPFIRE || belowType == Material.SOUL_CAMPFIRE) {
            return false;
        }

        // Need solid ground below
        if (!belowType.isSolid()) {
            // The hazardous-ground checks above run before this, so a dangerous block fails even
            // if it counts as solid.
            return false;
        }

        // Target block must be passable (air, grass, flower, etc.)
        if (!type.isAir() && !isPassable(type)) {
            // Grass, flowers and the other isPassable materials are accepted as the feet block.
            return false;
        }

        // Block above must be passable (for 2-block tall mobs)
        if (!blockAbove.getType().isAir() && !isPassable(blockAbove.getType())) {
            return false;
        }

        return true;
    }

    /**
     * Checks if a material is passable for movement.
     *
     * @param material The material to check
     * @return true if passable
     */
    private boolean isPassable(@NotNull Material material) {
        // The substring tests match any material name containing these words, leaving out the
        // solid ones: flower pots, potted plants, mushroom blocks and MUSHROOM_STEM.
        return material.isAir() ||
               material == Material.SHORT_GRASS ||
               material == Material.TALL_GRASS ||
               material == Material.FERN ||
               material == Material.LARGE_FERN ||
               material == Material.DEAD_BUSH ||
               material == Material.SNOW ||
               material == Material.VINE ||
               material == Material.CAVE_VINES ||
               material == Material.CAVE_VINES_PLANT ||
               material == Material.GLOW_LICHEN ||
               material == Material.HANGING_ROOTS ||
               material == Material.SPORE_BLOSSOM ||
               (material.name().contains("FLOWER") && !material.name().contains("POT")) ||
               (material.name().contains("MUSHROOM") && !material.name().contains("POT")
                       && !material.name().endsWith("BLOCK") && !material.name().endsWith("STEM")) ||
               material.name().contains("SAPLING") ||
               material.name().contains("CROP");
    }

    /**
     * Forces immediate movement calculation, ignoring the cooldown.
     *
     * @param entity The entity
     * @return A valid target location, or null if no good target found
     */
    @Nullable
    public Location forceMove(@NotNull Creature entity) {
        // If no location is found, the cooldown stays cleared and the next call can try again.
        lastMoveTimes.remove(entity.getUniqueId());
        return calculateNextMove(entity);
    }

    /**
     * Resets the movement cooldown for an entity.
     *
     * @param entity The entity
     */
    public void resetCooldown(@NotNull Creature entity) {
        lastMoveTimes.remove(entity.getUniqueId());
    }
}
