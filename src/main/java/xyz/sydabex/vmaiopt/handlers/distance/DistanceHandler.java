/*
 * Drives distance-based AI toggling for living mobs in three steps, called in order.
 * collectEntitySnapshots reads live worlds into snapshots. calculateDistancesAsync pairs those
 * with the player snapshots from the plugin's chunk cache to get nearest-player distances.
 * applyDistanceChanges looks each mob up again and disables or restores its AI. Only the first and
 * last steps touch live entities, and each applied distance is also written to an
 * EntityDistanceCache readable through getCachedDistance.
 */
package xyz.sydabex.vmaiopt.handlers.distance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.ai.core.AIDisableService;
import xyz.sydabex.vmaiopt.ai.core.AIRecoveryService;
import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.utils.EntitySnapshot;
import xyz.sydabex.vmaiopt.vMaiopt;

public class DistanceHandler {

    private static final Logger LOGGER = Logger.getLogger(DistanceHandler.class.getName());

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;
    private final DistanceCalculationService calculationService;
    private final EntityDistanceCache distanceCache;
    private final AIDisableService aiDisableService;
    private final AIRecoveryService aiRecoveryService;

    public DistanceHandler(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.calculationService = new DistanceCalculationService(plugin);
        this.distanceCache = new EntityDistanceCache();
        this.aiDisableService = plugin.getAiDisableService();
        this.aiRecoveryService = plugin.getAiRecoveryService();
    }

    @NotNull
    public List<EntitySnapshot> collectEntitySnapshots() {
        List<EntitySnapshot> snapshots = new ArrayList<>();

        for (World world : Bukkit.getWorlds()) {
            if (settings.isWorldExcluded(world.getName())) {
                continue;
            }

            for (Entity entity : world.getEntities()) {
                // Non-living entities, excluded mob types and players are skipped. Players
                // therefore appear only on the player side of the calculation.
                if (!(entity instanceof LivingEntity)) {
                    continue;
                }

                if (settings.isMobExcluded(entity.getType().name())) {
                    continue;
                }

                if (entity instanceof Player) {
                    continue;
                }

                snapshots.add(new EntitySnapshot(
                        entity.getUniqueId(),
                        entity.getType(),
                        entity.getLocation(),
                        true
                ));
            }
        }

        return snapshots;
    }

    @NotNull
    public Map<UUID, Double> calculateDistancesAsync(@NotNull List<EntitySnapshot> entitySnapshots) {
        List<EntitySnapshot> playerSnapshots = plugin.getChunkCache().getPlayerSnapshots();

        return calculationService.calculateDistances(entitySnapshots, playerSnapshots);
    }

    public void applyDistanceChanges(@NotNull Map<UUID, Double> distances) {
        int disableCount = 0;
        int enableCount = 0;

        double disableDistance = settings.getDisableAiDistance();
        // Restoring uses a lower threshold than disabling, so a mob near the limit does not flip
        // on every run. With a disable distance of 64, the enable distance is 57.6, and a mob at
        // 60 keeps whatever AI state it already had.
        double enableDistance = disableDistance * 0.9;

        for (Map.Entry<UUID, Double> entry : distances.entrySet()) {
            Entity entity = Bukkit.getEntity(entry.getKey());

            // The entity may have died or unloaded since its snapshot was taken, so it is fetched
            // fresh by UUID and skipped if gone.
            if (entity == null || !entity.isValid() || entity.isDead()) {
                continue;
            }

            if (!(entity instanceof LivingEntity livingEntity)) {
                continue;
            }

            double distance = entry.getValue();
            // The distance is cached before the decision, including -1.0 results. The cache
            // therefore holds the last computed value even when the AI state does not change.
            distanceCache.updateDistance(entity, distance);

            // A negative distance means no player within 256 blocks and is handled the same as
            // being beyond the disable distance.
            if (distance < 0 || distance > disableDistance) {
                aiDisableService.disableAI(livingEntity,
                        distance < 0 ? "No players in world" : "Distance: " + String.format("%.1f", distance));
                disableCount++;
            } else if (distance <= enableDistance) {
                // Restores count only when restoreAI returns true, while every disableAI call
                // counts as a disable.
                if (aiRecoveryService.restoreAI(livingEntity)) {
                    enableCount++;
                }
            }
        }

        if (settings.isDebugMode() && (disableCount > 0 || enableCount > 0)) {
            // FINE level means the summary appears only when debug mode is on and the logger also
            // passes FINE records.
            LOGGER.fine(String.format("Distance processing: disabled %d, enabled %d entities", disableCount, enableCount));
        }
    }

    public double getCachedDistance(@NotNull Entity entity) {
        return distanceCache.getDistance(entity);
    }

    public void clearCache() {
        distanceCache.clear();
    }

    @NotNull
    public DistanceCalculationService getCalculationService() {
        return calculationService;
    }

    @NotNull
    public EntityDistanceCache getDistanceCache() {
        return distanceCache;
    }
}
