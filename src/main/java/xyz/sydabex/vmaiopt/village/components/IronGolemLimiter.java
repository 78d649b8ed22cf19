/*
 * Schedules golem checks for each villager from that villager's own age. When the stored
 * next-check tick is reached, it counts villagers within 64 blocks, picks an interval from that
 * count and stores both the next check and the time of this one. Crowded areas are therefore
 * checked less often. Nothing here spawns or removes golems; process only keeps the schedule.
 */
package xyz.sydabex.vmaiopt.village.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

public class IronGolemLimiter {
    
    @NotNull private static final Logger LOGGER = Logger.getLogger(IronGolemLimiter.class.getName());
    private static final int NORMAL_INTERVAL = 10;
    private static final int EXTENDED_INTERVAL = 100;
    
    @NotNull private final vMaiopt plugin;
    @NotNull private final ErrorLogger errorLogger;
    @NotNull private final Settings settings;
    
    /**
     * Both maps are keyed by villager UUID and hold ages in ticks, not world time.
     */
    @NotNull private final Map<UUID, Long> lastCheckTicks;
    @NotNull private final Map<UUID, Long> nextCheckTick;
    
    public IronGolemLimiter(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.lastCheckTicks = new ConcurrentHashMap<>();
        this.nextCheckTick = new ConcurrentHashMap<>();
    }
    
    public void process(@NotNull Villager villager) {
        try {
            UUID villagerId = villager.getUniqueId();
            long currentTick = villager.getTicksLived();
            // A villager with no entry defaults to its current age, so its first call always
            // performs a check.
            long nextCheck = nextCheckTick.getOrDefault(villagerId, currentTick);
            
            if (currentTick >= nextCheck) {
                int interval = calculateInterval(villager);
                // Example: with 12 villagers in range at age 203 the interval is 30, so the next
                // check waits until age 233.
                nextCheckTick.put(villagerId, currentTick + interval);
                lastCheckTicks.put(villagerId, currentTick);
                
                // Logged only when the interval is above the normal 10 ticks.
                if (settings.isDebugMode() && interval > NORMAL_INTERVAL) {
                    LOGGER.fine(String.format("Extended golem check interval for villager %s to %d ticks",
                        villagerId, interval));
                }
            }
        } catch (Exception e) {
            errorLogger.logError("Error processing iron golem limiter", e,
                "Villager: " + villager.getUniqueId());
        }
    }
    
    private int calculateInterval(@NotNull Villager villager) {
        int nearbyVillagers = countNearbyVillagers(villager);
        
        // Bands: under 5 gives 10 ticks, 5 to 14 gives 30, 15 to 24 gives 60, and 25 or more gives
        // 100.
        if (nearbyVillagers < 5) return NORMAL_INTERVAL;
        if (nearbyVillagers < 15) return NORMAL_INTERVAL * 3;
        if (nearbyVillagers < 25) return NORMAL_INTERVAL * 6;
        return EXTENDED_INTERVAL;
    }
    
    private int countNearbyVillagers(@NotNull Villager villager) {
        int count = 0;
        double range = 64.0;
        double rangeSq = range * range;
        
        if (villager.getWorld() == null) return 0;
        
        // The box query takes half-widths, so it covers a 128-block cube; the distance test below
        // trims it to a 64-block sphere.
        for (Entity entity : villager.getWorld().getNearbyEntities(villager.getLocation(),
                range, range, range)) {
            if (entity.getType() == EntityType.VILLAGER) {
                if (entity.getLocation().distanceSquared(villager.getLocation()) <= rangeSq) {
                    count++;
                }
            }
        }
        
        return count;
    }
    
    public void clear() {
        lastCheckTicks.clear();
        nextCheckTick.clear();
    }
}
