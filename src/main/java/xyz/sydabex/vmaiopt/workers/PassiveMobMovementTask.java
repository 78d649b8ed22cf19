/*
 * Periodically freezes passive mobs that are far from players and throttles the AI of nearer ones,
 * scaled by the server's lag level. start schedules a main-thread timer every 20 ticks that calls
 * processPassiveMobs, which walks every non-excluded world, checks each entity with isValid and
 * hands qualifying mobs to processMob. That method freezes the mob (AI off), unfreezes it, or, for
 * mobs left active, toggles AI through handleInterval using a per-mob counter. Frozen mobs and
 * counters live in two HashMaps keyed by UUID, which stop clears after restoring AI;
 * updateLagLevel changes both the freeze thresholds and the toggling interval.
 */
package xyz.sydabex.vmaiopt.workers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import xyz.sydabex.vmaiopt.adaptation.LagLevel;
import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.utils.MobClassification;
import xyz.sydabex.vmaiopt.vMaiopt;

public class PassiveMobMovementTask {
    
    /**
     * 20 ticks is one second at the normal tick rate, so the counters in handleInterval advance
     * once per second.
     */
    private static final long TASK_INTERVAL_TICKS = 20L;
    private static final double FREEZE_DIST_SQ = 1024.0; // 32^2
    
    private final vMaiopt plugin;
    private final Settings settings;
    private final Logger logger;
    private final AtomicBoolean running;
    /**
     * Holds the mobs counted as frozen in the latest pass only; it is reset at the start of each
     * pass.
     */
    private final AtomicInteger frozenCount;
    /**
     * Maps the UUID of each mob this task froze to System.currentTimeMillis at the moment of
     * freezing; the keys decide whether a mob is treated as frozen.
     */
    private final Map<UUID, Long> frozenEntities;
    /**
     * Per-mob step counter for AI toggling on mobs close enough to stay active; an entry is
     * removed when the mob is unfrozen or stops qualifying.
     */
    private final Map<UUID, Integer> moveTickCounters;
    private BukkitTask task;
    private LagLevel currentLagLevel;
    /**
     * Number of passes per toggling cycle; it starts from settings and is replaced by
     * updateLagLevel or setMoveInterval.
     */
    private int moveInterval;
    
    public PassiveMobMovementTask(vMaiopt plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin cannot be null");
        this.settings = Settings.getInstance();
        this.logger = plugin.getLogger();
        this.running = new AtomicBoolean(false);
        this.frozenCount = new AtomicInteger(0);
        this.frozenEntities = new HashMap<>();
        this.moveTickCounters = new HashMap<>();
        this.currentLagLevel = LagLevel.NORMAL;
        this.moveInterval = settings.getPassiveMoveInterval();
    }
    
    public void start() {
        // compareAndSet keeps a second call to start from scheduling a second timer.
        if (!running.compareAndSet(false, true)) {
            logger.fine("PassiveMobMovementTask is already running");
            return;
        }
        
        task = new BukkitRunnable() {
            @Override
            public void run() {
                // A run already queued when stop is called cancels itself instead of touching the
                // maps.
                if (!running.get()) {
                    this.cancel();
                    return;
                }
                processPassiveMobs();
            }
        }.runTaskTimer(plugin, 0L, TASK_INTERVAL_TICKS);
        
        plugin.registerTask(task);
        logger.info("PassiveMobMovementTask started");
    }
    
    public void stop() {
        if (!running.compareAndSet(true, false)) {
            return;
        }
        
        // AI is restored before the timer is cancelled, so no tracked mob is left with AI off when
        // the task ends.
        unfreezeAll();
        
        if (task != null) {
            task.cancel();
            plugin.unregisterTask(task);
            task = null;
        }
        
        logger.info("PassiveMobMovementTask stopped");
    }
    
    public void processPassiveMobs() {
        frozenCount.set(0);
        
        for (World world : Bukkit.getWorlds()) {
            if (settings.isWorldExcluded(world.getName())) {
                continue;
            }
            
            try {
                processWorld(world);
            } catch (Exception e) {
                // Swallow
                logger.log(Level.FINE, "Error processing world: " + world.getName(), e);
            }
        }
        
        // Mobs that died or unloaded are no longer tracked
        frozenEntities.keySet().removeIf(id -> Bukkit.getEntity(id) == null);
        moveTickCounters.keySet().removeIf(id -> Bukkit.getEntity(id) == null);
    }
    
    private void processWorld(World world) {
        for (Entity entity : world.getEntities()) {
            try {
                if (!isValid(entity)) {
                    // A mob frozen or cycled before it was leashed or excluded gets its AI back
                    if (entity instanceof Mob mob && (frozenEntities.containsKey(mob.getUniqueId())
                            || moveTickCounters.containsKey(mob.getUniqueId()))) {
                        unfreeze(mob);
                    }
                    continue;
                }
                // isValid has already confirmed that the entity is a Mob, so this cast holds.
                processMob((Mob) entity);
            } catch (Exception e) {
                logger.log(Level.FINE, "Error processing mob", e);
            }
        }
    }
    
