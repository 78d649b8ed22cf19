/*
 * Switches villager trading on or off by player proximity. process checks for a live player within
 * 32 blocks and calls enableTrading or disableTrading only when that answer differs from the
 * recorded state. Both setters go through NMSBridge and then record the new state per UUID, and
 * isTradingEnabled reads that record back. A villager with no record counts as enabled.
 */
package xyz.sydabex.vmaiopt.village.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.nms.NMSBridge;
import xyz.sydabex.vmaiopt.vMaiopt;

public class VillagerTradingOptimizer {
    
    @NotNull private static final Logger LOGGER = Logger.getLogger(VillagerTradingOptimizer.class.getName());
    private static final double TRADING_DISTANCE = 32.0;
    private static final double TRADING_DISTANCE_SQ = TRADING_DISTANCE * TRADING_DISTANCE;
    
    @NotNull private final vMaiopt plugin;
    @NotNull private final ErrorLogger errorLogger;
    @NotNull private final Settings settings;
    
    @NotNull private final Map<UUID, Boolean> tradingEnabled;
    
    public VillagerTradingOptimizer(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.tradingEnabled = new ConcurrentHashMap<>();
    }
    
    public void process(@NotNull Villager villager) {
        try {
            boolean hasNearbyPlayer = hasNearbyPlayer(villager);
            // So the first pass over a villager with no player nearby disables its trading, while
            // one with a player nearby needs no call.
            boolean currentlyEnabled = tradingEnabled.getOrDefault(villager.getUniqueId(), true);
            
            if (hasNearbyPlayer && !currentlyEnabled) {
                enableTrading(villager);
            } else if (!hasNearbyPlayer && currentlyEnabled) {
                disableTrading(villager);
            }
        } catch (Exception e) {
            errorLogger.logError("Error processing villager trading", e,
                "Villager: " + villager.getUniqueId());
        }
    }
    
    public void enableTrading(@NotNull Villager villager) {
        try {
            NMSBridge.setTradingEnabled(villager, true);
            // In both setters the state is stored only if the bridge call did not throw, so a
            // failed switch is retried on the next process call.
            tradingEnabled.put(villager.getUniqueId(), true);
            
            if (settings.isDebugMode()) {
                LOGGER.fine("Enabled trading for villager " + villager.getUniqueId());
            }
        } catch (Exception e) {
            errorLogger.logError("Failed to enable trading", e, "Villager: " + villager.getUniqueId());
        }
    }
    
    public void disableTrading(@NotNull Villager villager) {
        try {
            NMSBridge.setTradingEnabled(villager, false);
            tradingEnabled.put(villager.getUniqueId(), false);
            
            if (settings.isDebugMode()) {
                LOGGER.fine("Disabled trading for villager " + villager.getUniqueId());
            }
        } catch (Exception e) {
            errorLogger.logError("Failed to disable trading", e, "Villager: " + villager.getUniqueId());
        }
    }
    
    private boolean hasNearbyPlayer(@NotNull Villager villager) {
        Location loc = villager.getLocation();
        if (loc.getWorld() == null) return false;
        
        // When the plugin's chunk cache exists, its answer is used alone and the player scan below
        // is skipped.
        if (plugin.getChunkCache() != null) {
            return plugin.getChunkCache().hasPlayerInRange(loc, TRADING_DISTANCE);
        }
        
        for (Player player : loc.getWorld().getPlayers()) {
            if (player.isValid() && !player.isDead()) {
                // Squared distances avoid a square root: a player 20 blocks away on both x and z
                // gives 800, within 1024, while one 30 away on both gives 1800, outside.
                if (loc.distanceSquared(player.getLocation()) <= TRADING_DISTANCE_SQ) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public boolean isTradingEnabled(@NotNull Villager villager) {
        // Reports the recorded state, not a live read from the entity.
        return tradingEnabled.getOrDefault(villager.getUniqueId(), true);
    }
}
