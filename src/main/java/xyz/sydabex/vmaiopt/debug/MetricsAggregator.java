/*
 * Accumulates optimisation and AI-action statistics in two forms: running totals since the last
 * reset, and rings of per-slot counters for a rolling window. recordAction and recordOptimization
 * add to the totals and to the slot at the current bufferPosition. advanceBuffer moves that
 * position forward and zeroes the slot it lands on, so the rolling sums cover at most bufferSize
 * slots. getReport and the getters read both forms, and reset clears everything and restarts the
 * session clock. compileReport additionally queries Bukkit for world, entity and player counts.
 * Integer counters are atomic and the maps are concurrent.
 */
package xyz.sydabex.vmaiopt.debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAdder;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

public class MetricsAggregator {


    /**
     * How long a window of this many slots spans depends on how often advanceBuffer is called.
     */
    private static final int DEFAULT_BUFFER_SIZE = 60;


    private final int bufferSize;


    /**
     * Totals since construction or the last reset; each recorded optimisation adds its
     * affectedCount to mobsOptimized and, depending on its type name, to aiDisabledCount and
     * pathfindingSkipped.
     */
    private final AtomicInteger mobsOptimized = new AtomicInteger(0);
    private final AtomicInteger aiDisabledCount = new AtomicInteger(0);
    private final AtomicInteger pathfindingSkipped = new AtomicInteger(0);
    private final DoubleAdder tpsSaved = new DoubleAdder();


    /**
     * Parallel ring buffers indexed by bufferPosition; slot i of each holds what was recorded
     * while the position was i.
     */
    private final AtomicInteger[] mobsOptimizedBuffer;
    private final AtomicInteger[] aiDisabledBuffer;
    private final AtomicInteger[] pathfindingSkippedBuffer;
    private final double[] tpsSavedBuffer;


    private final AtomicInteger bufferPosition = new AtomicInteger(0);


    private final Map<String, AtomicInteger> actionCounts = new ConcurrentHashMap<>();


    /**
     * One ring per action type, created on first use with bufferSize slots and zeroed slot by slot
     * in advanceBuffer alongside the fixed rings.
     */
    private final Map<String, AtomicInteger[]> actionBuffers = new ConcurrentHashMap<>();


    /**
     * Keyed by optimisation type, holding the sum of affectedCount rather than the number of
     * calls.
     */
    private final Map<String, AtomicInteger> optimizationCounts = new ConcurrentHashMap<>();


    /**
     * Session start used for the per-minute rates in getReport; reset moves it to the current
     * time.
     */
    private final AtomicLong startTime = new AtomicLong(System.currentTimeMillis());


    public MetricsAggregator() {
        this(DEFAULT_BUFFER_SIZE);
    }


    public MetricsAggregator(int bufferSize) {
        // At least one slot is required because advanceBuffer takes the position modulo
        // bufferSize.
        if (bufferSize < 1) {
            throw new IllegalArgumentException("Buffer size must be at least 1");
        }
        this.bufferSize = bufferSize;

        this.mobsOptimizedBuffer = new AtomicInteger[bufferSize];
        this.aiDisabledBuffer = new AtomicInteger[bufferSize];
        this.pathfindingSkippedBuffer = new AtomicInteger[bufferSize];
        this.tpsSavedBuffer = new double[bufferSize];

        for (int i = 0; i < bufferSize; i++) {
            mobsOptimizedBuffer[i] = new AtomicInteger(0);
            aiDisabledBuffer[i] = new AtomicInteger(0);
            pathfindingSkippedBuffer[i] = new AtomicInteger(0);
            tpsSavedBuffer[i] = 0.0;
        }
    }


    public void recordAction(String actionType) {
        if (actionType == null) {
            throw new IllegalArgumentException("Action type cannot be null");
        }


        // computeIfAbsent creates the counter atomically on first use, so concurrent first calls
        // for the same type share one counter.
        actionCounts.computeIfAbsent(actionType, k -> new AtomicInteger(0))
                .incrementAndGet();


        AtomicInteger[] buffer = actionBuffers.computeIfAbsent(actionType, k -> {
            AtomicInteger[] nb = new AtomicInteger[bufferSize];
            for (int i = 0; i < bufferSize; i++) {
                nb[i] = new AtomicInteger(0);
            }
            return nb;
        });
        // The action is counted in the slot of the current position, the same slot
        // recordOptimization writes to.
        buffer[bufferPosition.get()].incrementAndGet();
    }


