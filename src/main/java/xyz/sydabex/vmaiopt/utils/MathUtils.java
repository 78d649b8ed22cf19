package xyz.sydabex.vmaiopt.utils;

import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Mathematical utilities for Minecraft entity optimization.
 * <p>
 * This class provides allocation-light alternatives to common mathematical
 * operations, intended for hot paths in game loops and player interactions.
 * All methods are static.
 * </p>
 * <p>
 * <b>Features:</b>
 * <ul>
 *     <li>Thread-local Location pooling</li>
 *     <li>Bit-packed block position storage</li>
 *     <li>Kahan summation for numerical stability</li>
 * </ul>
 * </p>
 * <p>
 * <b>Thread Safety:</b> Location pools are thread-local; all other methods are stateless.
 * </p>
 */
public final class MathUtils {

    // Prevent instantiation
    private MathUtils() {
        // Thrown so that reflection cannot create an instance either.
        throw new AssertionError("MathUtils is a utility class and cannot be instantiated");
    }

    // Block position encoding constants
    private static final long BLOCK_POS_X_MASK = (1L << 26) - 1;
    private static final long BLOCK_POS_Z_MASK = (1L << 26) - 1;
    private static final long BLOCK_POS_Y_MASK = (1L << 12) - 1;
    /**
     * Z starts right after the 26 X bits, and Y starts after X and Z (26 + 26 = 52). The extract
     * methods hard-code 38 and 12 from this same layout, so those shifts and these constants must
     * change together.
     */
    private static final int BLOCK_POS_Z_SHIFT = 26;
    private static final int BLOCK_POS_Y_SHIFT = 52;

    // Common mathematical constants for Minecraft
    public static final double PI = Math.PI;
    public static final double TWO_PI = PI * 2.0;
    public static final double HALF_PI = PI / 2.0;
    public static final double DEG_TO_RAD = PI / 180.0;
    public static final double RAD_TO_DEG = 180.0 / PI;

    // Default pool size for location objects
    private static final int DEFAULT_POOL_SIZE = 128;

    // Thread-local location pools (one per thread for zero contention)
    private static final ThreadLocal<LocationPool> THREAD_LOCAL_POOL =
            ThreadLocal.withInitial(() -> new LocationPool(DEFAULT_POOL_SIZE));

    // ===== PERFORMANCE-CRITICAL DISTANCE CALCULATIONS =====

