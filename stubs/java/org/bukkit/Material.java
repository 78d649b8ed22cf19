// Stand-in for the Bukkit server API (see stubs/ in the README): only the members the plugin calls.
package org.bukkit;

/** The plugin's materials and a few building blocks for the stand-in console, each with its solidity. */
public enum Material {
    AIR(false),
    STONE(true),
    GRASS_BLOCK(true),
    OAK_SLAB(true),
    REDSTONE_WIRE(false),
    WATER(false),
    LAVA(false),
    BUBBLE_COLUMN(false),
    CACTUS(true),
    FIRE(false),
    CAMPFIRE(true),
    SOUL_CAMPFIRE(true),
    SHORT_GRASS(false),
    TALL_GRASS(false),
    FERN(false),
    LARGE_FERN(false),
    DEAD_BUSH(false),
    SNOW(false),
    VINE(false),
    CAVE_VINES(false),
    CAVE_VINES_PLANT(false),
    GLOW_LICHEN(false),
    HANGING_ROOTS(false),
    SPORE_BLOSSOM(false),
    OAK_FENCE_GATE(true),
    SPRUCE_FENCE_GATE(true),
    BIRCH_FENCE_GATE(true),
    JUNGLE_FENCE_GATE(true),
    ACACIA_FENCE_GATE(true),
    DARK_OAK_FENCE_GATE(true),
    MANGROVE_FENCE_GATE(true),
    CHERRY_FENCE_GATE(true),
    BAMBOO_FENCE_GATE(true),
    CRIMSON_FENCE_GATE(true),
    WARPED_FENCE_GATE(true),
    IRON_TRAPDOOR(true),
    IRON_BARS(true),
    COBWEB(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR;
    }
}
