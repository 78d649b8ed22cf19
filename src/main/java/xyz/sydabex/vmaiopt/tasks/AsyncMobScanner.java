package xyz.sydabex.vmaiopt.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.utils.EntitySnapshot;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * AsyncMobScanner - Three-phase mob distance calculation system.
 *
 * <p>This scanner runs mob AI optimization in three phases:</p>
 * <ol>
 *   <li><b>Phase 1 (Sync):</b> Collect entity and player data (queued to main thread)</li>
 *   <li><b>Phase 2 (Async):</b> Calculate distances between entities and players</li>
 *   <li><b>Phase 3 (Sync):</b> Apply AI disable/enable based on distance (queued to main thread)</li>
 * </ol>
 *
 * <p>This architecture ensures:</p>
 * <ul>
 *   <li>Entity data is collected safely on the main thread (Phase 1)</li>
 *   <li>Expensive distance calculations run off-thread (Phase 2)</li>
 *   <li>AI modification occurs safely back on the main thread (Phase 3)</li>
 * </ul>
 */
public class AsyncMobScanner {
    private static final Logger LOGGER = Logger.getLogger(AsyncMobScanner.class.getName());

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    // Scheduled task reference
    private BukkitTask scheduledTask;

    // Thread-safe data containers for each phase
    private final AtomicReference<List<EntitySnapshot>> entitySnapshots = new AtomicReference<>();
    /**
     * Snapshots pass between the phases through these references. Phase 3's finally block clears
     * all three.
     */
    private final AtomicReference<List<EntitySnapshot>> playerSnapshots = new AtomicReference<>();
    private final AtomicReference<Map<UUID, Double>> calculatedDistances = new AtomicReference<>();

    public AsyncMobScanner(@NotNull final vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
    }

    /**
     * Starts the async mob scanning task.
     * Runs every second (20 ticks) on the main thread.
     */
    public void start() {
        // The first run starts after a 20-tick delay and then repeats every 20 ticks on the main
        // thread. Each run starts a new phase 1, 2, 3 chain.
        this.scheduledTask = new BukkitRunnable() {
            @Override
            public void run() {
                phase1_collectData();
            }
        }.runTaskTimer(plugin, 20L, 20L); // Run every second
    }

    /**
     * Stops the async mob scanning task.
     */
    public void stop() {
        // Only the timer is cancelled. A phase 2 or phase 3 task that is already queued still
        // runs.
        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }

