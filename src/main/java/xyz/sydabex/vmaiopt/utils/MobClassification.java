package xyz.sydabex.vmaiopt.utils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * Centralized mob classification utility for fast type-based lookups.
 * <p>
 * This class provides methods for categorizing Minecraft entities
 * into gameplay-relevant groups (passive, hostile, neutral, etc.) without
 * using expensive {@code instanceof} checks or string comparisons.
 * </p>
 * <p>
 * <b>Performance Strategy:</b>
 * <ul>
 *     <li>Uses {@link EnumSet} for O(1) membership checks</li>
 *     <li>Pre-allocated sets to avoid gameplay-time allocations</li>
 * </ul>
 * </p>
 * <p>
 * <b>Thread Safety:</b> All methods are thread-safe and stateless.
 * </p>
 */
public final class MobClassification {

    /**
     * Mob behavior classification for AI goal assignment.
     */
    public enum MobType {
        /** Passive mobs that don't actively attack (cows, pigs, sheep, etc.) */
        PASSIVE,

        /** Hostile mobs that actively seek to attack players (zombies, skeletons, creepers, etc.) */
        HOSTILE,

        /** Neutral mobs that become hostile when provoked (wolves, polar bears, etc.) */
        NEUTRAL,

        /** Villager-type mobs that require special handling (villagers, wandering traders) */
        VILLAGER,

        /** Enderman - unique teleportation and aggro mechanics */
        ENDERMAN,

        /** Boss mobs with special AI and mechanics (Wither, Ender Dragon) */
        BOSS,

        /** Water-based mobs (fish, squid, guardians, dolphins) */
        WATER_MOB,

        /** Flying mobs (phantoms, ghasts, vexes) */
        FLYING_MOB
    }

    // Prevent instantiation
    private MobClassification() {
        // Thrown so that reflection cannot create an instance either.
        throw new AssertionError("Utility class cannot be instantiated");
    }

    // ===== CACHED ENTITY TYPE SETS (OPTIMIZED FOR HOT PATHS) =====

    /**
     * Passive mobs - non-aggressive entities that don't actively attack players.
     * <p>Includes: Farm animals, decorative mobs, utility mobs</p>
     */
    private static final Set<EntityType> PASSIVE_MOBS = Collections.unmodifiableSet(EnumSet.of(
            // Farm animals
            EntityType.COW,
            EntityType.PIG,
            EntityType.SHEEP,
            EntityType.CHICKEN,
            EntityType.RABBIT,
            EntityType.MOOSHROOM,
            EntityType.GOAT,

            // Horse family
            EntityType.HORSE,
            EntityType.DONKEY,
            EntityType.MULE,
            EntityType.LLAMA,
            EntityType.TRADER_LLAMA,

            // Cats and ocelots
            EntityType.CAT,
            EntityType.OCELOT,

            // Utility/Decorative
            EntityType.PARROT,
            EntityType.SNOW_GOLEM,
            EntityType.IRON_GOLEM, // Can become hostile under specific conditions, but passive by default

            // Special neutral passive
            EntityType.PANDA,
            EntityType.FOX,
            EntityType.STRIDER,
            EntityType.SNIFFER,
            EntityType.BAT // Fly but don't attack
    ));

    /**
     * Hostile mobs - aggressive entities that actively seek to attack players.
     * <p>Includes: Standard hostile mobs from the overworld, nether and raids</p>
     */
    private static final Set<EntityType> HOSTILE_MOBS = Collections.unmodifiableSet(EnumSet.of(
            // Common overworld hostiles
            EntityType.ZOMBIE,
            EntityType.SKELETON,
            EntityType.CREEPER,
            EntityType.SPIDER,
            EntityType.CAVE_SPIDER,
            EntityType.DROWNED,
            EntityType.HUSK,
            EntityType.STRAY,
            EntityType.PHANTOM,
            EntityType.ZOMBIE_VILLAGER,
            EntityType.ZOGLIN,

            // Nether hostiles
            EntityType.BLAZE,
            EntityType.GHAST,
            EntityType.MAGMA_CUBE,
            EntityType.PIGLIN_BRUTE,
            EntityType.HOGLIN,
            EntityType.WITHER_SKELETON,

            // Illagers
            EntityType.PILLAGER,
            EntityType.VINDICATOR,
            EntityType.EVOKER,
            EntityType.ILLUSIONER,
            EntityType.RAVAGER,
            EntityType.WITCH,

            // Slimes and amorphous
            EntityType.SLIME,
            EntityType.SILVERFISH,
            EntityType.ENDERMITE,
            EntityType.SHULKER,

            // Aquatic hostile
            EntityType.GUARDIAN,
            EntityType.ELDER_GUARDIAN,

            // Ancient mobs
            EntityType.WARDEN,
            EntityType.BREEZE
    ));

