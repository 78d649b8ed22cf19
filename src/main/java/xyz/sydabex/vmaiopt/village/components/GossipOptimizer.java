/*
 * Picks which villagers get gossip handling on the current cycle and logs each pick when debug
 * mode is on; process makes no other change. The selection depends on the UUID hash plus a shared
 * cycle counter that only nextCycle advances. The same fifth of villagers is therefore chosen
 * until that method is called.
 */
package xyz.sydabex.vmaiopt.village.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.entity.Villager;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

public class GossipOptimizer {
    
    @NotNull private static final Logger LOGGER = Logger.getLogger(GossipOptimizer.class.getName());
    private static final double SAMPLING_RATE = 0.2;
    
    @NotNull private final vMaiopt plugin;
    @NotNull private final ErrorLogger errorLogger;
    @NotNull private final Settings settings;
    
    @NotNull private final Map<UUID, Boolean> shouldProcess;
    @NotNull private final AtomicInteger cycleCounter;
    
    public GossipOptimizer(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.shouldProcess = new ConcurrentHashMap<>();
        this.cycleCounter = new AtomicInteger(0);
    }
    
    public void process(@NotNull Villager villager) {
        try {
            // With the setting off, nothing is selected or logged.
            if (!settings.isLimitGossipPropagation()) {
                return;
            }
            
            UUID villagerId = villager.getUniqueId();
            
            if (!shouldProcess(villager)) {
                return;
            }
            
            if (settings.isDebugMode()) {
                LOGGER.finest("Processing gossip for villager " + villagerId);
            }
            
        } catch (Exception e) {
            errorLogger.logError("Error processing gossip optimization", e, "Villager: " + villager.getUniqueId());
        }
    }
    
    // Selects roughly one in five villagers per cycle, rotating with the cycle counter
    private boolean shouldProcess(@NotNull Villager villager) {
        int hash = Math.abs(villager.getUniqueId().hashCode());
        int cycle = cycleCounter.get();
        // Example: hash 12 is skipped at cycle 0 (12 % 5 = 2) and chosen at cycle 3 (15 % 5 = 0);
        // each villager is chosen on one cycle in five.
        return (hash + cycle) % 5 == 0;
    }
    
    public void nextCycle() {
        cycleCounter.incrementAndGet();
    }
    
    public int getCurrentCycle() {
        return cycleCounter.get();
    }
    
    public void clear() {
        shouldProcess.clear();
        // Resetting the counter to zero brings back the cycle-0 selection.
        cycleCounter.set(0);
    }
}
