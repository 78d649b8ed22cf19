/*
 * Turns position snapshots of mobs and players into each mob's distance to its nearest player,
 * limited to a 256-block search radius. calculateDistances maps each entity UUID to the result of
 * calculateNearestDistance. The squared variant runs the same scan but skips the square root.
 * Comparing squared distances means only the single winning value is ever square-rooted.
 */
package xyz.sydabex.vmaiopt.handlers.distance;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.utils.EntitySnapshot;
import xyz.sydabex.vmaiopt.vMaiopt;

public class DistanceCalculationService {

    private static final Logger LOGGER = Logger.getLogger(DistanceCalculationService.class.getName());
    private static final double MAX_CHECK_DISTANCE = 256.0;
    /**
     * This is 65536.0. Players farther away than this are ignored, as if they were absent.
     */
    private static final double MAX_CHECK_DISTANCE_SQ = MAX_CHECK_DISTANCE * MAX_CHECK_DISTANCE;

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    public DistanceCalculationService(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
    }

    @NotNull
    public Map<UUID, Double> calculateDistances(
            @NotNull Collection<EntitySnapshot> entitySnapshots,
            @NotNull Collection<EntitySnapshot> playerSnapshots
    ) {
        Map<UUID, Double> distances = new HashMap<>();

        try {
            for (EntitySnapshot entity : entitySnapshots) {
                double nearestDistance = calculateNearestDistance(entity, playerSnapshots);
                distances.put(entity.getUuid(), nearestDistance);
            }
        } catch (Exception e) {
            errorLogger.logError("Error calculating distances", e,
                    "DistanceCalculationService.calculateDistances");
        }

        return distances;
    }

    public double calculateNearestDistance(
            @NotNull EntitySnapshot entity,
            @NotNull Collection<EntitySnapshot> playerSnapshots
    ) {
        // -1.0 means no player is within range, whether the list is empty or every player is
        // farther than 256 blocks. For example, a lone player 300 blocks away gives 90000 > 65536,
        // so the result is -1.0.
        if (playerSnapshots.isEmpty()) {
            return -1.0;
        }

        double nearestDistSq = Double.MAX_VALUE;
        boolean found = false;

        for (EntitySnapshot player : playerSnapshots) {
            double distSq = entity.distanceSquared(player);
            if (distSq < nearestDistSq && distSq <= MAX_CHECK_DISTANCE_SQ) {
                nearestDistSq = distSq;
                found = true;
            }
        }

        return found ? Math.sqrt(nearestDistSq) : -1.0;
    }

    public double calculateNearestDistanceSq(
            @NotNull EntitySnapshot entity,
            @NotNull Collection<EntitySnapshot> playerSnapshots
    ) {
        // Unlike calculateNearestDistance, "nothing in range" is reported as Double.MAX_VALUE
        // rather than -1.0. A caller comparing against a threshold therefore sees it as very far
        // away.
        if (playerSnapshots.isEmpty()) {
            return Double.MAX_VALUE;
        }

        double nearestDistSq = Double.MAX_VALUE;

        for (EntitySnapshot player : playerSnapshots) {
            double distSq = entity.distanceSquared(player);
            if (distSq < nearestDistSq && distSq <= MAX_CHECK_DISTANCE_SQ) {
                nearestDistSq = distSq;
            }
        }

        return nearestDistSq;
    }
}