    /**
     * Neutral mobs - passive until provoked, then fight back.
     * <p>Includes: Mobs that become hostile when attacked</p>
     */
    private static final Set<EntityType> NEUTRAL_MOBS = Collections.unmodifiableSet(EnumSet.of(
            // Wolves
            EntityType.WOLF,

            // Bears
            EntityType.POLAR_BEAR,

            // Piglins
            EntityType.ZOMBIFIED_PIGLIN,

            // Bees
            EntityType.BEE,

            // Dolphins
            EntityType.DOLPHIN,

            // Panda (unpredictable temper)
            EntityType.PANDA,

            // Llama family (spitting)
            EntityType.LLAMA,
            EntityType.TRADER_LLAMA,

            // Spiders (neutral in daylight)
            EntityType.CAVE_SPIDER,
            EntityType.SPIDER,

            // Endermen
            EntityType.ENDERMAN,

            // Piglins
            EntityType.PIGLIN,
            EntityType.HOGLIN
    ));

    /**
     * Villager-type mobs - special handling due to trading mechanics.
     */
    private static final Set<EntityType> VILLAGER_MOBS = Collections.unmodifiableSet(EnumSet.of(
            EntityType.VILLAGER,
            EntityType.WANDERING_TRADER
    ));

    /**
     * Boss mobs - special AI, animations, and mechanics.
     */
    private static final Set<EntityType> BOSS_MOBS = Collections.unmodifiableSet(EnumSet.of(
            EntityType.WITHER,
            EntityType.ENDER_DRAGON
    ));

    /**
     * Water-based mobs - aquatic entities requiring special movement handling.
     */
    private static final Set<EntityType> WATER_MOBS = Collections.unmodifiableSet(EnumSet.of(
            // Fish
            EntityType.COD,
            EntityType.SALMON,
            EntityType.TROPICAL_FISH,
            EntityType.PUFFERFISH,

            // Squid
            EntityType.SQUID,
            EntityType.GLOW_SQUID,

            // Guardians
            EntityType.GUARDIAN,
            EntityType.ELDER_GUARDIAN,

            // Friendly aquatic
            EntityType.DOLPHIN,
            EntityType.AXOLOTL,

            // Aquatic passive
            EntityType.TURTLE,
            EntityType.FROG, // Swims and jumps
            EntityType.TADPOLE
    ));

    /**
     * Flying mobs - aerial entities requiring 3D pathfinding.
     */
    private static final Set<EntityType> FLYING_MOBS = Collections.unmodifiableSet(EnumSet.of(
            // Hostile flying
            EntityType.GHAST,
            EntityType.PHANTOM,
            EntityType.VEX,

            // Friendly flying
            EntityType.ALLAY,
            EntityType.BAT,
            EntityType.BEE, // Flies but doesn't navigate like others

            // Bosses
            EntityType.ENDER_DRAGON,
            EntityType.WITHER,

            // Special
            EntityType.PARROT // Flies but primarily perches
    ));

    /**
     * Enderman is classified separately due to unique teleportation mechanics.
     */
    private static final EntityType ENDERMAN_TYPE = EntityType.ENDERMAN;

    // ===== PUBLIC CLASSIFICATION METHODS =====

    /**
     * Classifies any entity into a mob type category for AI goal assignment.
     *
     * @param entity the entity to classify
     * @return the mob type classification, or null if not a tracked mob
     */
    public static MobType classify(Entity entity) {
        // A null entity yields null. A null type from getType also yields null through the type
        // overload.
        if (entity == null) {
            return null;
        }

        return classify(entity.getType());
    }

