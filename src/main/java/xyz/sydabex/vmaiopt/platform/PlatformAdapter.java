package xyz.sydabex.vmaiopt.platform;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * PlatformAdapter - Detects server type and provides compatibility layer.
 *
 * <p>Supports multiple server platforms:</p>
 * <ul>
 *   <li>Bukkit - Basic implementation</li>
 *   <li>Spigot - Enhanced features</li>
 *   <li>Paper - Async API, performance improvements</li>
 *   <li>Folia - Thread-safe region threading</li>
 * </ul>
 *
 * <p>The detected type is cached after the first detection.</p>
 */
public final class PlatformAdapter {

    /**
     * Server platform types.
     */
    public enum ServerType {
        /**
         * Each constant pairs a name with the class whose presence marks that platform, and with a
         * level that rises from 1 for Bukkit to 4 for Folia.
         */
        BUKKIT("Bukkit", "org.bukkit.craftbukkit.Main", 1),
        SPIGOT("Spigot", "org.spigotmc.SpigotConfig", 2),
        PAPER("Paper", "com.destroystokyo.paper.PaperConfig", 3),
        FOLIA("Folia", "io.papermc.paper.threadedregions.RegionizedServer", 4);

        private final String displayName;
        private final String className;
        private final int capabilityLevel;

        ServerType(@NotNull final String displayName, @NotNull final String className,
                   final int capabilityLevel) {
            this.displayName = displayName;
            this.className = className;
            this.capabilityLevel = capabilityLevel;
        }

        @NotNull public String getDisplayName() { return displayName; }
        @NotNull public String getClassName() { return className; }
        public int getCapabilityLevel() { return capabilityLevel; }
    }

    private final vMaiopt plugin;
    private final Logger logger;

    /**
     * These fields are volatile so values written by detectServerType are visible to other
     * threads. Until detection runs, the flags read false and the type reads null.
     */
    private volatile ServerType detectedType;
    private volatile boolean asyncScheduler;
    private volatile boolean regionScheduler;
    private volatile boolean foliaSupport;

    public PlatformAdapter(@NotNull final vMaiopt plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    /**
     * Detects the current server type.
     *
     * @return detected server type
     */
    @NotNull
    public ServerType detectServerType() {
        // Check for Folia first (most specific)
        if (isClassPresent(ServerType.FOLIA.getClassName())) {
            // The checks run from most to least specific and stop at the first match. Every branch
            // sets all three flags, so a repeat call never keeps flags from an earlier result.
            this.detectedType = ServerType.FOLIA;
            this.asyncScheduler = true;
            this.regionScheduler = true;
            this.foliaSupport = true;
            return this.detectedType;
        }

        // Check for Paper
        if (isClassPresent(ServerType.PAPER.getClassName()) ||
            isClassPresent("io.papermc.paper.configuration.Configuration")) {
            this.detectedType = ServerType.PAPER;
            this.asyncScheduler = true;
            // On Paper, the region scheduler flag depends only on whether the RegionScheduler API
            // class is present.
            this.regionScheduler = isClassPresent("io.papermc.paper.threadedregions.scheduler.RegionScheduler");
            this.foliaSupport = false;
            return this.detectedType;
        }

        // Check for Spigot
        if (isClassPresent(ServerType.SPIGOT.getClassName())) {
            this.detectedType = ServerType.SPIGOT;
            this.asyncScheduler = false;
            this.regionScheduler = false;
            this.foliaSupport = false;
            return this.detectedType;
        }

        // Default to Bukkit
        this.detectedType = ServerType.BUKKIT;
        this.asyncScheduler = false;
        this.regionScheduler = false;
        this.foliaSupport = false;
        return this.detectedType;
    }

    /**
     * Gets the detected server type.
     *
     * @return server type
     */
    @NotNull
    public ServerType getServerType() {
        // Only this getter detects lazily. The has* methods just read the flags, so they return
        // false until detectServerType or this getter has run.
        if (this.detectedType == null) {
            return detectServerType();
        }
        return this.detectedType;
    }

    /**
     * Checks if async scheduler is available.
     *
     * @return true if async scheduler is available
     */
    public boolean hasAsyncScheduler() {
        return this.asyncScheduler;
    }

    /**
     * Checks if region scheduler is available.
     *
     * @return true if region scheduler is available
     */
    public boolean hasRegionScheduler() {
        return this.regionScheduler;
    }

    /**
     * Checks if Folia support is available.
     *
     * @return true if Folia support is available
     */
    public boolean hasFoliaSupport() {
        return this.foliaSupport;
    }

    /**
     * Gets server TPS using platform-specific method.
     *
     * @return current TPS
     */
    public double getServerTPS() {
        // Any reflective failure here returns 20.0, including a missing method, a bad cast or an
        // empty array. Callers cannot tell this fallback from a real reading.
        try {
            // Try to get TPS via reflection for compatibility
            final Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());

            // Try getting TPS from MinecraftServer
            try {
                // The benchmarkedTPS method is preferred, and the recentTps field is read only
                // when that method does not exist. Index 0 of the array is returned in both cases.
                final double[] tps = (double[]) server.getClass().getMethod("benchmarkedTPS").invoke(server);
                return tps[0];
            } catch (NoSuchMethodException e) {
                // Fall back to the recentTps field
                final double[] tps = (double[]) server.getClass().getField("recentTps").get(server);
                return tps[0];
            }
        } catch (Exception e) {
            // Return default if TPS cannot be determined
            return 20.0;
        }
    }

    /**
     * Gets average MSPT.
     *
     * @return average milliseconds per tick
     */
    public double getServerMSPT() {
        try {
            final Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            try {
                // A primitive return is boxed by invoke. A null result fails on unboxing, and the
                // outer catch turns that into 50.0.
                return (Double) server.getClass().getMethod("averageMspt").invoke(server);
            } catch (NoSuchMethodException e) {
                // Estimate from TPS
                final double tps = getServerTPS();
                // For example, 20 TPS gives 50 ms and 16 TPS gives 62.5 ms. The guard avoids
                // dividing by zero.
                return tps > 0.0 ? 1000.0 / tps : 50.0;
            }
        } catch (Exception e) {
            return 50.0; // Default 50ms
        }
    }

    /**
     * Checks if a class is present in the classpath.
     *
     * @param className class to check
     * @return true if class is present
     */
    private boolean isClassPresent(@NotNull final String className) {
        try {
            // Only ClassNotFoundException is caught. Linkage or initializer errors from loading a
            // probe class propagate to the caller.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Cleans up the platform adapter.
     */
    public void cleanup() {
        logger.info("Cleaning up platform adapter...");
        // After cleanup, the next getServerType call detects again. The has* methods return false
        // until that happens.
        this.detectedType = null;
        this.asyncScheduler = false;
        this.regionScheduler = false;
        this.foliaSupport = false;
    }
}
