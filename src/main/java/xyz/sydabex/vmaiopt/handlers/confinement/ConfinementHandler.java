package xyz.sydabex.vmaiopt.handlers.confinement;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.ai.core.EntityState;
import xyz.sydabex.vmaiopt.ai.core.EntityStateCache;
import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Main handler for confinement detection.
 * Coordinates all confinement checkers and provides unified confinement status.
 *
 * @see ConfinementChecker for confinement detection types
 * @see ConfinementRegistry for registry management
 */
public class ConfinementHandler {
    
    private static final Logger LOGGER = Logger.getLogger(ConfinementHandler.class.getName());
    
    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;
    private final EntityStateCache stateCache;
    
    // Sub-components
    private final List<ConfinementChecker> checkers;
    private final ConfinementRegistry registry;
    
    // Interval between confinement rechecks
    private static final long RECHECK_INTERVAL_MS = 5000; // 5 seconds
    
    /**
     * Creates a new ConfinementHandler.
     *
     * @param plugin The main plugin instance
     */
    public ConfinementHandler(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.stateCache = plugin.getEntityStateCache();
        this.registry = new ConfinementRegistry();
        // CopyOnWriteArrayList lets checks iterate while checkers are added, without
        // ConcurrentModificationException.
        this.checkers = new CopyOnWriteArrayList<>();
        
        // Register default checkers
        registerCheckers();
    }
    
    /**
     * Registers all confinement checkers.
     */
    private void registerCheckers() {
        // Order matters. checkConfinement stops at the first checker that reports confined, and
        // only that checker's type is recorded. A mob in a minecart inside a 1x1 box is recorded
        // as VEHICLE.
        checkers.add(new VehicleConfinementChecker(plugin));
        checkers.add(new RedstoneConfinementChecker(plugin));
        checkers.add(new WaterStreamChecker(plugin));
        checkers.add(new OneByOneChecker(plugin));
    }
    
    /**
     * Checks if an entity is confined by any registered checker.
     *
     * @param entity The entity to check
     * @return true if confined
     */
    public boolean checkConfinement(@NotNull Entity entity) {
        try {
            if (!settings.isConfinementDetectionEnabled()) {
                return false;
            }
            
            if (!(entity instanceof LivingEntity)) {
                return false;
            }
            
            // Check registry first for cached result
            if (!registry.shouldRecheck(entity)) {
                // An entry younger than 5 seconds returns the cached answer. Entities with no
                // entry are always rechecked, so unconfined mobs run every checker on each call.
                return registry.isConfined(entity);
            }
            
            // Perform confinement check
            for (ConfinementChecker checker : checkers) {
                // Registering again replaces the entry and its timestamp, so each positive recheck
                // starts a new 5 second window.
                if (checker.isConfined(entity)) {
                    // Register confinement
                    registry.registerConfinement(entity, checker.getType());
                    
                    // Update entity state
                    EntityState state = stateCache.getOrCreateState(entity);
                    state.setConfined(true);
                    state.setReason("Confinement: " + checker.getType());
                    
                    if (settings.isDebugMode()) {
                        LOGGER.fine(String.format("Entity %s confined by %s",
                            entity.getType(), checker.getType()));
                    }
                    
                    return true;
                }
            }
            
            // Not confined
            registry.clearConfinement(entity);
            
            // Clear state if was confined
            EntityState state = stateCache.getState(entity);
            // State is updated only if one already exists, and none is created for an unconfined
            // entity. A confinement reason is cleared with the flag; another reason stays.
            if (state != null) {
                if (state.getReason() != null && state.getReason().startsWith("Confinement: ")) {
                    state.setReason(null);
                }
                state.setConfined(false);
            }
            
            return false;
            
        } catch (Exception e) {
            // Any exception from a checker, the registry or the state cache is logged with the
            // entity location and treated as not confined.
            errorLogger.logError("Error checking confinement", e,
                "Entity: " + entity.getType() + " at " + entity.getLocation());
            return false;
        }
    }
    
    /**
     * Checks if an entity is currently confined.
     * Uses cached result if available.
     *
     * @param entity The entity to check
     * @return true if confined
     */
    public boolean isConfined(@NotNull Entity entity) {
        return registry.isConfined(entity);
    }
    
    /**
     * Gets the confinement type for an entity.
     *
     * @param entity The entity to check
     * @return The confinement type description, or null if not confined
     */
    public String getConfinementType(@NotNull Entity entity) {
        return registry.getConfinementType(entity);
    }
    
    /**
     * Performs periodic recheck for all confined entities.
     */
    public void performPeriodicRecheck() {
        try {
            Map<Entity, String> confinedEntities = registry.getAllConfined();
            
            for (Entity entity : confinedEntities.keySet()) {
                // Dead or invalid entities are dropped from the registry without running any
                // checker.
                if (entity == null || entity.isDead() || !entity.isValid()) {
                    registry.clearConfinement(entity);
                    continue;
                }
                
                // Re-check confinement
                boolean stillConfined = false;
                for (ConfinementChecker checker : checkers) {
                    if (checker.isConfined(entity)) {
                        stillConfined = true;
                        break;
                    }
                }
                
                if (!stillConfined) {
                    // No longer confined
                    registry.clearConfinement(entity);
                    
                    EntityState state = stateCache.getState(entity);
                    if (state != null) {
                        state.setConfined(false);
                        // Unlike checkConfinement, this path also clears the reason.
                        state.setReason(null);
                    }
                    
                    if (settings.isDebugMode()) {
                        LOGGER.fine(String.format("Entity %s escaped confinement", entity.getType()));
                    }
                }
            }
            
        } catch (Exception e) {
            errorLogger.logError("Error during periodic confinement recheck", e,
                "ConfinementHandler.performPeriodicRecheck");
        }
    }
    
    /**
     * Gets the number of currently confined entities.
     *
     * @return Count of confined entities
     */
    public int getConfinedCount() {
        // This counts registry entries. Entries leave only through clearConfinement or clear, so
        // it can include entities that are no longer alive.
        return registry.size();
    }
    
    /**
     * Clears all confinement data.
     */
    public void clear() {
        registry.clear();
    }
    
    /**
     * Interface for confinement checkers.
     */
    public interface ConfinementChecker {
        /**
         * Checks if an entity is confined.
         *
         * @param entity The entity to check
         * @return true if confined
         */
        boolean isConfined(@NotNull Entity entity);
        
        /**
         * Gets the type identifier for this checker.
         *
         * @return The checker type
         */
        @NotNull
        String getType();
    }
}
