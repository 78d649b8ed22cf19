package xyz.sydabex.vmaiopt.ai.pathfinding;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.vMaiopt;

/**
 * Hostile mob pathfinding strategy.
 * Manages target detection, chase timing, and attack range optimization.
 */
public class HostilePathStrategy {

    private static final Logger LOGGER = Logger.getLogger(HostilePathStrategy.class.getName());

    /** Ticks between update checks, per state. */
    private static final int IDLE_TICK_INTERVAL = 20;
    /**
     * Intervals are in mob ticks; ATTACK rechecks every 5 ticks so facing updates most often.
     */
    private static final int SEARCH_TICK_INTERVAL = 10;
    private static final int CHASE_TICK_INTERVAL = 10;
    private static final int ATTACK_TICK_INTERVAL = 5;

    /** Maximum distance for chasing a target. */
    private static final double CHASE_RANGE = 32.0;
    /**
     * With the 1.5 factors used below, ATTACK ends beyond 3.0 blocks and CHASE ends beyond 48,
     * giving hysteresis around each boundary.
     */
    private static final double ATTACK_RANGE = 2.0;

    private final vMaiopt plugin;
    private final ErrorLogger errorLogger;
    private final Settings settings;

    /** Track mob states for optimization. */
    private final Map<UUID, HostileState> entityStates;

    /**
     * Hostile mob state.
     */
    public enum State {
        IDLE,       // No target
        SEARCH,     // Looking for target
        CHASE,      // Pursuing target
        ATTACK      // In attack range
    }

    /**
     * Internal state container.
     */
    private static class HostileState {
        State state = State.IDLE;
        LivingEntity target = null;
        long lastUpdateTick = 0;
        long lastPathUpdateTick = 0;
    }

    /**
     * Creates a new HostilePathStrategy.
     *
     * @param plugin The vMaiopt plugin instance
     */
    public HostilePathStrategy(@NotNull vMaiopt plugin) {
        this.plugin = plugin;
        this.errorLogger = plugin.getErrorLogger();
        this.settings = Settings.getInstance();
        this.entityStates = new ConcurrentHashMap<>();
    }

    /**
     * Updates pathfinding for a hostile mob.
     *
     * @param mob The hostile mob
     */
    public void update(@NotNull Mob mob) {
        try {
            HostileState state = getOrCreateState(mob);
            // Uses the mob's own age, not server time. With lastUpdateTick starting at 0, a new
            // IDLE mob aged 15 ticks waits until tick 20.
            long currentTick = mob.getTicksLived();

            // Check update interval based on state
            if (currentTick - state.lastUpdateTick < getUpdateInterval(state.state)) {
                return;
            }
            // Stamped before handling, so an exception below still delays the next attempt by a
            // full interval.
            state.lastUpdateTick = currentTick;

            // State machine
            switch (state.state) {
                // At most one transition per update, so IDLE to CHASE takes at least two updates.
                case IDLE -> handleIdleState(mob, state);
                case SEARCH -> handleSearchState(mob, state);
                case CHASE -> handleChaseState(mob, state);
                case ATTACK -> handleAttackState(mob, state);
            }

        } catch (Exception e) {
            errorLogger.logError("Error updating hostile path strategy", e,
                "Mob: " + mob.getType() + " at " + mob.getLocation());
        }
    }

    /**
     * Handles IDLE state - looks for targets.
     */
    private void handleIdleState(@NotNull Mob mob, @NotNull HostileState state) {
        // Look for target
        LivingEntity target = findTarget(mob);
        // A found target moves the mob only to SEARCH; the Bukkit target is set later, in SEARCH.
        if (target != null) {
            state.target = target;
            state.state = State.SEARCH;
        }
    }

    /**
     * A missing, dead or invalid target is lost, and so is one in another world, e.g. one that
     * went through a portal.
     */
    private boolean isTargetLost(@NotNull Mob mob, LivingEntity target) {
        return target == null || target.isDead() || !target.isValid()
                || !target.getWorld().equals(mob.getWorld());
    }

    /**
     * Handles SEARCH state - moving toward target.
     */
    private void handleSearchState(@NotNull Mob mob, @NotNull HostileState state) {
        LivingEntity target = state.target;

        if (isTargetLost(mob, target)) {
            // Target lost, look for a new one or go back to idle
            state.target = findTarget(mob);
            if (state.target == null) {
                state.state = State.IDLE;
            }
            return;
        }

        // Check if in chase range
        double distance = mob.getLocation().distance(target.getLocation());
        // A target beyond 32 blocks keeps the mob in SEARCH, rechecked every 10 ticks.
        if (distance <= CHASE_RANGE) {
            state.state = State.CHASE;
            mob.setTarget(target); // Use Bukkit's targeting
        }
    }

