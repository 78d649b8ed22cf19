/*
 * Decides whether an entity sits in water that is boxed in by solid blocks, as one of the
 * confinement checks. isConfined returns false when confinement detection is off, and any
 * exception is logged and also answered with false. Otherwise it hands off to isInWaterStream,
 * which tests the entity's own block for water and counts solid neighbours on its four horizontal
 * sides.
 */
package xyz.sydabex.vmaiopt.handlers.confinement;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

public class WaterStreamChecker implements ConfinementHandler.ConfinementChecker {

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    /**
     * Only the four compass sides count. Up and down are left out, so a water block with a solid
     * floor and open sides scores zero.
     */
    private static final Set<BlockFace> HORIZONTAL_FACES = EnumSet.of(
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    );

    public WaterStreamChecker(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
    }

    @Override
    public boolean isConfined(@NotNull Entity entity) {
        try {
            if (!settings.isConfinementDetectionEnabled()) {
                return false;
            }

            Location loc = entity.getLocation();
            World world = loc.getWorld();
            if (world == null) return false;

            return isInWaterStream(entity);
        } catch (Exception e) {
            errorLogger.logError("Error checking water stream confinement", e,
                    "Entity: " + entity.getType());
            return false;
        }
    }

    public boolean isInWaterStream(@NotNull Entity entity) {
        Location loc = entity.getLocation();
        World world = loc.getWorld();
        if (world == null) return false;

        Block entityBlock = loc.getBlock();

        if (!isWater(entityBlock)) {
            return false;
        }

        int solidSides = countSolidHorizontalNeighbors(entityBlock);

        // Two solid sides are enough. A one-block-wide channel with walls north and south scores 2
        // and returns true, even with both ends open.
        if (solidSides >= 2) {
            return true;
        }

        // With exactly one solid side, the entity still counts as confined if the block below is
        // not solid, such as water against a single wall over an open drop. Zero solid sides never
        // qualifies.
        Block below = entityBlock.getRelative(BlockFace.DOWN);
        if (!below.getType().isSolid() && isWater(entityBlock) && solidSides >= 1) {
            return true;
        }

        return false;
    }

    private boolean isWater(@NotNull Block block) {
        Material type = block.getType();

        if (type == Material.WATER || type == Material.BUBBLE_COLUMN) {
            return true;
        }

        // Non-water blocks such as slabs or stairs also count when their waterlogged state is set.
        if (block.getBlockData() instanceof Waterlogged waterlogged) {
            return waterlogged.isWaterlogged();
        }

        return false;
    }

    private int countSolidHorizontalNeighbors(@NotNull Block block) {
        int solidCount = 0;

        for (BlockFace face : HORIZONTAL_FACES) {
            Block neighbor = block.getRelative(face);
            if (neighbor.getType().isSolid()) {
                solidCount++;
            }
        }

        return solidCount;
    }

    @Override
    @NotNull
    public String getType() {
        return "WATER_STREAM";
    }
}
