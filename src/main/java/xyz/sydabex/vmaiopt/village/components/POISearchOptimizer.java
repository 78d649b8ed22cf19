/*
 * Keeps each villager's POI search interval in line with a target value. process computes the
 * target from the server TPS when adaptive optimization is on, or from the configured interval
 * otherwise. Only when the target differs from the recorded interval does it push the value
 * through NMSBridge and record it. setSearchInterval is the single path that writes the interval,
 * so the record and the bridge call stay paired.
 */
package xyz.sydabex.vmaiopt.village.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.Villager;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.nms.NMSBridge;
import xyz.sydabex.vmaiopt.vMaiopt;

public class POISearchOptimizer {
    
    @NotNull private static final Logger LOGGER = Logger.getLogger(POISearchOptimizer.class.getName());
    private static final int NORMAL_INTERVAL = 10;
    private static final int OPTIMIZED_INTERVAL = 50;
    
    @NotNull private final vMaiopt plugin;
    @NotNull private final ErrorLogger errorLogger;
    @NotNull private final Settings settings;
    
    /**
     * Holds the last interval applied without error per villager; a missing entry counts as the
     * 10-tick normal interval.
     */
    @NotNull private final Map<UUID, Integer> customIntervals;
    
    public POISearchOptimizer(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.customIntervals = new ConcurrentHashMap<>();
    }
    
    public void process(@NotNull Villager villager) {
        try {
            int desiredInterval = calculateDesiredInterval(villager);
            // Because of that default, an unrecorded villager whose target is 10 triggers no
            // bridge call.
            int currentInterval = customIntervals.getOrDefault(villager.getUniqueId(), NORMAL_INTERVAL);
            
            if (desiredInterval != currentInterval) {
                setSearchInterval(villager, desiredInterval);
            }
        } catch (Exception e) {
            errorLogger.logError("Error processing POI optimization", e,
                "Villager: " + villager.getUniqueId());
        }
    }
    
    public void setSearchInterval(@NotNull Villager villager, int interval) {
        try {
            NMSBridge.setPOISearchInterval(villager, interval);
            // Recorded only after the bridge call returns; if it throws, nothing is stored and the
            // next process call tries again.
            customIntervals.put(villager.getUniqueId(), interval);
            
            if (settings.isDebugMode()) {
                LOGGER.fine(String.format("Set POI interval for villager %s to %d ticks",
                    villager.getUniqueId(), interval));
            }
        } catch (Exception e) {
            errorLogger.logError("Failed to set POI interval", e, "Villager: " + villager.getUniqueId());
        }
    }
    
    private int calculateDesiredInterval(@NotNull Villager villager) {
        if (settings.isAdaptiveOptimizationEnabled()) {
            // Example: at 17.5 TPS the first test fails and the second passes, giving 20 ticks; at
            // 12 TPS every test fails, giving 50.
            double tps = plugin.getTPSMonitor().getCurrentTPS();
            if (tps >= 19.0) return NORMAL_INTERVAL;
            if (tps >= 16.0) return 20;
            if (tps >= 13.0) return 30;
            return OPTIMIZED_INTERVAL;
        } else {
            return settings.getPoiUpdateInterval();
        }
    }
    
    public void resetInterval(@NotNull Villager villager) {
        setSearchInterval(villager, NORMAL_INTERVAL);
    }
    
    public void clear() {
        // Afterwards every villager is assumed to be at the normal interval until set again;
        // intervals already applied to villagers are not touched.
        customIntervals.clear();
    }
}
