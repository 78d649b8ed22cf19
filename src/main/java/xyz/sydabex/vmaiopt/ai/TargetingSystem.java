package xyz.sydabex.vmaiopt.ai;

import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.utils.ChunkCache;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Optimized AI targeting system for mobs.
 *
 * Features:
 * - Find optimal targets based on distance, armor, state
 * - TPS-dependent targeting ranges
 * - Priority-based targeting
 */
public class TargetingSystem {
    private static final Logger LOGGER = Logger.getLogger(TargetingSystem.class.getName());

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;
    private final ChunkCache chunkCache;

    public TargetingSystem(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.chunkCache = plugin.getChunkCache();
    }

    /**
     * Find the optimal target for a mob.
     *
     * @param entity The mob looking for a target
     * @return The optimal target, or null if none found
     */
    @Nullable
    public LivingEntity findTarget(@NotNull LivingEntity entity) {
        try {
            Location loc = entity.getLocation();
            if (loc.getWorld() == null) {
                return null;
            }

            // Read once per call, so every candidate in this search is judged against the same
            // range.
            double maxRange = getMaxTargetRange();
            List<Player> nearbyPlayers;

            // Both branches scan the world player list
            if (chunkCache != null) {
                // All candidates are scored and sorted before limit(5). Only the first element is
                // ever used.
                nearbyPlayers = loc.getWorld().getPlayers().stream()
                        .filter(p -> isValidTarget(p, loc, maxRange))
                        .sorted(Comparator.comparingDouble(p -> calculateTargetPriority(p, loc)))
                        .limit(5)
                        .toList();
            } else {
                nearbyPlayers = loc.getWorld().getPlayers().stream()
                        .filter(p -> isValidTarget(p, loc, maxRange))
                        .sorted(Comparator.comparingDouble(p -> calculateTargetPriority(p, loc)))
                        .limit(5)
                        .toList();
            }

            if (nearbyPlayers.isEmpty()) {
                return null;
            }

            // Return the best target
            return nearbyPlayers.get(0);
        } catch (Exception e) {
            errorLogger.logError("Error finding target", e,
                "Entity: " + entity.getType() + " at " + entity.getLocation());
            return null;
        }
    }

    /**
     * Check if a player is a valid target.
     */
    private boolean isValidTarget(@NotNull Player player, @NotNull Location sourceLoc, double maxRange) {
        // Check if player is valid and alive
        if (!player.isValid() || player.isDead()) {
            return false;
        }

        // Skip creative and spectator mode players
        String gameMode = player.getGameMode().name();
        if (gameMode.contains("CREATIVE") || gameMode.contains("SPECTATOR")) {
            return false;
        }

        // Check world
        if (player.getWorld() != sourceLoc.getWorld()) {
            return false;
        }

        // Check distance
        double distanceSquared = player.getLocation().distanceSquared(sourceLoc);
        // Inclusive bound: at the default range of 32, a player at exactly 32 blocks (1024
        // squared) is accepted.
        return distanceSquared <= maxRange * maxRange;
    }

    /**
     * Calculate target priority.
     * Lower values = better target.
     */
    private double calculateTargetPriority(@NotNull Player player, @NotNull Location sourceLoc) {
        double score = 0.0;

        // Closer is better
        double distance = player.getLocation().distance(sourceLoc);
        // Armor outweighs distance. Each armor point is worth 4 blocks. A player 10 blocks away in
        // full diamond scores 5 - 40 = -35, and an unarmored player 2 blocks away scores 1. The
        // first is chosen.
        score += distance * 0.5;

        // Players with stronger armor get a lower score and are preferred
        double armorValue = calculateArmorValue(player);
        score -= armorValue * 2.0;

        return score;
    }

    /**
     * Calculate the total armor value of a player.
     * Higher values indicate better armor.
     */
    private double calculateArmorValue(@NotNull Player player) {
        double armorValue = 0.0;

        // Empty slots may come back null and are skipped. Each piece adds 0 to 6, so four slots
        // total at most 24.
        for (ItemStack item : player.getInventory().getArmorContents()) {
            if (item != null && item.getType() != null) {
                armorValue += getArmorPieceValue(item.getType().name());
            }
        }

        return armorValue;
    }

    /**
     * Get the value of an armor piece.
     */
    private double getArmorPieceValue(@NotNull String materialName) {
        // Matching is by substring and the first hit wins, so check order decides names containing
        // more than one keyword. Items in armor slots matching no keyword score 0.
        if (materialName.contains("NETHERITE")) {
            return 6.0;
        } else if (materialName.contains("DIAMOND")) {
            return 5.0;
        } else if (materialName.contains("IRON")) {
            return 4.0;
        } else if (materialName.contains("GOLDEN") || materialName.contains("GOLD_")) {
            return 3.0;
        } else if (materialName.contains("CHAINMAIL")) {
            return 2.0;
        } else if (materialName.contains("LEATHER")) {
            return 1.0;
        } else {
            return 0.0;
        }
    }

    /**
     * Get the maximum target range based on TPS.
     */
    private double getMaxTargetRange() {
        // With adaptive optimization on: TPS 18 or more keeps 32, 15 up to 18 gives 24, below 15
        // gives 16. With it off the range is always 32.
        double baseRange = 32.0;

        if (settings.isAdaptiveOptimizationEnabled()) {
            double tps = plugin.getTPSMonitor().getCurrentTPS();
            if (tps < 15.0) {
                baseRange = 16.0;
            } else if (tps < 18.0) {
                baseRange = 24.0;
            }
        }

        return baseRange;
    }

    /**
     * Set the optimal target for a mob.
     *
     * @param mob The mob to set the target for
     * @return true if a target was set, false otherwise
     */
    public boolean setOptimalTarget(@NotNull Mob mob) {
        LivingEntity target = findTarget(mob);
        // With no target found the mob's existing target is left unchanged; clearTarget is the
        // only way to drop it here.
        if (target != null) {
            mob.setTarget(target);
            return true;
        }
        return false;
    }

    /**
     * Clear the current target for a mob.
     *
     * @param mob The mob to clear the target for
     */
    public void clearTarget(@NotNull Mob mob) {
        mob.setTarget(null);
    }
}
