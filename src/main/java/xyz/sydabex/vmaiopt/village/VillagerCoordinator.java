/*
 * Runs the per-villager optimization pass. processVillager filters on the global village setting,
 * on entity validity and on a UUID-based stagger. It then hands the villager to the trading,
 * POI-search and gossip components in that order, and to the golem limiter on a subset of its
 * updates. Each component keeps its own per-UUID state, while the coordinator only records which
 * villagers it has processed. The delegating methods and getters let callers drive a component
 * directly, outside those filters.
 */
package xyz.sydabex.vmaiopt.village;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.Villager;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;
import xyz.sydabex.vmaiopt.village.components.GossipOptimizer;
import xyz.sydabex.vmaiopt.village.components.IronGolemLimiter;
import xyz.sydabex.vmaiopt.village.components.POISearchOptimizer;
import xyz.sydabex.vmaiopt.village.components.VillagerTradingOptimizer;

public class VillagerCoordinator {
    
    @NotNull private static final Logger LOGGER = Logger.getLogger(VillagerCoordinator.class.getName());
    
    @NotNull private final vMaiopt plugin;
    @NotNull private final ErrorLogger errorLogger;
    @NotNull private final Settings settings;
    
    @NotNull private final VillagerTradingOptimizer tradingOptimizer;
    @NotNull private final POISearchOptimizer poiOptimizer;
    @NotNull private final GossipOptimizer gossipOptimizer;
    @NotNull private final IronGolemLimiter golemLimiter;
    
    /**
     * One entry per distinct villager that reached the end of processVillager; the value is always
     * true, so only the key set matters, and only clear removes entries.
     */
    @NotNull private final Map<UUID, Boolean> villagerStates;
    
    public VillagerCoordinator(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        
        this.tradingOptimizer = new VillagerTradingOptimizer(plugin);
        this.poiOptimizer = new POISearchOptimizer(plugin);
        this.gossipOptimizer = new GossipOptimizer(plugin);
        this.golemLimiter = new IronGolemLimiter(plugin);
        
        this.villagerStates = new ConcurrentHashMap<>();
    }
    
    public void processVillager(@NotNull Villager villager) {
        try {
            if (!settings.isVillageOptimizationEnabled()) {
                return;
            }
            
            if (!villager.isValid() || villager.isDead()) {
                return;
            }
            
            UUID villagerId = villager.getUniqueId();
            
            // Most calls stop here: a villager passes on only one tick in each ten of its age.
            if (!shouldUpdate(villager)) {
                return;
            }
            
            tradingOptimizer.process(villager);
            poiOptimizer.process(villager);
            gossipOptimizer.process(villager);
            
            // Golem limiting runs on one update in ten, once per 100 ticks of the villager's age,
            // whatever its slot.
            if (villager.getTicksLived() % 100 < 10) {
                // Together with the stagger, this lets one tick per 100 through: a villager with
                // stagger 3 reaches the limiter at ages 3, 103, 203 and so on.
                golemLimiter.process(villager);
            }
            
            villagerStates.put(villagerId, true);
            
        } catch (Exception e) {
            // The exception is logged with the villager's UUID and not rethrown.
            errorLogger.logError("Error processing villager", e, "Villager: " + villager.getUniqueId());
        }
    }
    
    // Spreads villager updates over a 10-tick cycle based on the UUID hash
    private boolean shouldUpdate(@NotNull Villager villager) {
        int stagger = Math.abs(villager.getUniqueId().hashCode()) % 10;
        // Example: a hash of 1234567 gives stagger 7, so the villager updates at ages 7, 17, 27
        // and so on.
        return villager.getTicksLived() % 10 == stagger;
    }
    
    public void enableTrading(@NotNull Villager villager) {
        // Calls the component directly, skipping the enabled setting and the stagger check.
        tradingOptimizer.enableTrading(villager);
    }
    
    public void disableTrading(@NotNull Villager villager) {
        tradingOptimizer.disableTrading(villager);
    }
    
    public void setPOIInterval(@NotNull Villager villager, int interval) {
        poiOptimizer.setSearchInterval(villager, interval);
    }
    
    public int getTrackedCount() {
        // Counts villagers processed since the last clear, not villagers still loaded.
        return villagerStates.size();
    }
    
    public void clear() {
        // Only forgets which villagers were processed; the components' own maps and the gossip
        // cycle are left as they are.
        villagerStates.clear();
    }
    
    @NotNull
    public VillagerTradingOptimizer getTradingOptimizer() {
        return tradingOptimizer;
    }
    
    @NotNull
    public POISearchOptimizer getPoiOptimizer() {
        return poiOptimizer;
    }
    
    @NotNull
    public GossipOptimizer getGossipOptimizer() {
        // The coordinator never calls nextCycle, so the gossip rotation advances only when a
        // caller does so through this getter.
        return gossipOptimizer;
    }
    
    @NotNull
    public IronGolemLimiter getGolemLimiter() {
        return golemLimiter;
    }
}