    /**
     * Handles CHASE state - pursuing target.
     */
    private void handleChaseState(@NotNull Mob mob, @NotNull HostileState state) {
        LivingEntity target = state.target;

        // Clears the Bukkit target as well, so the mob stops pursuing.
        if (isTargetLost(mob, target)) {
            // Target lost, go back to idle
            state.target = null;
            mob.setTarget(null);
            state.state = State.IDLE;
            return;
        }

        double distance = mob.getLocation().distance(target.getLocation());

        // Check if in attack range
        if (distance <= ATTACK_RANGE) {
            // Between 32 and 48 blocks the mob stays in CHASE. Dropping to SEARCH leaves the
            // Bukkit target set.
            state.state = State.ATTACK;
        }
        // Check if should lose chase
        else if (distance > CHASE_RANGE * 1.5) {
            // Target is too far, give up
            state.state = State.SEARCH;
        }
    }

    /**
     * Handles ATTACK state - in attack range.
     */
    private void handleAttackState(@NotNull Mob mob, @NotNull HostileState state) {
        LivingEntity target = state.target;

        if (isTargetLost(mob, target)) {
            // Target lost, go back to idle
            state.target = null;
            mob.setTarget(null);
            state.state = State.IDLE;
            return;
        }

        double distance = mob.getLocation().distance(target.getLocation());

        // Check if should disengage
        if (distance > ATTACK_RANGE * 1.5) {
            // Rotation is still applied in this update even after dropping to CHASE.
            state.state = State.CHASE;
        }

        // Face target while attacking
        Location targetLoc = target.getLocation();
        Location mobLoc = mob.getLocation();

        // Calculate yaw to face target
        double dx = targetLoc.getX() - mobLoc.getX();
        double dz = targetLoc.getZ() - mobLoc.getZ();
        // atan2 measures from +X; subtracting 90 gives yaw with 0 facing +Z. Example: dx=0, dz=1
        // gives 90 - 90 = 0; dx=1, dz=0 gives -90, facing +X.
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90;

        // getLocation() returns a copy, so the rotation is applied to the mob itself
        mob.setRotation(yaw, mobLoc.getPitch());
    }

    /**
     * Finds a valid target for the mob.
     *
     * @param mob The mob looking for a target
     * @return A valid target, or null
     */
    @Nullable
    private LivingEntity findTarget(@NotNull Mob mob) {
        // Simple target acquisition - find nearest player

        Location loc = mob.getLocation();
        if (loc.getWorld() == null) {
            return null;
        }

        Player closest = null;
        double bestDistanceSq = Double.MAX_VALUE;

        // Only players in the mob's world are candidates; other entities are never targeted here.
        for (Player player : loc.getWorld().getPlayers()) {
            if (!player.isValid() || player.isDead()) continue;
            if (player.getGameMode().name().contains("CREATIVE") ||
                player.getGameMode().name().contains("SPECTATOR")) continue;

            // Squared distance avoids a square root; the cap is 32 * 32 = 1024.
            double distanceSq = loc.distanceSquared(player.getLocation());
            if (distanceSq < bestDistanceSq && distanceSq <= CHASE_RANGE * CHASE_RANGE) {
                bestDistanceSq = distanceSq;
                closest = player;
            }
        }

        return closest;
    }

    /**
     * Gets the appropriate update interval for the current state.
     */
    private int getUpdateInterval(@NotNull State state) {
        return switch (state) {
            case IDLE -> IDLE_TICK_INTERVAL;
            case SEARCH -> SEARCH_TICK_INTERVAL;
            case CHASE -> CHASE_TICK_INTERVAL;
            case ATTACK -> ATTACK_TICK_INTERVAL;
        };
    }

    /**
     * Gets or creates state for a mob.
     */
    @NotNull
    private HostileState getOrCreateState(@NotNull Mob mob) {
        // computeIfAbsent is atomic, but the HostileState fields are then mutated without locking.
        // Entries are removed only by clearState.
        return entityStates.computeIfAbsent(mob.getUniqueId(), k -> new HostileState());
    }

    /**
     * Clears cached state for a mob.
     *
     * @param mob The mob
     */
    public void clearState(@NotNull Mob mob) {
        entityStates.remove(mob.getUniqueId());
    }

    /**
     * Gets the current state of a hostile mob.
     *
     * @param mob The mob
     * @return The mob's state, or null if not tracked
     */
    @Nullable
    public State getCurrentState(@NotNull Mob mob) {
        HostileState state = entityStates.get(mob.getUniqueId());
        // null means untracked, which is distinct from IDLE.
        return state != null ? state.state : null;
    }
}