    /**
     * Classifies entity type into mob category.
     *
     * @param type the entity type to classify
     * @return the mob type classification, or null if not a tracked mob
     */
    public static MobType classify(EntityType type) {
        if (type == null) {
            return null;
        }

        // Check order decides the category for types listed in several sets
        if (BOSS_MOBS.contains(type)) {
            // WITHER and ENDER_DRAGON are also in FLYING_MOBS. Checking bosses first keeps them
            // classified as BOSS.
            return MobType.BOSS;
        }

        // VILLAGER and WANDERING_TRADER appear in no other set, so moving this check does not
        // change any result.
        if (VILLAGER_MOBS.contains(type)) {
            return MobType.VILLAGER;
        }

        // ENDERMAN is also in NEUTRAL_MOBS. This check must stay ahead of the neutral one, or
        // endermen would classify as NEUTRAL.
        if (type == ENDERMAN_TYPE) {
            return MobType.ENDERMAN;
        }

        // GUARDIAN and ELDER_GUARDIAN, which are also hostile, and DOLPHIN, which is also neutral,
        // resolve to WATER_MOB here.
        if (WATER_MOBS.contains(type)) {
            return MobType.WATER_MOB;
        }

        // GHAST and PHANTOM (also hostile), BEE (also neutral), and BAT and PARROT (also passive)
        // resolve to FLYING_MOB here.
        if (FLYING_MOBS.contains(type)) {
            return MobType.FLYING_MOB;
        }

        // SPIDER, CAVE_SPIDER and HOGLIN are in both HOSTILE_MOBS and NEUTRAL_MOBS. They resolve
        // to HOSTILE because this check comes first.
        if (HOSTILE_MOBS.contains(type)) {
            return MobType.HOSTILE;
        }

        // PANDA, LLAMA and TRADER_LLAMA are in both NEUTRAL_MOBS and PASSIVE_MOBS, and they
        // resolve to NEUTRAL here.
        if (NEUTRAL_MOBS.contains(type)) {
            return MobType.NEUTRAL;
        }

        // Only types in no earlier set reach this check, such as COW or IRON_GOLEM.
        if (PASSIVE_MOBS.contains(type)) {
            return MobType.PASSIVE;
        }

        // A type in none of the sets, such as PLAYER, returns null.
        return null; // Not a tracked mob type
    }

    /**
     * Checks if entity is passive (does not actively attack players).
     *
     * @param entity the entity to check
     * @return true if entity is passive
     */
    public static boolean isPassive(Entity entity) {
        // Each is* check tests a single set and ignores the order used by classify, so the two can
        // disagree. A GUARDIAN is isHostile yet classifies as WATER_MOB, and a PANDA is both
        // isPassive and isNeutral.
        return entity != null && PASSIVE_MOBS.contains(entity.getType());
    }

    /**
     * Checks if entity type is passive.
     *
     * @param type the entity type to check
     * @return true if type is a passive mob
     */
    public static boolean isPassive(EntityType type) {
        return type != null && PASSIVE_MOBS.contains(type);
    }

    /**
     * Checks if entity is hostile (actively seeks to attack players).
     *
     * @param entity the entity to check
     * @return true if entity is hostile
     */
    public static boolean isHostile(Entity entity) {
        // True for GHAST, GUARDIAN, SPIDER and the other hostile types that classify places under
        // a different category.
        return entity != null && HOSTILE_MOBS.contains(entity.getType());
    }

    /**
     * Checks if entity type is hostile.
     *
     * @param type the entity type to check
     * @return true if type is a hostile mob
     */
    public static boolean isHostile(EntityType type) {
        return type != null && HOSTILE_MOBS.contains(type);
    }

    /**
     * Checks if entity is a villager-type mob.
     *
     * @param entity the entity to check
     * @return true if entity is a villager or wandering trader
     */
    public static boolean isVillager(Entity entity) {
        return entity != null && VILLAGER_MOBS.contains(entity.getType());
    }

    /**
     * Checks if entity type is a villager.
     *
     * @param type the entity type to check
     * @return true if type is a villager or wandering trader
     */
    public static boolean isVillager(EntityType type) {
        return type != null && VILLAGER_MOBS.contains(type);
    }

    /**
     * Checks if entity is Enderman (unique teleportation mechanics).
     *
     * @param entity the entity to check
     * @return true if entity is an Enderman
     */
    public static boolean isEnderman(Entity entity) {
        // Compares the type directly. This gives the same answer as classify returning ENDERMAN,
        // because every check ahead of that one in classify rejects ENDERMAN.
        return entity != null && entity.getType() == ENDERMAN_TYPE;
    }

    /**
     * Checks if entity type is Enderman.
     *
     * @param type the entity type to check
     * @return true if type is Enderman
     */
    public static boolean isEnderman(EntityType type) {
        // null never equals ENDERMAN_TYPE, so no separate null check is needed.
        return type == ENDERMAN_TYPE;
    }

    /**
     * Checks if entity is a boss mob (Wither, Ender Dragon).
     *
     * @param entity the entity to check
     * @return true if entity is a boss
     */
    public static boolean isBoss(Entity entity) {
        return entity != null && BOSS_MOBS.contains(entity.getType());
    }