    /**
     * Four cases: freeze a mob that has newly moved out of range, unfreeze one that came back,
     * count one that stays frozen, or leave one active. Only mobs not meant to be frozen go on to
     * handleInterval; unfreezing removes the counter, so the cycle restarts at 1 with AI on.
     */
    private void processMob(Mob mob) {
        UUID id = mob.getUniqueId();
        boolean frozen = frozenEntities.containsKey(id);
        boolean shouldFreeze = shouldFreeze(mob);
        
        if (shouldFreeze && !frozen) {
            freeze(mob);
        } else if (!shouldFreeze && frozen) {
            unfreeze(mob);
        } else if (shouldFreeze) {
            frozenCount.incrementAndGet();
        }
        
        if (!shouldFreeze) {
            handleInterval(mob);
        }
    }
    
    private boolean shouldFreeze(Mob mob) {
        // Beyond 32 blocks from every player the mob must freeze (squared distance check first)
        
        double minDistSq = Double.MAX_VALUE;
        // With no players, minDistSq stays Double.MAX_VALUE and the mob freezes.
        for (Player p : mob.getWorld().getPlayers()) {
            double distSq = p.getLocation().distanceSquared(mob.getLocation());
            if (distSq < minDistSq) minDistSq = distSq;
        }
        
        // Example: a nearest player 20 blocks away gives 400, under 1024, so the lag level
        // decides: NORMAL and LIGHT (limit 512) keep the mob active, MODERATE (limit 100) freezes
        // it, and SEVERE freezes every mob.
        if (minDistSq > FREEZE_DIST_SQ) {
            return true;
        }
        
        // Also consider lag
        return switch (currentLagLevel) {
            case NORMAL -> false;
            case LIGHT -> minDistSq > 512; // tighter
            case MODERATE -> minDistSq > 100;
            case SEVERE -> true;
        };
    }
    
    private void freeze(Mob mob) {
        try {
            mob.setAI(false);
            // The mob is recorded only after setAI succeeds, so a failure leaves it untracked and
            // it is tried again on the next pass.
            frozenEntities.put(mob.getUniqueId(), System.currentTimeMillis());
            frozenCount.incrementAndGet();
        } catch (Exception e) {
            logger.log(Level.FINE, "Error freezing mob", e);
        }
    }
    
    private void unfreeze(Mob mob) {
        try {
            mob.setAI(true);
            frozenEntities.remove(mob.getUniqueId());
            moveTickCounters.remove(mob.getUniqueId());
        } catch (Exception e) {
            logger.log(Level.FINE, "Error unfreezing mob", e);
        }
    }
    
    private void unfreezeAll() {
        // Mobs toggled by handleInterval may also have AI disabled
        Set<UUID> ids = new HashSet<>(frozenEntities.keySet());
        ids.addAll(moveTickCounters.keySet());
        for (UUID id : ids) {
            Entity e = Bukkit.getEntity(id);
            if (e instanceof Mob m) {
                try { m.setAI(true); } catch(Exception ignored) {}
            }
        }
        frozenEntities.clear();
        moveTickCounters.clear();
    }
    
    /**
     * Trace with moveInterval 4: counter 1 turns AI on, 2 turns it off, 3 turns it on, then 4
     * resets the counter to 0 without touching AI, and the cycle repeats. With moveInterval 1 the
     * counter always resets, so AI is never toggled here.
     */
    private void handleInterval(Mob mob) {
        UUID id = mob.getUniqueId();
        int c = moveTickCounters.getOrDefault(id, 0) + 1;
        if (c >= moveInterval) {
            c = 0;
        } else {
            mob.setAI(c % 2 == 1); // Alternate AI on and off until the counter resets
        }
        moveTickCounters.put(id, c);
    }
    
    private boolean isValid(Entity entity) {
        // Leashed, non-passive and excluded mobs are skipped, so they are neither frozen nor
        // cycled; processWorld gives back the AI of any that were.
        if (!(entity instanceof Mob mob) || !entity.isValid()) return false;
        if (!MobClassification.isPassive(entity)) return false;
        if (mob.isLeashed()) return false; // Safety
        return !settings.isMobExcluded(entity.getType().name().toLowerCase());
    }
    
    public void updateLagLevel(LagLevel level) {
        this.currentLagLevel = Objects.requireNonNull(level);
        // Example with a configured interval of 6: LIGHT gives 8, MODERATE 12 and SEVERE 24. This
        // overwrites any value set through setMoveInterval and, unlike that setter, applies no
        // lower bound.
        this.moveInterval = switch (currentLagLevel) {
            case NORMAL -> settings.getPassiveMoveInterval();
            case LIGHT -> settings.getPassiveMoveInterval() + 2;
            case MODERATE -> settings.getPassiveMoveInterval() * 2;
            case SEVERE -> settings.getPassiveMoveInterval() * 4;
        };
    }
    
    public LagLevel getCurrentLagLevel() { return currentLagLevel; }
    public int getFrozenCount() { return frozenCount.get(); }
    /**
     * Counts tracked entries, which can differ from getFrozenCount when a mob's world was skipped
     * or failed this pass, or when the mob has not yet been pruned.
     */
    public int getTrackedFrozenCount() { return frozenEntities.size(); }
    public boolean isRunning() { return running.get(); }
    /**
     * Values below 1 are raised to 1.
     */
    public void setMoveInterval(int interval) { this.moveInterval = Math.max(1, interval); }
    public int getMoveInterval() { return moveInterval; }
}