    /**
     * Phase 1: Collect entity and player data on the main thread.
     * This phase is QUEUED to the main thread to safely read entity data.
     */
    private void phase1_collectData() {
        try {
            // Check if feature is enabled
            if (!settings.isDisableAiDistanceEnabled()) {
                // When the feature is off, no snapshots are taken and phase 2 is never scheduled.
                return;
            }

            final List<EntitySnapshot> entities = new ArrayList<>();
            final List<EntitySnapshot> players = new ArrayList<>();

            // Collect all living entities and players from all worlds
            for (final World world : Bukkit.getWorlds()) {
                // Skip excluded worlds
                if (settings.isWorldExcluded(world.getName())) {
                    continue;
                }

                for (final Entity entity : world.getEntities()) {
                    if (!(entity instanceof LivingEntity)) {
                        continue;
                    }

                    // Skip excluded mobs; one made unaware before it was excluded gets its
                    // awareness back
                    if (settings.isMobExcluded(entity.getType().name())) {
                        plugin.getAiRecoveryService().restoreAI(entity);
                        continue;
                    }

                    // Create snapshot (read-only data)
                    final EntitySnapshot snapshot = new EntitySnapshot(
                            entity.getUniqueId(),
                            entity.getType(),
                            entity.getLocation(),
                            true
                    );

                    // Players are LivingEntity too, so an included player appears in both lists.
                    // Its distance to itself is 0, which puts it in phase 3's enable branch.
                    entities.add(snapshot);

                    // Entity types are compared by enum name.
                    if (entity.getType().name().equals("PLAYER")) {
                        players.add(snapshot);
                    }
                }
            }

            // Store snapshots for async processing
            entitySnapshots.set(entities);
            // Both lists are set before phase 2 is scheduled, so the async thread sees this run's
            // data.
            playerSnapshots.set(players);

            if (settings.isDebugMode() && !entities.isEmpty()) {
                LOGGER.fine("Phase 1: Collected " + entities.size() + " entities, " + players.size() + " players");
            }

            // Schedule Phase 2 (async calculation)
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::phase2_calculateDistances);

        } catch (final Exception e) {
            errorLogger.logError("Phase 1 (collect) failed", e, "AsyncMobScanner.phase1");
            // Phase 2 is scheduled only as the last step, so a failure here means it was never
            // scheduled.
            entitySnapshots.set(null);
            playerSnapshots.set(null);
        }
    }

    /**
     * Phase 2: Calculate distances off-thread.
     * This phase runs ASYNCHRONOUSLY to perform expensive distance calculations.
     */
    private void phase2_calculateDistances() {
        try {
            final List<EntitySnapshot> entities = entitySnapshots.get();
            final List<EntitySnapshot> players = playerSnapshots.get();

            // These are null when phase 1 failed or a phase 3 has already cleared them.
            if (entities == null || players == null) {
                return;
            }

            // ConcurrentHashMap rejects null values, which is safe here because every stored
            // distance is a plain double.
            final Map<UUID, Double> distances = new ConcurrentHashMap<>();

            // Calculate distance from each entity to nearest player
            for (final EntitySnapshot entity : entities) {
                // If the player list is empty, the MAX_VALUE sentinel survives and becomes -1. For
                // example, a nearest squared distance of 900 becomes 30.0.
                double nearestDistSq = Double.MAX_VALUE;

                for (final EntitySnapshot player : players) {
                    // Distance squared is used for performance (avoids sqrt)
                    final double distSq = entity.distanceSquared(player);
                    if (distSq < nearestDistSq) {
                        nearestDistSq = distSq;
                    }
                }

                // Convert to actual distance, -1 if there is no player
                final double distance = nearestDistSq == Double.MAX_VALUE ?
                        -1.0 : Math.sqrt(nearestDistSq);

                distances.put(entity.getUuid(), distance);
            }

            // Store distances for Phase 3
            calculatedDistances.set(distances);

            if (settings.isDebugMode() && !distances.isEmpty()) {
                LOGGER.fine("Phase 2: Calculated distances for " + distances.size() + " entities");
            }

            // Schedule Phase 3 (apply changes on main thread)
            Bukkit.getScheduler().runTask(plugin, this::phase3_applyChanges);

        } catch (final Exception e) {
            errorLogger.logError("Phase 2 (calculate) failed", e, "AsyncMobScanner.phase2");
            // Phase 3 is not scheduled after this, so the entity and player snapshots stay set
            // until the next phase 1 overwrites them.
            calculatedDistances.set(null);
        }
    }

    /**
     * Phase 3: Apply AI changes on the main thread.
     * This phase is QUEUED to the main thread to modify entity AI safely.
     */
    private void phase3_applyChanges() {
        try {
            final Map<UUID, Double> distances = calculatedDistances.get();
            // This is null when phase 2 failed or never ran for this cycle.
            if (distances == null) {
                return;
            }

            final double disableDistance = settings.getDisableAiDistance();
            // This band gives hysteresis. With a disable distance of 64, AI is restored at or
            // below 57.6, and mobs between 57.6 and 64 keep their current state instead of
            // toggling at the boundary.
            final double enableDistance = disableDistance * 0.9; // 90% of disable distance

            int disableCount = 0;
            int enableCount = 0;

            // Apply changes based on distances
            for (final Map.Entry<UUID, Double> entry : distances.entrySet()) {
                final UUID entityId = entry.getKey();
                final double distance = entry.getValue();

                // Get the entity from the server (we're on main thread)
                final Entity entity = Bukkit.getEntity(entityId);
                // The entity may have despawned or died while phase 2 ran off-thread.
                if (entity == null || !entity.isValid() || entity.isDead()) {
                    continue;
                }

                if (!(entity instanceof LivingEntity livingEntity)) {
                    continue;
                }

                // Determine action based on distance
                if (distance < 0 || distance > disableDistance) {
                    // No players in world or beyond disable distance - disable AI
                    plugin.getAiDisableService().disableAI(livingEntity,
                            distance < 0 ? "No players in world" :
                            "Distance: " + String.format("%.1f", distance));
                    disableCount++;
                } else if (distance <= enableDistance) {
                    // Within enable distance - ensure AI is enabled
                    if (plugin.getAiRecoveryService().restoreAI(livingEntity)) {
                        // Only restorations reported as successful are counted. Every disableAI
                        // call is counted.
                        enableCount++;
                    }
                }
                // Between enableDistance and disableDistance: leave as is (hysteresis)
            }

            if (settings.isDebugMode() && (disableCount > 0 || enableCount > 0)) {
                LOGGER.fine("Phase 3: Disabled " + disableCount + ", enabled " + enableCount + " entities");
            }

        } catch (final Exception e) {
            errorLogger.logError("Phase 3 (apply) failed", e, "AsyncMobScanner.phase3");
        } finally {
            // Clear snapshots after use
            entitySnapshots.set(null);
            // The snapshots are cleared even after an exception or an empty map, so a later phase
            // 3 without a fresh phase 2 finds null and returns.
            playerSnapshots.set(null);
            calculatedDistances.set(null);
        }
    }
}
