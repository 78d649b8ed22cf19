package xyz.sydabex.vmaiopt.handlers.confinement;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Detects 1x1 confinement in fences, walls, and similar structures.
 * Checks if entity is surrounded on horizontal sides by solid blocks.
 *
 * @see ConfinementHandler.ConfinementChecker
 */
public class OneByOneChecker implements ConfinementHandler.ConfinementChecker {

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    // Confinement directions to check (horizontal only)
    private static final Set<BlockFace> HORIZONTAL_FACES = EnumSet.of(
        BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    );

    /**
     * Creates a new OneByOneChecker.
     *
     * @param plugin The main plugin instance
     */
    public OneByOneChecker(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
    }
    
    @Override
    public boolean isConfined(@NotNull Entity entity) {
        try {
            // Each checker repeats the settings check, so it returns false when detection is off
            // even if called outside ConfinementHandler.
            if (!settings.isConfinementDetectionEnabled()) {
                return false;
            }
            
            return isInOneByOne(entity);
            
        } catch (Exception e) {
            // Exceptions are logged and treated as not confined.
            errorLogger.logError("Error checking 1x1 confinement", e,
                "Entity: " + entity.getType());
            return false;
        }
    }
    
    /**
     * Checks if an entity is in a 1x1 space.
     *
     * @param entity The entity to check
     * @return true if in 1x1 confinement
     */
    public boolean isInOneByOne(@NotNull Entity entity) {
        Location loc = entity.getLocation();
        World world = loc.getWorld();
        
        if (world == null) {
            return false;
        }
        
        // Only the block at the entity's location and its four horizontal neighbours are examined.
        // Diagonals and the blocks above are not.
        Block entityBlock = loc.getBlock();
        
        // Count solid blocks around the entity horizontally
        int solidSides = 0;
        boolean hasNonSolidSide = false;
        
        for (BlockFace face : HORIZONTAL_FACES) {
            Block neighbor = entityBlock.getRelative(face);
            if (neighbor.getType().isSolid()) {
                solidSides++;
            } else {
                hasNonSolidSide = true;
            }
        }
        
        // Confined if surrounded on all 4 sides
        if (solidSides >= 4) {
            // Four solid neighbours count as confined, whatever the neighbours are made of.
            return true;
        }
        
        // With 3 solid sides, confined only if trap-type blocks are present
        if (solidSides >= 3 && hasTrapBlocks(entityBlock)) {
            // Three solid sides count only with a trap block or a slab below. Two or fewer solid
            // sides never count.
            return true;
        }
        
        return false;
    }
    
    /**
     * Checks if the position has trap-type blocks.
     *
     * @param centerBlock The center block
     * @return true if trap blocks present
     */
    private boolean hasTrapBlocks(@NotNull Block centerBlock) {
        // Fence gates, trapdoors, signs, iron bars, glass panes and cobwebs count as trap blocks
        for (BlockFace face : HORIZONTAL_FACES) {
            // One neighbour of a listed kind on any of the four sides is enough. TRAPDOOR, SIGN
            // and GLASS_PANE match by substring, so every material whose name contains them
            // counts.
            Block neighbor = centerBlock.getRelative(face);
            Material type = neighbor.getType();
            
            if (type != Material.OAK_FENCE_GATE &&
                type != Material.SPRUCE_FENCE_GATE &&
                type != Material.BIRCH_FENCE_GATE &&
                type != Material.JUNGLE_FENCE_GATE &&
                type != Material.ACACIA_FENCE_GATE &&
                type != Material.DARK_OAK_FENCE_GATE &&
                type != Material.MANGROVE_FENCE_GATE &&
                type != Material.CHERRY_FENCE_GATE &&
                type != Material.BAMBOO_FENCE_GATE &&
                type != Material.CRIMSON_FENCE_GATE &&
                type != Material.WARPED_FENCE_GATE &&
                type != Material.IRON_TRAPDOOR &&
                !type.name().contains("TRAPDOOR") &&
                !type.name().contains("SIGN") &&
                type != Material.IRON_BARS &&
                !type.name().contains("GLASS_PANE") &&
                type != Material.COBWEB) {
                continue;
            }
            return true;
        }
        
        // Check for slabs below
        Block below = centerBlock.getRelative(BlockFace.DOWN);
        // Any material whose name contains SLAB directly below also qualifies, whatever the
        // neighbours are.
        if (below.getType().name().contains("SLAB")) {
            return true;
        }
        
        return false;
    }
    
    @Override
    @NotNull
    public String getType() {
        // Stored in the registry and written to the entity state reason as "Confinement:
        // ONE_BY_ONE".
        return "ONE_BY_ONE";
    }
}
