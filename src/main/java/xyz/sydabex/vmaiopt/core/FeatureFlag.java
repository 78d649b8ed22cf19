package xyz.sydabex.vmaiopt.core;

/**
 * Feature flags controlling which optimization modules are active.
 */
public enum FeatureFlag {

    /**
     * Enables adaptive AI optimization.
     */
    ADAPTIVE_OPTIMIZATION,

    /**
     * Enables villager AI optimization.
     */
    VILLAGER_OPTIMIZATION,

    /**
     * Enables enderman AI optimization.
     */
    ENDERMAN_OPTIMIZATION,

    /**
     * Enables confinement detection for mobs trapped in confined spaces.
     */
    CONFINEMENT_DETECTION,

    /**
     * Enables distance-based optimizations.
     */
    DISTANCE_OPTIMIZATION,

    /**
     * Enables pathfinding optimizations.
     */
    PATHFINDING_OPTIMIZATION
}