    /**
     * Calculates squared Euclidean distance between two locations.
     * <p>
     * Use squared distance to avoid expensive sqrt() operation when only
     * comparing distances (e.g., is entity within 16 blocks?).
     * </p>
     *
     * @param a first location
     * @param b second location
     * @return squared distance
     * @throws IllegalArgumentException if locations are in different worlds
     */
    public static double distanceSquared(Location a, Location b) {
        Objects.requireNonNull(a, "Location a cannot be null");
        Objects.requireNonNull(b, "Location b cannot be null");

        // a.getWorld() is dereferenced directly. A location whose world is null, as every released
        // pooled location's is, fails here with NullPointerException.
        if (!a.getWorld().equals(b.getWorld())) {
            throw new IllegalArgumentException("Locations must be in the same world");
        }

        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();

        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Calculates squared Euclidean distance between two entities.
     * <p>
     * Convenience method that gets locations from entities.
     * </p>
     *
     * @param a first entity
     * @param b second entity
     * @return squared distance
     * @throws IllegalArgumentException if entities are in different worlds
     */
    public static double distanceSquared(Entity a, Entity b) {
        Objects.requireNonNull(a, "Entity a cannot be null");
        Objects.requireNonNull(b, "Entity b cannot be null");

        Location locA = a.getLocation();
        Location locB = b.getLocation();

        Objects.requireNonNull(locA, "Entity a has no location");
        Objects.requireNonNull(locB, "Entity b has no location");

        return distanceSquared(locA, locB);
    }

    /**
     * Calculates squared distance from location to coordinates.
     * <p>
     * Allows distance checks without creating Location objects.
     * </p>
     *
     * @param loc location
     * @param x   target x coordinate
     * @param y   target y coordinate
     * @param z   target z coordinate
     * @return squared distance
     */
    public static double distanceSquared(Location loc, double x, double y, double z) {
        // There is no world check, because the target is bare coordinates.
        Objects.requireNonNull(loc, "Location cannot be null");

        double dx = loc.getX() - x;
        double dy = loc.getY() - y;
        double dz = loc.getZ() - z;

        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Calculates squared distance on XZ plane (ignoring Y axis).
     * <p>
     * Useful for 2D distance checks (e.g., minimap, horizontal range).
     * </p>
     *
     * @param a first location
     * @param b second location
     * @return squared XZ distance
     * @throws IllegalArgumentException if locations are in different worlds
     */
    public static double distanceXZSquared(Location a, Location b) {
        Objects.requireNonNull(a, "Location a cannot be null");
        Objects.requireNonNull(b, "Location b cannot be null");

        if (!a.getWorld().equals(b.getWorld())) {
            throw new IllegalArgumentException("Locations must be in the same world");
        }

        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();

        return dx * dx + dz * dz;
    }

    /**
     * Checks if two locations are within a given squared distance.
     * <p>
     * <b>Performance Note:</b> Use this instead of {@code distance() <= radius}
     * to avoid expensive sqrt() calculations.
     * </p>
     *
     * @param a              first location
     * @param b              second location
     * @param distanceSquared squared distance threshold
     * @return true if within distance, false if not or if in different worlds
     */
    public static boolean isWithinDistanceSquared(Location a, Location b, double distanceSquared) {
        try {
            // Only a world mismatch becomes false. Null locations still throw NullPointerException
            // from distanceSquared.
            return distanceSquared(a, b) <= distanceSquared;
        } catch (IllegalArgumentException e) {
            return false; // Different worlds
        }
    }

    // ===== VECTOR MATHEMATICS =====

    /**
     * Calculates the dot product of two vectors.
     *
     * @param a first vector
     * @param b second vector
     * @return dot product
     */
    public static double dotProduct(Vector a, Vector b) {
        Objects.requireNonNull(a, "Vector a cannot be null");
        Objects.requireNonNull(b, "Vector b cannot be null");

        return a.getX() * b.getX() + a.getY() * b.getY() + a.getZ() * b.getZ();
    }

    /**
     * Calculates the angle between two vectors in radians.
     * <p>
     * Uses {@code acos(dot(a,b) / (|a| * |b|))}.
     * </p>
     *
     * @param a first vector
     * @param b second vector
     * @return angle in radians (0 to PI)
     * @throws IllegalArgumentException if either vector has zero length
     */
    public static double angleBetween(Vector a, Vector b) {
        Objects.requireNonNull(a, "Vector a cannot be null");
        Objects.requireNonNull(b, "Vector b cannot be null");

        double dot = dotProduct(a, b);
        double lenA = a.length();
        double lenB = b.length();

        if (lenA == 0.0 || lenB == 0.0) {
            throw new IllegalArgumentException("Cannot calculate angle for zero-length vector");
        }

        // Clamp cosine to [-1, 1] to avoid NaN from floating point errors
        double cos = dot / (lenA * lenB);
        // Rounding can push the ratio slightly past plus or minus 1, and Math.acos returns NaN
        // outside [-1, 1].
        cos = Math.max(-1.0, Math.min(1.0, cos));

        return Math.acos(cos);
    }

    /**
     * Checks if a location is looking at another location.
     * <p>
     * Calculates the angle between the viewer's direction and the direction
     * to the target. Returns true if angle is within the specified threshold.
     * </p>
     *
     * @param viewer    source location
     * @param target    target location
     * @param maxAngle  maximum angle in degrees
     * @return true if viewer is looking at target
     * @throws IllegalArgumentException if maxAngle is negative or > 180
     */
    public static boolean isLookingAt(Location viewer, Location target, double maxAngle) {
        Objects.requireNonNull(viewer, "Viewer location cannot be null");
        Objects.requireNonNull(target, "Target location cannot be null");

        if (maxAngle < 0 || maxAngle > 180) {
            throw new IllegalArgumentException("maxAngle must be between 0 and 180 degrees");
        }

        // Get viewer's direction vector
        Vector viewDir = viewer.getDirection();

        // Calculate direction to target
        Vector toTarget = target.toVector().subtract(viewer.toVector());

        // Handle case where target is at same position
        if (toTarget.lengthSquared() == 0) {
            // A target at the viewer's exact position counts as seen for any maxAngle.
            return true;
        }

        // getDirection already returns a unit vector, so once toTarget is normalized the dot
        // product is the cosine of the angle between them.
        toTarget.normalize();

        // Calculate angle between view direction and direction to target
        double dot = dotProduct(viewDir, toTarget);

        // Clamp to avoid NaN
        dot = Math.max(-1.0, Math.min(1.0, dot));

        double angle = Math.acos(dot) * RAD_TO_DEG;

        // The bound is inclusive, and a maxAngle of 180 accepts every target.
        return angle <= maxAngle;
    }

    /**
     * Converts yaw/pitch to a direction vector.
     *
     * @param yaw   horizontal angle in degrees
     * @param pitch vertical angle in degrees
     * @return unit direction vector
     */
    public static Vector getDirectionVector(float yaw, float pitch) {
        double rotX = Math.toRadians(-yaw - 90f);
        double rotY = Math.toRadians(-pitch);

        double xzLen = Math.cos(rotY);

        double x = Math.cos(rotX) * xzLen;
        // Pitch -90 gives rotY of 90 degrees, so y = 1 and the horizontal part is 0, which points
        // straight up. The vector always has length 1 because cos squared plus sin squared is 1.
        double y = Math.sin(rotY);
        // Yaw 0 faces +Z (south) and yaw 90 faces -X (west), as in Location.getDirection.
        double z = -Math.sin(rotX) * xzLen;

        return new Vector(x, y, z);
    }

    // ===== OPTIMIZED ROUNDING & ABSOLUTE VALUE =====

    /**
     * Fast integer floor without Math.floor.
     * <p>
     * Truncates to int and corrects downwards for negative fractional values.
     * </p>
     *
     * @param value input value
     * @return floored integer
     */
    public static int fastFloor(double value) {
        int i = (int) value;
        // The cast truncates toward zero, so a negative value with a fraction needs one
        // subtracted: -1.5 truncates to -1, and -1.5 < -1 gives -2. Values outside int range
        // saturate at the int limits, and NaN gives 0.
        return value < i ? i - 1 : i;
    }

    /**
     * Fast integer ceiling without Math.ceil overhead.
     *
     * @param value input value
     * @return ceiled integer
     */
    public static int fastCeil(double value) {
        int i = (int) value;
        // This mirrors fastFloor. 1.2 truncates to 1 and is raised to 2, while -1.2 truncates to
        // -1, which is already its ceiling.
        return value > i ? i + 1 : i;
    }

    /**
     * Absolute value for integers.
     *
     * @param value input value
     * @return absolute value
     */
    public static int fastAbs(int value) {
        // Integer.MIN_VALUE has no positive counterpart, so it comes back unchanged and negative,
        // as it does with Math.abs.
        return value < 0 ? -value : value;
    }

    /**
     * Fast absolute value for doubles.
     *
     * @param value input value
     * @return absolute value
     */
    public static double fastAbs(double value) {
        return Math.abs(value);
    }

    /**
     * Checks if two locations are within a given distance measured in chunks.
     * <p>
     * Optimized for chunk-based distance checks (e.g., entity tracking radius).
     * </p>
     *
     * @param a            first location
     * @param b            second location
     * @param chunkDistance number of chunks to check (1 = adjacent chunks)
     * @return true if within chunk distance
     */
    public static boolean isWithinChunkDistance(Location a, Location b, int chunkDistance) {
        Objects.requireNonNull(a, "Location a cannot be null");
        Objects.requireNonNull(b, "Location b cannot be null");

        // Unlike distanceSquared, a world mismatch returns false instead of throwing.
        if (!a.getWorld().equals(b.getWorld())) {
            return false;
        }

        // A chunkDistance above 46340 overflows int when squared. A negative value gives the same
        // limit as its absolute value.
        int chunkDistSq = chunkDistance * chunkDistance;

        // Convert to chunk coordinates (divide by 16, bit shift by 4)
        int chunkAx = fastFloor(a.getX()) >> 4;
        // An arithmetic shift by 4 floors toward negative infinity, so block -1 lands in chunk -1,
        // where division by 16 would give 0.
        int chunkAz = fastFloor(a.getZ()) >> 4;
        int chunkBx = fastFloor(b.getX()) >> 4;
        int chunkBz = fastFloor(b.getZ()) >> 4;

        int dx = chunkAx - chunkBx;
        int dz = chunkAz - chunkBz;

        // The test is a circle in chunk units. For example, dx = 1 and dz = 1 give 2, which is
        // outside chunkDistance 1 but inside 2.
        return (dx * dx + dz * dz) <= chunkDistSq;
    }

    // ===== INTERPOLATION & SMOOTHING =====

    /**
     * Linear interpolation between two values.
     *
     * @param start start value
     * @param end   end value
     * @param t     interpolation factor (0.0 to 1.0)
     * @return interpolated value
     */
    public static double lerp(double start, double end, double t) {
        // t is clamped, so the result never leaves the start-to-end range. lerp(10, 20, 0.5) is
        // 15, and t = 2 gives 20.
        return start + (end - start) * clamp(t, 0.0, 1.0);
    }

    /**
     * Clamps a value between min and max.
     *
     * @param value input value
     * @param min   minimum bound
     * @param max   maximum bound
     * @return clamped value
     */
    public static double clamp(double value, double min, double max) {
        // If min is greater than max, Math.max is applied last, so the result is min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Clamps an integer between min and max.
     *
     * @param value input value
     * @param min   minimum bound
     * @param max   maximum bound
     * @return clamped value
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // ===== AVERAGE CALCULATIONS =====

    /**
     * Calculates average using Kahan summation algorithm for numerical stability.
     * <p>
     * Regular summation suffers from rounding errors when adding many small
     * numbers. Kahan summation maintains precision by tracking lost bits.
     * </p>
     *
     * @param values array of values to average
     * @return average with high numerical precision
     * @throws NullPointerException if array is null
     * @throws IllegalArgumentException if array is empty
     */
    public static double calculateAverage(double[] values) {
        Objects.requireNonNull(values, "Values array cannot be null");

        if (values.length == 0) {
            throw new IllegalArgumentException("Values array cannot be empty");
        }

        // Kahan summation algorithm
        double sum = 0.0;
        // Holds the rounding error of the previous add. The next iteration subtracts it from the
        // incoming value so that the error is fed back in.
        double c = 0.0; // Compensation for lost low-order bits

        for (double value : values) {
            double y = value - c; // Adjust value by compensation
            double t = sum + y;   // Add compensated value
            // In exact arithmetic this is always zero. In doubles it is the part of y that did not
            // make it into t, so it must not be simplified away or reordered.
            c = (t - sum) - y;    // Update compensation
            sum = t;
        }

        // Division happens once, after the loop. A NaN or infinite input makes the result NaN or
        // infinite.
        return sum / values.length;
    }

    /**
     * Calculates rolling average over a queue of values.
     * <p>
     * Removes the oldest values from the queue until at most {@code maxSize}
     * remain, then averages the rest.
     * </p>
     *
     * @param values queue of historical values
     * @param maxSize maximum number of values to consider
     * @return rolling average, or 0.0 if the queue is empty
     */
    public static double calculateRollingAverage(Queue<Double> values, int maxSize) {
        Objects.requireNonNull(values, "Values queue cannot be null");

        if (maxSize < 1) {
            throw new IllegalArgumentException("maxSize must be at least 1");
        }

        // Trim queue to max size
        while (values.size() > maxSize) {
            // poll removes from the head, which is the oldest entry in a FIFO queue. The trim is
            // permanent, so the caller's queue is changed by this call.
            values.poll();
        }

        // Reached only when the queue was empty to begin with, because maxSize is at least 1.
        if (values.isEmpty()) {
            return 0.0;
        }

        // This is plain summation, not the compensated sum used by calculateAverage.
        double sum = 0.0;

        for (Double d : values) {
            // Unboxing a null element throws NullPointerException.
            sum += d;
        }

        return sum / values.size();
    }

    /**
     * Primitive implementation of a moving average filter (circular buffer).
     * <p>
     * Manages a fixed-size array of the last 'N' values and maintains a running
     * sum to calculate the average in O(1) time.
     * </p>
     *
     * <p><b>Performance:</b> Zero allocation per update. Uses primitive double
     * array.</p>
     */
    public static class MovingAverage {
        /**
         * Invariant: sum equals the total of buffer, and slots not yet written hold 0.0. That is
         * why the first adds subtract nothing from the sum.
         */
        private final double[] buffer;
        private int index;
        private int count;
        private double sum;

        /**
         * Creates a new MovingAverage buffer.
         *
         * @param size The number of samples to retain.
         */
        public MovingAverage(int size) {
            // A size of 0 would make the modulo by buffer.length in add divide by zero.
            if (size <= 0) {
                throw new IllegalArgumentException("Size must be positive");
            }
            this.buffer = new double[size];
        }

        /**
         * Adds a new value to the buffer.
         * Replaces the oldest value if the buffer is full.
         *
         * @param value The new value.
         * @return The new moving average.
         */
        public double add(double value) {
            // Subtract the value we are replacing from the sum
            sum -= buffer[index];

            // Add the new value
            buffer[index] = value;
            // With size 3, adding 3 and then 6 gives 4.5, and adding 9 gives 6. Adding 12 then
            // overwrites the 3, giving 27 / 3 = 9.
            sum += value;

            // Advance index (circular)
            index = (index + 1) % buffer.length;

            // Track count (capped at buffer size)
            if (count < buffer.length) {
                // count stops at the buffer length, so early averages divide only by the samples
                // seen so far, not by the full size.
                count++;
            }

            // sum is kept incrementally and rebuilt only by reset, so rounding from many add and
            // subtract pairs stays in it.
            return sum / count;
        }

        /**
         * Gets the current calculated average.
         *
         * @return The average, or 0.0 if empty.
         */
        public double getAverage() {
            return count == 0 ? 0.0 : sum / count;
        }

        /**
         * Resets the internal buffer and sum.
         */
        public void reset() {
            index = 0;
            count = 0;
            sum = 0.0;
            // Clear array data
            for (int i = 0; i < buffer.length; i++) {
                // Zeroing the slots keeps the invariant. Later adds subtract each old slot value
                // from a sum that was just set to 0.0, so leftover values would skew it.
                buffer[i] = 0.0;
            }
        }
    }

    /**
     * Exponential moving average for real-time performance tracking.
     * <p>
     * Gives more weight to recent values than older ones. More responsive than
     * simple moving average for real-time metrics.
     * </p>
     * <p>
     * <b>Formula:</b> EMA = (newValue * alpha) + (current * (1 - alpha))
     * </p>
     *
     * @param current      current value
     * @param newValue     new sample
     * @param alpha        smoothing factor (0.0 to 1.0, typical: 0.1 for slow,
     *                     0.3 for fast)
     * @return updated EMA
     */
    public static double exponentialMovingAverage(double current, double newValue, double alpha) {
        if (alpha < 0.0 || alpha > 1.0) {
            throw new IllegalArgumentException("Alpha must be between 0.0 and 1.0");
        }

        // With current 10, newValue 20 and alpha 0.1, the result is 11. Alpha 1 returns newValue,
        // and alpha 0 returns current.
        return alpha * newValue + (1.0 - alpha) * current;
    }

    // ===== OBJECT POOLING FOR LOCATION =====

    /**
     * Object pool for Location instances.
     * <p>
     * Reduces GC pressure by reusing Location objects instead of allocating
     * new ones in hot paths. Each thread has its own pool for zero contention.
     * </p>
     * <p>
     * <b>Usage:</b>
     * <pre>{@code
     * Location pooled = MathUtils.acquireLocation(world, x, y, z);
     * try {
     *     // Use pooled location
     * } finally {
     *     MathUtils.releaseLocation(pooled);
     * }
     * }</pre>
     * </p>
     */
    public static final class LocationPool {
        private final ArrayBlockingQueue<Location> pool;
        private final AtomicInteger acquired;
        private final int maxSize;

        /**
         * A maxSize below 1 makes ArrayBlockingQueue throw IllegalArgumentException. At most 16
         * entries are pre-filled, each with a null world.
         */
        public LocationPool(int maxSize) {
            this.maxSize = maxSize;
            this.pool = new ArrayBlockingQueue<>(maxSize);
            this.acquired = new AtomicInteger(0);

            // Pre-allocate some locations to reduce initial overhead
            for (int i = 0; i < Math.min(16, maxSize); i++) {
                pool.offer(new Location(null, 0, 0, 0));
            }
        }

        /**
         * Acquires a Location from the pool, or creates a new one if pool is empty.
         *
         * @param world world
         * @param x     x coordinate
         * @param y     y coordinate
         * @param z     z coordinate
         * @return Location instance
         */
        public Location acquire(World world, double x, double y, double z) {
            // poll does not block; it returns null when the pool is empty.
            Location loc = pool.poll();

            if (loc == null) {
                // Pool exhausted, allocate new one
                loc = new Location(world, x, y, z);
            } else {
                // Reuse pooled location
                loc.setWorld(world);
                loc.setX(x);
                loc.setY(y);
                loc.setZ(z);
                // Yaw and pitch are reset to 0 so that a reused instance looks the same as a newly
                // constructed one.
                loc.setYaw(0);
                loc.setPitch(0);
            }

            acquired.incrementAndGet();
            return loc;
        }

        /**
         * Releases a Location back to the pool.
         * <p>
         * <b>Important:</b> Do not use location after releasing it!
         * </p>
         *
         * @param location location to release
         */
        public void release(Location location) {
            // A null argument does nothing. Otherwise the world is cleared before the offer, so
            // the passed location loses its world even when a full pool does not keep it.
            if (location == null) {
                return;
            }

            // Clear world reference to prevent memory leaks
            location.setWorld(null);

            // A released location no longer counts as acquired, whether the pool keeps it or not
            acquired.decrementAndGet();

            // Return to pool if there's space
            pool.offer(location);
            // If pool is full, location is garbage collected
        }

        /**
         * Returns the number of currently acquired locations (for debugging).
         *
         * @return acquired count
         */
        public int getAcquiredCount() {
            return acquired.get();
        }

        /**
         * Returns the number of available locations in the pool.
         *
         * @return available count
         */
        public int getAvailableCount() {
            return pool.size();
        }
    }

    /**
     * Acquires a Location from the thread-local pool.
     * <p>
     * Use {@link #releaseLocation(Location)} when done to return it to the pool.
     * </p>
     *
     * @param world world
     * @param x     x coordinate
     * @param y     y coordinate
     * @param z     z coordinate
     * @return pooled Location
     */
    public static Location acquireLocation(World world, double x, double y, double z) {
        // Each thread gets its own pool on first use. Release also goes to the calling thread's
        // pool, so a location released on another thread joins that thread's pool.
        return THREAD_LOCAL_POOL.get().acquire(world, x, y, z);
    }

    /**
     * Acquires a Location from the thread-local pool, copying from another location.
     *
     * @param toCopy location to copy
     * @return pooled Location
     */
    public static Location acquireLocation(Location toCopy) {
        Objects.requireNonNull(toCopy, "Location to copy cannot be null");
        // Only the world and coordinates are copied. The yaw and pitch of toCopy are not, and the
        // result has both at 0.
        return THREAD_LOCAL_POOL.get().acquire(
                toCopy.getWorld(),
                toCopy.getX(),
                toCopy.getY(),
                toCopy.getZ()
        );
    }

    /**
     * Releases a Location back to the thread-local pool.
     *
     * @param location location to release
     */
    public static void releaseLocation(Location location) {
        THREAD_LOCAL_POOL.get().release(location);
    }

    // ===== BLOCK POSITION BIT-PACKING =====

    /**
     * Packs block coordinates into a single 64-bit long for efficient storage.
     * <p>
     * Uses 26 bits for X/Z and 12 bits for Y.
     * Total: 26 + 26 + 12 = 64 bits exactly.
     * </p>
     *
     * @param x block x coordinate
     * @param y block y coordinate (12 bits, unpacked as -2048 to 2047)
     * @param z block z coordinate
     * @return packed long value
     */
    public static long blockPosToLong(int x, int y, int z) {
        // Mask coordinates to ensure they fit in their bit allocations
        long packed = 0L;
        // The int x widens to long with sign extension before the mask, so a negative coordinate
        // keeps its low 26 bits. A coordinate outside the 26-bit signed range wraps instead of
        // failing.
        packed |= (x & BLOCK_POS_X_MASK);                           // Bits 0-25
        packed |= (z & BLOCK_POS_Z_MASK) << BLOCK_POS_Z_SHIFT; // Bits 26-51
        // Y lands in the top 12 bits, so a negative Y makes the whole packed long negative, and Y
        // outside -2048 to 2047 wraps. For example, blockPosToLong(1, 2, 3) equals 1 + (3 << 26) +
        // (2 << 52).
        packed |= (y & BLOCK_POS_Y_MASK) << BLOCK_POS_Y_SHIFT; // Bits 52-63
        return packed;
    }

    /**
     * Unpacks a long value into block coordinates.
     *
     * @param packed packed long value
     * @return int array [x, y, z]
     */
    public static int[] longToBlockPos(long packed) {
        // Shifting left by 38 puts bit 25, the top of the X field, in the sign bit, and the
        // arithmetic right shift copies it back down, so the 26-bit field comes back signed. An X
        // field of all ones unpacks to -1, and valid X runs from -33554432 to 33554431.
        int x = (int) ((packed << 38) >> 38); // Sign-extend 26-bit value
        // Y fills the top 12 bits, so a plain arithmetic shift by 52 already sign-extends it,
        // giving -2048 to 2047. A Y field of all ones reads as -1.
        int y = (int) (packed >> BLOCK_POS_Y_SHIFT); // Upper 12 bits
        // Shifting left by 12 drops the Y field and puts bit 51, the top of the Z field, in the
        // sign bit. Shifting right by 38 then brings bits 26 to 51 down to 0 to 25 with sign
        // extension.
        int z = (int) ((packed << 12) >> 38); // Sign-extend 26-bit value (skip Y bits)
        return new int[]{x, y, z};
    }

    /**
     * Extracts X coordinate from packed long without full unpack.
     *
     * @param packed packed long
     * @return x coordinate
     */
    public static int getXFromPacked(long packed) {
        // Same shift pair as the X part of longToBlockPos. Both must stay in step with the packing
        // layout.
        return (int) ((packed << 38) >> 38);
    }

    /**
     * Extracts Y coordinate from packed long without full unpack.
     *
     * @param packed packed long
     * @return y coordinate
     */
    public static int getYFromPacked(long packed) {
        return (int) (packed >> BLOCK_POS_Y_SHIFT);
    }

    /**
     * Extracts Z coordinate from packed long without full unpack.
     *
     * @param packed packed long
     * @return z coordinate
     */
    public static int getZFromPacked(long packed) {
        // Same shift pair as the Z part of longToBlockPos.
        return (int) ((packed << 12) >> 38);
    }

    /**
     * Converts a Location to a packed block position long.
     *
     * @param location location
     * @return packed long
     */
    public static long locationToBlockPosLong(Location location) {
        Objects.requireNonNull(location, "Location cannot be null");

        // Each coordinate is floored before packing, so x = -0.5 is stored as block -1.
        return blockPosToLong(
                fastFloor(location.getX()),
                fastFloor(location.getY()),
                fastFloor(location.getZ())
        );
    }

    // ===== MISC UTILITY FUNCTIONS =====

    /**
     * Rounds a double to the nearest integer (halves round up).
     *
     * @param value input value
     * @return rounded integer
     */
    public static int roundToBlock(double value) {
        // Halves round toward positive infinity: 2.5 gives 3, but -2.5 gives -2.
        return fastFloor(value + 0.5);
    }

    /**
     * Checks if a location is within a cylinder (2D circle + height check).
     * <p>
     * Optimized for entity tracking (horizontal range + vertical limit).
     * </p>
     *
     * @param center     center location
     * @param check      location to check
     * @param radius     horizontal radius
     * @param height     vertical height (half-height above and below center)
     * @return true if within cylinder
     */
    public static boolean isWithinCylinder(
            Location center,
            Location check,
            double radius,
            double height
    ) {
        Objects.requireNonNull(center, "Center cannot be null");
        Objects.requireNonNull(check, "Check location cannot be null");

        if (!center.getWorld().equals(check.getWorld())) {
            return false;
        }

        // Check vertical distance first (early exit optimization)
        double halfHeight = height / 2.0;
        // height is the full height. A height of 10 accepts up to 5 blocks above or below the
        // center, inclusive.
        double dy = fastAbs(check.getY() - center.getY());
        if (dy > halfHeight) {
            return false;
        }

        // Check horizontal distance (XZ plane)
        double dx = check.getX() - center.getX();
        double dz = check.getZ() - center.getZ();
        double horizontalDistSq = dx * dx + dz * dz;

        // Because squares are compared, a negative radius acts like its absolute value.
        return horizontalDistSq <= (radius * radius);
    }

    /**
     * Calculates Manhattan distance (taxicab geometry).
     * <p>
     * Sum of absolute differences of coordinates. Useful for grid-based distance.
     * </p>
     *
     * @param a first location
     * @param b second location
     * @return Manhattan distance
     */
    public static double manhattanDistance(Location a, Location b) {
        Objects.requireNonNull(a, "Location a cannot be null");
        Objects.requireNonNull(b, "Location b cannot be null");

        if (!a.getWorld().equals(b.getWorld())) {
            throw new IllegalArgumentException("Locations must be in the same world");
        }

        return fastAbs(a.getX() - b.getX())
                + fastAbs(a.getY() - b.getY())
                + fastAbs(a.getZ() - b.getZ());
    }

    /**
     * Calculates Chebyshev distance (chessboard distance).
     * <p>
     * Maximum of absolute differences. Useful for chunk-based distance.
     * </p>
     *
     * @param a first location
     * @param b second location
     * @return Chebyshev distance
     */
    public static double chebyshevDistance(Location a, Location b) {
        Objects.requireNonNull(a, "Location a cannot be null");
        Objects.requireNonNull(b, "Location b cannot be null");

        if (!a.getWorld().equals(b.getWorld())) {
            throw new IllegalArgumentException("Locations must be in the same world");
        }

        double dx = fastAbs(a.getX() - b.getX());
        double dy = fastAbs(a.getY() - b.getY());
        double dz = fastAbs(a.getZ() - b.getZ());

        return Math.max(dx, Math.max(dy, dz));
    }

    /**
     * Gets statistics about the thread-local location pool (for debugging).
     *
     * @return pool statistics string
     */
    public static String getPoolStats() {
        // Calling this on a thread with no pool yet creates one, pre-filled.
        LocationPool pool = THREAD_LOCAL_POOL.get();
        return String.format(
                "LocationPool[acquired=%d, available=%d]",
                pool.getAcquiredCount(),
                pool.getAvailableCount()
        );
    }
}
