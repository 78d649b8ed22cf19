package xyz.sydabex.vmaiopt.listeners;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.jetbrains.annotations.NotNull;

import xyz.sydabex.vmaiopt.ai.core.EntityStateCache;
import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.handlers.MobFarmHandler;
import xyz.sydabex.vmaiopt.handlers.VanillaRangeModifier;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.utils.ChunkCache;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Handles all mob and entity events for vMaiopt
 * Manages entity lifecycle, chunk updates, and AI optimization triggers
 */
public class MobListener implements Listener {

    /**
     * Its the class-wide logger; failures in the handlers below go to errorLogger instead, so they
     * reach the error log and the admin alert.
     */
    private static final Logger LOGGER = Logger.getLogger(MobListener.class.getName());

    // Minimum movement to trigger player update (5.0 = ~5 blocks)
    private static final double MIN_MOVEMENT_UPDATE = 5.0;

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;
    private final ChunkCache chunkCache;
    private final EntityStateCache entityStateCache;
    private final MobFarmHandler mobFarmHandler;

    // Track player positions to only update significant movements
    private final Map<UUID, Location> lastPlayerLocations;

    public MobListener(@NotNull final vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.chunkCache = plugin.getChunkCache();
        this.entityStateCache = plugin.getEntityStateCache();
        this.mobFarmHandler = plugin.getMobFarmHandler();
        // Keyed by player UUID. Each value is a cloned Location, taken at the last move that was
        // passed to the chunk cache.
        this.lastPlayerLocations = new ConcurrentHashMap<>();
    }

    /**
     * Handle mob spawns - Track new entities for AI optimization
     * Priority MONITOR to only listen (other plugins can cancel it first)
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntitySpawn(@NotNull final CreatureSpawnEvent event) {
        // Every handler catches all exceptions and sends them to the error log. This also sets the
        // flag that makes admins get an alert when they join.
        try {
            final LivingEntity entity = event.getEntity();

            // Handle vanilla range modifications
            VanillaRangeModifier.getInstance().modifySpawnedMob(event);

            // Cache the entity state for AI optimization
            entityStateCache.getOrCreateState(entity);

        } catch (final Exception e) {
            // The context only gives the entity type. Spawn events deliver a LivingEntity, so this
            // type matches the state cached above.
            errorLogger.logError("Error handling entity spawn", e, "Entity: " + event.getEntity().getType());
        }
    }

    /**
     * Handle entity damage - Pass damage of living entities to the farm handler
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(@NotNull final EntityDamageEvent event) {
        try {
            // Only living entities go to the farm handler. Damage to items, projectiles and other
            // non-living entities is ignored.
            if (!(event.getEntity() instanceof LivingEntity)) return;
            // The farm handler may be null, so farm handling is optional. Every use of it is
            // checked first.
            if (mobFarmHandler != null) {
                mobFarmHandler.handleDamage(event);
            }
        } catch (final Exception e) {
            errorLogger.logError("Error handling entity damage", e, "Entity: " + event.getEntity().getType());
        }
    }

    /**
     * Handle entity death - Cleanup entity state cache and farm mode tracking
     * Priority MONITOR to only listen (we don't modify the event)
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(@NotNull final EntityDeathEvent event) {
        // This handler has no ignoreCancelled. Cleanup runs for every death event that reaches
        // MONITOR.
        try {
            final Entity entity = event.getEntity();

            // Remove from entity state cache to prevent memory leaks
            entityStateCache.removeState(entity);

            // Cleanup from farm mode tracking if enabled
            if (mobFarmHandler != null) {
                // The entity's cached state is removed first, then farm-mode cleanup runs. A
                // failure in the state cache skips the farm cleanup, because both share one try.
                mobFarmHandler.disableFarmMode(event.getEntity());
            }

        } catch (final Exception e) {
            errorLogger.logError("Error handling entity death", e, "Entity: " + event.getEntity().getType());
        }
    }

    /**
     * Handle player movement - Update player location tracking for AI optimization
     * Only updates on significant movement (5+ blocks)
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(@NotNull final PlayerMoveEvent event) {
        try {
            // With no chunk cache, movement is not tracked at all and lastPlayerLocations stays
            // empty.
            if (chunkCache == null) return;

            final Player player = event.getPlayer();
            final UUID playerId = player.getUniqueId();
            final Location currentLoc = event.getTo();

            // A missing destination means there is nothing to record. The stored baseline is kept.
            if (currentLoc == null) return;

            // Check if player moved significantly (5+ blocks) since last update
            final Location lastLoc = lastPlayerLocations.get(playerId);
            // Distance is only compared within one world, because Location.distanceSquared throws
            // when the worlds differ. A first move, an unknown world or a world change always
            // updates.
            if (lastLoc != null && lastLoc.getWorld() != null && currentLoc.getWorld() != null
                    && lastLoc.getWorld().equals(currentLoc.getWorld())) {

                // Vertical movement counts too. From (0,64,0) to (3,64,4) the squared distance is
                // 9+16=25, which is not below 25, so it updates at exactly 5 blocks.
                final double distanceSq = lastLoc.distanceSquared(currentLoc);
                // Use squared distance (25 = 5 blocks) to avoid expensive sqrt operation
                if (distanceSq < (MIN_MOVEMENT_UPDATE * MIN_MOVEMENT_UPDATE)) {
                    return; // Not enough movement, skip update
                }
            }

            // Update player location in chunk cache
            chunkCache.updatePlayerLocation(player, currentLoc);

            // Store this location for next comparison
            lastPlayerLocations.put(playerId, currentLoc.clone());

        } catch (final Exception e) {
            errorLogger.logError("Error handling player move", e, "Player: " + event.getPlayer().getName());
        }
    }

    /**
     * Handle chunk unload - Cleanup entities in unloading chunks
     * Priority MONITOR to only listen
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(@NotNull final ChunkUnloadEvent event) {
        try {
            final Chunk chunk = event.getChunk();

            // Remove all entities from cache that are in this chunk
            // This prevents memory leaks from orphaned cache entries
            for (final Entity entity : chunk.getEntities()) {
                // Only living entities are removed, which matches what onEntitySpawn caches.
                // Entities elsewhere keep their state.
                if (entity instanceof LivingEntity) {
                    entityStateCache.removeState(entity);
                }
                // An enderman is not saved unaware by population control, which could no longer
                // restore it once unloaded.
                if (entity instanceof Enderman enderman && plugin.getEndermanOptimizer() != null) {
                    plugin.getEndermanOptimizer().restoreAwareness(enderman);
                }
            }

        } catch (final Exception e) {
            errorLogger.logError("Error handling chunk unload", e,
                    "Chunk: " + event.getChunk().getX() + "," + event.getChunk().getZ());
        }
    }

    /**
     * Handle entity targeting - Filter targets if player-only targeting is enabled
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityTarget(@NotNull final EntityTargetEvent event) {
        try {
            // Skip if player-only targeting is disabled in config
            if (!settings.isPlayerOnlyTargeting()) return;

            final Entity target = event.getTarget();
            // A null target means the mob is dropping its target. That is left alone, so mobs can
            // still lose interest.
            if (target == null) return;

            // Cancel targeting if target is not a player
            if (!(target instanceof Player)) {
                // Every target that is not a player is cancelled, including other mobs and
                // villagers. Player targets are never touched here.
                event.setCancelled(true);
            }

        } catch (final Exception e) {
            errorLogger.logError("Error handling entity target", e,
                    "Entity: " + event.getEntity().getType());
        }
    }
}
