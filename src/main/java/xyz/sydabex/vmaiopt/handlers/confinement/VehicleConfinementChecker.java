package xyz.sydabex.vmaiopt.handlers.confinement;

import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Strider;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Detects if an entity is confined to a vehicle.
 * Handles boats, minecarts, striders, and any other vehicle.
 *
 * @see ConfinementHandler.ConfinementChecker
 */
public class VehicleConfinementChecker implements ConfinementHandler.ConfinementChecker {

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    /**
     * Creates a new VehicleConfinementChecker.
     *
     * @param plugin The main plugin instance
     */
    public VehicleConfinementChecker(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
    }
    
    @Override
    public boolean isConfined(@NotNull Entity entity) {
        try {
            // The settings check is repeated here, so this returns false when detection is off,
            // even if called directly.
            if (!settings.isConfinementDetectionEnabled()) {
                return false;
            }
            
            // Check if entity is inside a vehicle
            if (entity.isInsideVehicle()) {
                // Riding any vehicle counts, not only minecarts, boats and striders.
                return true;
            }
            
            // Check vehicle type
            if (entity.getVehicle() instanceof Minecart) {
                return true;
            }
            
            if (entity.getVehicle() instanceof Boat) {
                return true;
            }
            
            if (entity.getVehicle() instanceof Strider) {
                return true;
            }
            
            return false;
            
        } catch (Exception e) {
            // Exceptions are logged and treated as not confined.
            errorLogger.logError("Error checking vehicle confinement",
                e, "Entity: " + entity.getType());
            return false;
        }
    }
    
    @Override
    @NotNull
    public String getType() {
        // This checker runs first in ConfinementHandler, so this type wins whenever another
        // checker would also match.
        return "VEHICLE";
    }
}