    public void recordOptimization(String optimizationType, int affectedCount, double tpsSavedAmount) {
        if (optimizationType == null) {
            throw new IllegalArgumentException("Optimization type cannot be null");
        }
        if (affectedCount < 0) {
            throw new IllegalArgumentException("Affected count cannot be negative");
        }


        optimizationCounts.computeIfAbsent(optimizationType, k -> new AtomicInteger(0))
                .addAndGet(affectedCount);


        int pos = bufferPosition.get();


        // Type names are matched by substring, so one call can count in several categories:
        // AI_SKIP_PATH with affectedCount 5 adds 5 to aiDisabledCount, 5 to pathfindingSkipped
        // and, like every call, 5 to mobsOptimized.
        if (optimizationType.contains("AI_DISABLE") || optimizationType.contains("AI_SKIP")) {
            aiDisabledCount.addAndGet(affectedCount);
            aiDisabledBuffer[pos].addAndGet(affectedCount);
        }


        if (optimizationType.contains("PATHFINDING") || optimizationType.contains("PATH")) {
            pathfindingSkipped.addAndGet(affectedCount);
            pathfindingSkippedBuffer[pos].addAndGet(affectedCount);
        }


        mobsOptimized.addAndGet(affectedCount);
        mobsOptimizedBuffer[pos].addAndGet(affectedCount);


        // tpsSavedAmount is not range-checked, so a negative amount lowers both the total and the
        // slot.
        tpsSaved.add(tpsSavedAmount);
        tpsSavedBuffer[pos] += tpsSavedAmount;
    }


    public void advanceBuffer() {
        // With bufferSize 60, from position 3 the counter becomes 4 and slot 4 is cleared; from 59
        // it becomes 60, slot 0 is cleared, and the check below sets the position back to 0.
        int nextPos = (bufferPosition.incrementAndGet()) % bufferSize;


        mobsOptimizedBuffer[nextPos].set(0);
        aiDisabledBuffer[nextPos].set(0);
        pathfindingSkippedBuffer[nextPos].set(0);
        tpsSavedBuffer[nextPos] = 0.0;


        for (AtomicInteger[] buffer : actionBuffers.values()) {
            if (nextPos < buffer.length && buffer[nextPos] != null) {
                buffer[nextPos].set(0);
            }
        }


        if (bufferPosition.get() >= bufferSize) {
            bufferPosition.set(0);
        }
    }


    public String[] getReport() {
        // Whole minutes since startTime, rounded down and floored at 1 so rates never divide by
        // zero: 150 seconds gives 2, and 30 mobs then report 15.0/min.
        long elapsedMinutes = Math.max(1, (System.currentTimeMillis() - startTime.get()) / 60000);


        int totalMobs = mobsOptimized.get();
        int totalAi = aiDisabledCount.get();
        int totalPath = pathfindingSkipped.get();
        double totalTps = tpsSaved.sum();


        // The rolling figures sum every slot of each ring, so they span the whole window of
        // bufferSize slots.
        int rollingMobs = sumBuffer(mobsOptimizedBuffer);
        int rollingAi = sumBuffer(aiDisabledBuffer);
        int rollingPath = sumBuffer(pathfindingSkippedBuffer);
        double rollingTps = sumDoubleBuffer(tpsSavedBuffer);

        // 13 fixed lines, two section headers and one line per action and optimization type
        String[] lines = new String[15 + actionCounts.size() + optimizationCounts.size()];
        int idx = 0;

        lines[idx++] = "vMaiopt Performance Metrics Report";
        lines[idx++] = "==================================";
        lines[idx++] = "Session: " + elapsedMinutes + " min";
        lines[idx++] = "--- Total ---";
        lines[idx++] = String.format("  Mobs: %d (%.1f/min)", totalMobs, (double) totalMobs / elapsedMinutes);
        lines[idx++] = String.format("  AI Disabled: %d (%.1f/min)", totalAi, (double) totalAi / elapsedMinutes);
        lines[idx++] = String.format("  Pathfinding: %d (%.1f/min)", totalPath, (double) totalPath / elapsedMinutes);
        lines[idx++] = String.format("  TPS Saved: %.3f", totalTps);
        lines[idx++] = "--- Last Minute ---";
        lines[idx++] = "  Mobs: " + rollingMobs;
        lines[idx++] = "  AI Disabled: " + rollingAi;
        lines[idx++] = "  Pathfinding: " + rollingPath;
        lines[idx++] = String.format("  TPS Saved: %.3f", rollingTps);


        if (!actionCounts.isEmpty()) {
            lines[idx++] = "--- Actions ---";
            // Entries appear in the map's iteration order, which is not sorted by name.
            for (Map.Entry<String, AtomicInteger> e : actionCounts.entrySet()) {
                lines[idx++] = "  " + e.getKey() + ": " + e.getValue().get();
            }
        }


        if (!optimizationCounts.isEmpty()) {
            lines[idx++] = "--- Optimizations ---";
            for (Map.Entry<String, AtomicInteger> e : optimizationCounts.entrySet()) {
                lines[idx++] = "  " + e.getKey() + ": " + e.getValue().get();
            }
        }

        // The array was sized to include both headers; when a map is empty its header is skipped,
        // so the result is trimmed to the lines actually written.
        String[] result = new String[idx];
        System.arraycopy(lines, 0, result, 0, idx);
        return result;
    }


