package xyz.sydabex.vmaiopt.updater;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Automatic update checker that runs on a configurable interval
 */
public class UpdateChecker {

    private static final Logger LOGGER = Logger.getLogger(UpdateChecker.class.getName());

    // 1 tick = 50 ms, so 1 hour = 72,000 ticks
    private static final long TICKS_PER_HOUR = 72_000L;

    private final JavaPlugin plugin;
    private final AutoUpdaterConfig config;
    private final ModrinthAPI modrinthAPI;
    private final VersionComparator versionComparator;

    private BukkitTask checkTask;
    // Written by the asynchronous check and read from the main thread
    private volatile String latestVersion;
    private volatile boolean updateAvailable = false;

    public UpdateChecker(JavaPlugin plugin, AutoUpdaterConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.modrinthAPI = new ModrinthAPI();
        this.versionComparator = new VersionComparator();
    }

    /**
     * Start the update checker task
     */
    public void start() {
        // When disabled, no task is scheduled and checkTask stays null, so stop() does nothing.
        if (!config.isEnabled()) {
            return;
        }

        // The product is long: 2 hours gives 2 × 72,000 = 144,000 ticks. The first check waits
        // 6,000 ticks (5 minutes at 20 ticks per second).
        long intervalTicks = config.getIntervalHours() * TICKS_PER_HOUR;

        // Start repeating task (delay 5 minutes on first run, then use configured interval)
        checkTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
            plugin,
            this::checkNow,
            6_000L, // 5 minute initial delay
            intervalTicks
        );

        LOGGER.info("Update checker started. Checking every " + config.getIntervalHours() + " hours.");
    }

    /**
     * Stop the update checker task
     */
    public void stop() {
        // Calling stop more than once is harmless.
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
    }

    /**
     * Force an immediate update check
     */
    public void checkNow() {
        // Makes a blocking HTTP call; the scheduled task runs it off the main thread, and a direct
        // call blocks its caller for up to the timeouts.
        try {
            String currentVersion = plugin.getDescription().getVersion();
            String projectId = config.getProjectId();

            var versionInfo = modrinthAPI.fetchLatestVersion(projectId);

            // On failure, latestVersion and updateAvailable keep their previous values.
            if (versionInfo == null) {
                LOGGER.warning("Failed to fetch version information from Modrinth");
                return;
            }

            latestVersion = versionInfo.getVersionNumber();

            if (versionComparator.isNewer(latestVersion, currentVersion)) {
                updateAvailable = true;
                // The event is created as synchronous, which Bukkit rejects when it is called from
                // an async thread.
                LOGGER.info("Update available! Current: " + currentVersion + ", Latest: " + latestVersion);

                // Fire event on main thread for in-game notifications
                Bukkit.getScheduler().runTask(plugin, () ->
                    Bukkit.getPluginManager().callEvent(new UpdateAvailableEvent(latestVersion))
                );
            } else {
                updateAvailable = false;
                LOGGER.fine("Plugin is up to date (" + currentVersion + ")");
            }

        } catch (Exception e) {
            // Errors are logged and never passed on to the scheduler.
            LOGGER.log(Level.WARNING, "Error checking for updates", e);
        }
    }

    /**
     * Check if an update is available
     */
    public boolean hasUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * Get the latest available version
     */
    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Custom event fired when an update is available
     */
    public static class UpdateAvailableEvent extends Event {
        /**
         * Bukkit requires a static HandlerList, returned by getHandlerList, to register listeners
         * for this event.
         */
        private static final HandlerList handlers = new HandlerList();

        private final String version;

        public UpdateAvailableEvent(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public HandlerList getHandlers() {
            return handlers;
        }

        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
}