    /**
     * Checks if entity type is a boss.
     *
     * @param type the entity type to check
     * @return true if type is a boss
     */
    public static boolean isBoss(EntityType type) {
        return type != null && BOSS_MOBS.contains(type);
    }

    /**
     * Checks if entity is a flying mob requiring 3D pathfinding.
     *
     * @param entity the entity to check
     * @return true if entity can fly
     */
    public static boolean isFlying(Entity entity) {
        return entity != null && FLYING_MOBS.contains(entity.getType());
    }

    /**
     * Checks if entity type is a flying mob.
     *
     * @param type the entity type to check
     * @return true if type can fly
     */
    public static boolean isFlying(EntityType type) {
        return type != null && FLYING_MOBS.contains(type);
    }

    /**
     * Checks if entity is a water-based mob.
     *
     * @param entity the entity to check
     * @return true if entity lives in water
     */
    public static boolean isWaterMob(Entity entity) {
        return entity != null && WATER_MOBS.contains(entity.getType());
    }

    /**
     * Checks if entity type is a water mob.
     *
     * @param type the entity type to check
     * @return true if type lives in water
     */
    public static boolean isWaterMob(EntityType type) {
        return type != null && WATER_MOBS.contains(type);
    }

    /**
     * Checks if entity is neutral (passive until provoked).
     *
     * @param entity the entity to check
     * @return true if entity is neutral
     */
    public static boolean isNeutral(Entity entity) {
        // True for ENDERMAN, BEE, DOLPHIN, SPIDER and the other neutral types that classify places
        // under a different category.
        return entity != null && NEUTRAL_MOBS.contains(entity.getType());
    }

    /**
     * Checks if entity type is neutral.
     *
     * @param type the entity type to check
     * @return true if type is neutral
     */
    public static boolean isNeutral(EntityType type) {
        return type != null && NEUTRAL_MOBS.contains(type);
    }

    /**
     * Gets the entire set of passive mob types.
     * <p>
     * <b>Performance Note:</b> Returns internal set - DO NOT MODIFY!
     * </p>
     *
     * @return unmodifiable set of passive entity types
     */
    public static Set<EntityType> getPassiveTypes() {
        // Returns the shared unmodifiable wrapper, and callers that try to add or remove get
        // UnsupportedOperationException. The backing EnumSet is private and never changed after
        // class initialization, so concurrent reads need no locking.
        return PASSIVE_MOBS;
    }

    /**
     * Gets the entire set of hostile mob types.
     * <p>
     * <b>Performance Note:</b> Returns internal set - DO NOT MODIFY!
     * </p>
     *
     * @return unmodifiable set of hostile entity types
     */
    public static Set<EntityType> getHostileTypes() {
        // The same shared wrapper rule as getPassiveTypes applies to every set getter below.
        return HOSTILE_MOBS;
    }

    /**
     * Gets the entire set of neutral mob types.
     *
     * @return unmodifiable set of neutral entity types
     */
    public static Set<EntityType> getNeutralTypes() {
        return NEUTRAL_MOBS;
    }

    /**
     * Gets the entire set of villager-type mobs.
     *
     * @return unmodifiable set of villager entity types
     */
    public static Set<EntityType> getVillagerTypes() {
        return VILLAGER_MOBS;
    }

    /**
     * Gets the entire set of boss mob types.
     *
     * @return unmodifiable set of boss entity types
     */
    public static Set<EntityType> getBossTypes() {
        return BOSS_MOBS;
    }

    /**
     * Gets the entire set of water mob types.
     *
     * @return unmodifiable set of water entity types
     */
    public static Set<EntityType> getWaterMobTypes() {
        return WATER_MOBS;
    }

    /**
     * Gets the entire set of flying mob types.
     *
     * @return unmodifiable set of flying entity types
     */
    public static Set<EntityType> getFlyingMobTypes() {
        return FLYING_MOBS;
    }

    /**
     * Checks if entity type falls into any tracked mob category.
     *
     * @param type the entity type to check
     * @return true if type can be classified
     */
    public static boolean isClassified(EntityType type) {
        // True exactly when classify returns a category. A type listed in several sets counts
        // once, under whichever category classify picks.
        return type != null && classify(type) != null;
    }

    /**
     * Checks if entity falls into any tracked mob category.
     *
     * @param entity the entity to check
     * @return true if entity can be classified
     */
    public static boolean isClassified(Entity entity) {
        return entity != null && classify(entity.getType()) != null;
    }
}