    /**
     * Clears the totals, every fixed ring slot and both per-type maps including their action
     * rings, then restarts the session clock so rates start over.
     */
    public void reset() {
        mobsOptimized.set(0);
        aiDisabledCount.set(0);
        pathfindingSkipped.set(0);
        tpsSaved.reset();

        for (int i = 0; i < bufferSize; i++) {
            mobsOptimizedBuffer[i].set(0);
            aiDisabledBuffer[i].set(0);
            pathfindingSkippedBuffer[i].set(0);
            tpsSavedBuffer[i] = 0.0;
        }

        actionCounts.clear();
        actionBuffers.clear();
        optimizationCounts.clear();

        bufferPosition.set(0);
        startTime.set(System.currentTimeMillis());
    }


    public int getMobsOptimized() {
        return mobsOptimized.get();
    }


    public int getAiDisabledCount() {
        return aiDisabledCount.get();
    }


    public int getPathfindingSkipped() {
        return pathfindingSkipped.get();
    }


    public double getTpsSaved() {
        return tpsSaved.sum();
    }


    /**
     * Types never recorded since the last reset return 0.
     */
    public int getActionCount(String actionType) {
        AtomicInteger c = actionCounts.get(actionType);
        return c != null ? c.get() : 0;
    }


    private int sumBuffer(AtomicInteger[] buffer) {
        int sum = 0;
        for (AtomicInteger v : buffer) {
            if (v != null) {
                sum += v.get();
            }
        }
        return sum;
    }


    private double sumDoubleBuffer(double[] buffer) {
        double sum = 0.0;
        for (double v : buffer) {
            sum += v;
        }
        return sum;
    }

    // ==================== Server-wide Report Support ====================

    public Map<String, Object> compileReport() {
        // Built as a fresh map on each call; tpsSaved is stored as a string with three decimals,
        // while the other entries are integers.
        Map<String, Object> report = new ConcurrentHashMap<>();
        
        // Plugin metrics
        report.put("mobsOptimized", mobsOptimized.get());
        report.put("aiDisabled", aiDisabledCount.get());
        report.put("pathfindingSkipped", pathfindingSkipped.get());
        report.put("tpsSaved", String.format("%.3f", tpsSaved.sum()));
        
        // Entity counts across all worlds
        report.put("totalMobs", getTotalMobCount());
        report.put("totalEntities", getTotalEntityCount());
        
        // Server info
        report.put("worlds", Bukkit.getWorlds().size());
        report.put("players", Bukkit.getOnlinePlayers().size());
        
        return report;
    }

    /**
     * Counts entities that are Mobs across every loaded world by walking each world's entity list.
     */
    public int getTotalMobCount() {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (e instanceof Mob) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Uses list sizes directly, so the count includes players, items and other non-living
     * entities.
     */
    public int getTotalEntityCount() {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            count += world.getEntities().size();
        }
        return count;
    }

    /**
     * LivingEntity is broader than Mob, so at the same moment this count is at least
     * getTotalMobCount, and it also includes players.
     */
    public int getTotalLivingEntityCount() {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (e instanceof LivingEntity) {
                    count++;
                }
            }
        }
        return count;
    }
}
