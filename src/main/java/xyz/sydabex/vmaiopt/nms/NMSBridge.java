/*
 * Resolves server-internal and CraftBukkit classes, fields, methods and constructors by
 * reflection, then reads, writes, invokes and instantiates through them for the rest of the
 * plugin. A single lazily created instance works out the version package string and the
 * CraftBukkit package prefix from the running server. Class lookups turn short aliases into full
 * names by trying two candidate names in turn, and every resolved member is made accessible and
 * kept in concurrent caches. The static villager helpers chain these steps: they get the entity's
 * handle, resolve the internal class, then try several member names until one resolves.
 */
package xyz.sydabex.vmaiopt.nms;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;

public final class NMSBridge {
    /**
     * Shared by the static helpers and the instance, so those helpers log to the same logger the
     * lookups use.
     */
    private static final Logger LOGGER = Logger.getLogger(NMSBridge.class.getName());

    /**
     * Lazy holder: the bridge is built on the first getInstance call, and the JVM's
     * class-initialization lock makes that construction happen once even under concurrent callers.
     * Because the constructor calls Bukkit.getServer(), getInstance must not run before a server
     * exists; if construction throws, the holder's initialization fails and later calls get a
     * NoClassDefFoundError.
     */
    private static final class InstanceHolder {
        static final NMSBridge INSTANCE = new NMSBridge();
    }

    /**
     * Alias to a two-element array of candidate full names, tried in order by getNMSClass. It is
     * declared above the static block so the map already exists when initializeClassMappings fills
     * it.
     */
    private static final Map<String, String[]> CLASS_MAPPINGS = new ConcurrentHashMap<>();

    static {
        initializeClassMappings();
    }

    /**
     * Filled once during class initialization and never changed after, so concurrent reads need no
     * further locking. Where both candidates are the same string, a missing class is simply tried
     * twice.
     */
    private static void initializeClassMappings() {
        mapClass("Entity",
                "net.minecraft.world.entity.Entity",
                "net.minecraft.world.entity.Entity");

        mapClass("LivingEntity",
                "net.minecraft.world.entity.LivingEntity",
                "net.minecraft.world.entity.EntityLiving");

        mapClass("Mob",
                "net.minecraft.world.entity.Mob",
                "net.minecraft.world.entity.EntityInsentient");

        mapClass("PathfinderMob",
                "net.minecraft.world.entity.PathfinderMob",
                "net.minecraft.world.entity.EntityCreature");

        mapClass("AgeableMob",
                "net.minecraft.world.entity.AgeableMob",
                "net.minecraft.world.entity.EntityAgeable");

        mapClass("Villager",
                "net.minecraft.world.entity.npc.Villager",
                "net.minecraft.world.entity.npc.EntityVillager");

        mapClass("ServerPlayer",
                "net.minecraft.server.level.ServerPlayer",
                "net.minecraft.server.level.EntityPlayer");

        mapClass("Player",
                "net.minecraft.world.entity.player.Player",
                "net.minecraft.world.entity.player.EntityHuman");

        mapClass("GoalSelector",
                "net.minecraft.world.entity.ai.goal.GoalSelector",
                "net.minecraft.world.entity.ai.goal.PathfinderGoalSelector");

        mapClass("Goal",
                "net.minecraft.world.entity.ai.goal.Goal",
                "net.minecraft.world.entity.ai.goal.PathfinderGoal");

        mapClass("WrappedGoal",
                "net.minecraft.world.entity.ai.goal.WrappedGoal",
                "net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped");

        mapClass("Brain",
                "net.minecraft.world.entity.ai.Brain",
                "net.minecraft.world.entity.ai.BehaviorController");

        mapClass("BehaviorControl",
                "net.minecraft.world.entity.ai.behavior.BehaviorControl",
                "net.minecraft.world.entity.ai.behavior.Behavior");

        mapClass("Attributes",
                "net.minecraft.world.entity.ai.attributes.Attributes",
                "net.minecraft.world.entity.ai.attributes.GenericAttributes");

        mapClass("AttributeInstance",
                "net.minecraft.world.entity.ai.attributes.AttributeInstance",
                "net.minecraft.world.entity.ai.attributes.AttributeModifiable");

        mapClass("AttributeMap",
                "net.minecraft.world.entity.ai.attributes.AttributeMap",
                "net.minecraft.world.entity.ai.attributes.AttributeMapBase");

        mapClass("AttributeModifier",
                "net.minecraft.world.entity.ai.attributes.AttributeModifier",
                "net.minecraft.world.entity.ai.attributes.AttributeModifier");

        mapClass("PathNavigation",
                "net.minecraft.world.entity.ai.navigation.PathNavigation",
                "net.minecraft.world.entity.ai.navigation.NavigationAbstract");

        mapClass("GroundPathNavigation",
                "net.minecraft.world.entity.ai.navigation.GroundPathNavigation",
                "net.minecraft.world.entity.ai.navigation.Navigation");

        mapClass("FlyingPathNavigation",
                "net.minecraft.world.entity.ai.navigation.FlyingPathNavigation",
                "net.minecraft.world.entity.ai.navigation.NavigationFlying");

        mapClass("Path",
                "net.minecraft.world.level.pathfinder.Path",
                "net.minecraft.world.level.pathfinder.PathEntity");

        mapClass("Node",
                "net.minecraft.world.level.pathfinder.Node",
                "net.minecraft.world.level.pathfinder.PathPoint");

        mapClass("ServerLevel",
                "net.minecraft.server.level.ServerLevel",
                "net.minecraft.server.level.WorldServer");

        mapClass("Level",
                "net.minecraft.world.level.Level",
                "net.minecraft.world.level.World");

        mapClass("ChunkSource",
                "net.minecraft.world.level.chunk.ChunkSource",
                "net.minecraft.world.level.chunk.IChunkProvider");

        mapClass("CompoundTag",
                "net.minecraft.nbt.CompoundTag",
                "net.minecraft.nbt.NBTTagCompound");

        mapClass("ListTag",
                "net.minecraft.nbt.ListTag",
                "net.minecraft.nbt.NBTTagList");

        mapClass("Tag",
                "net.minecraft.nbt.Tag",
                "net.minecraft.nbt.NBTBase");

        mapClass("BlockPos",
                "net.minecraft.core.BlockPos",
                "net.minecraft.core.BlockPosition");

        mapClass("Vec3",
                "net.minecraft.world.phys.Vec3",
                "net.minecraft.world.phys.Vec3D");

        mapClass("AABB",
                "net.minecraft.world.phys.AABB",
                "net.minecraft.world.phys.AxisAlignedBB");

        mapClass("Mth",
                "net.minecraft.util.Mth",
                "net.minecraft.util.MathHelper");

        mapClass("RandomSource",
                "net.minecraft.util.RandomSource",
                "net.minecraft.util.RandomSource");

        mapClass("CraftEntity",
                "org.bukkit.craftbukkit.entity.CraftEntity",
                "org.bukkit.craftbukkit.entity.CraftEntity");

        mapClass("CraftMob",
                "org.bukkit.craftbukkit.entity.CraftMob",
                "org.bukkit.craftbukkit.entity.CraftMob");

        mapClass("CraftLivingEntity",
                "org.bukkit.craftbukkit.entity.CraftLivingEntity",
                "org.bukkit.craftbukkit.entity.CraftLivingEntity");

        mapClass("CraftServer",
                "org.bukkit.craftbukkit.CraftServer",
                "org.bukkit.craftbukkit.CraftServer");

        mapClass("CraftWorld",
                "org.bukkit.craftbukkit.CraftWorld",
                "org.bukkit.craftbukkit.CraftWorld");

        mapClass("CraftPlayer",
                "org.bukkit.craftbukkit.entity.CraftPlayer",
                "org.bukkit.craftbukkit.entity.CraftPlayer");
    }

    /**
     * A repeated alias replaces the earlier pair.
     */
    private static void mapClass(String alias, String mojangName, String obfuscatedName) {
        CLASS_MAPPINGS.put(alias, new String[] { mojangName, obfuscatedName });
    }

    /**
     * Keyed by the name passed to getNMSClass, alias or full name, so "Villager" and its full
     * class name are stored as separate entries.
     */
    private final Map<String, Class<?>> classCache;
    /**
     * Keyed by the name exactly as passed to getCraftBukkitClass, either a short name or a full
     * one.
     */
    private final Map<String, Class<?>> craftBukkitClassCache;

    /**
     * Keys come from buildMethodCacheKey, using the class that was asked for rather than the class
     * that declares the method.
     */
    private final Map<String, Method> methodCache;

    /**
     * Keys look like "net.minecraft.world.entity.npc.Villager#poiScanInterval", again keyed by the
     * requested class.
     */
    private final Map<String, Field> fieldCache;

    /**
     * Keys join the class name and Arrays.toString of the parameter types, e.g. "pkg.Cls:[int,
     * boolean]".
     */
    private final Map<String, Constructor<?>> constructorCache;

    /**
     * Version segment such as "v1_21_R3"; if the server package has no such segment it comes from
     * the Bukkit version string instead.
     */
    private final String nmsVersion;

    private final String craftBukkitPackage;

    /**
     * True when the first-listed Mob class name loads; in this class it is only reported through
     * isMojangMapped and the startup log, while lookups always try both candidate names.
     */
    private final boolean mojangMapped;

    private NMSBridge() {
        this.classCache = new ConcurrentHashMap<>();
        this.craftBukkitClassCache = new ConcurrentHashMap<>();
        this.methodCache = new ConcurrentHashMap<>();
        this.fieldCache = new ConcurrentHashMap<>();
        this.constructorCache = new ConcurrentHashMap<>();

        this.nmsVersion = detectNMSVersion();
        // e.g. "v1_21_R3" gives "org.bukkit.craftbukkit.v1_21_R3." with the trailing dot, ready
        // for a simple class name. A CraftBukkit server whose package has no version segment keeps
        // its own package, "org.bukkit.craftbukkit.". nmsVersion must be set before this line.
        String serverPackage = Bukkit.getServer().getClass().getPackage().getName();
        this.craftBukkitPackage = serverPackage.equals("org.bukkit.craftbukkit") ? serverPackage + "."
                : "org.bukkit.craftbukkit." + nmsVersion + ".";
        // The check loads a class, so it has to run after the server's classes are available,
        // which the earlier Bukkit.getServer() calls already require.
        this.mojangMapped = detectMojangMapping();

        LOGGER.info("[NMSBridge] Initialized for version: " + nmsVersion + " (Mojang-mapped: " + mojangMapped + ")");
    }

    public static NMSBridge getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private String detectNMSVersion() {
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        // "org.bukkit.craftbukkit.v1_21_R3" splits into four parts and parts[3] is "v1_21_R3"; the
        // unversioned "org.bukkit.craftbukkit" gives only three parts and falls through.
        String[] parts = packageName.split("\\.");

        if (parts.length >= 4) {
            return parts[3];
        }

        return detectVersionFromBukkitVersion();
    }

    /**
     * The checks run from most specific to least because contains("1.21") also matches "1.21.4".
     * For example, "1.21.3-R0.1-SNAPSHOT" fails the 1.21.4 test and returns "v1_21_R2"; any string
     * that matches nothing still gets "v1_21_R1".
     */
    private String detectVersionFromBukkitVersion() {
        String bukkitVersion = Bukkit.getBukkitVersion();

        if (bukkitVersion.contains("1.21.4"))
            return "v1_21_R3";
        if (bukkitVersion.contains("1.21.3"))
            return "v1_21_R2";
        if (bukkitVersion.contains("1.21.2"))
            return "v1_21_R2";
        if (bukkitVersion.contains("1.21.1"))
            return "v1_21_R1";
        if (bukkitVersion.contains("1.21"))
            return "v1_21_R1";

        return "v1_21_R1";
    }

    private boolean detectMojangMapping() {
        try {
            // Class.forName initializes the class if it is found; only the outcome matters here.
            Class.forName("net.minecraft.world.entity.Mob");
            LOGGER.fine("[NMSBridge] Detected Mojang-mapped environment");
            return true;
        } catch (ClassNotFoundException e) {
            LOGGER.fine("[NMSBridge] Detected obfuscated environment");
            return false;
        }
    }

    /**
     * Null input throws NullPointerException and a blank name throws IllegalArgumentException;
     * neither becomes an NMSException. A name that is not an alias is used as a full class name. A
     * failed lookup is not cached, so every retry searches again and logs another warning.
     */
    public Class<?> getNMSClass(String name) {
        Objects.requireNonNull(name, "Class name cannot be null");
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("Class name cannot be empty");
        }

        Class<?> cached = classCache.get(name);
        if (cached != null) {
            return cached;
        }

        String[] possibleNames = CLASS_MAPPINGS.get(name);
        if (possibleNames == null) {
            // An unknown name is tried as a single literal candidate.
            possibleNames = new String[] { name };
        }

        Class<?> clazz = null;
        Exception lastException = null;

        for (String className : possibleNames) {
            try {
                // For CraftBukkit candidates the name below org.bukkit.craftbukkit, sub-package
                // included (e.g. "entity.CraftMob"), is appended to the versioned package prefix.
                if (className.startsWith("org.bukkit.craftbukkit")) {
                    String relativeName = className.substring("org.bukkit.craftbukkit.".length());
                    // For example, "org.bukkit.craftbukkit.entity.CraftMob" with prefix
                    // "org.bukkit.craftbukkit.v1_21_R3." loads
                    // "org.bukkit.craftbukkit.v1_21_R3.entity.CraftMob".
                    clazz = Class.forName(craftBukkitPackage + relativeName);
                } else {
                    clazz = Class.forName(className);
                }

                if (clazz != null) {
                    break;
                }
            } catch (ClassNotFoundException e) {
                // Only the latest failure is kept and attached to the exception thrown when no
                // candidate loads.
                lastException = e;
            }
        }

        if (clazz == null) {
            String message = "Could not resolve NMS class: " + name + " (tried: " +
                    Arrays.toString(possibleNames) + ")";
            LOGGER.log(Level.WARNING, "[NMSBridge] " + message, lastException);
            throw new NMSException(message, lastException);
        }

        // Only successes are cached, so the stored class is never null.
        classCache.put(name, clazz);
        LOGGER.fine("[NMSBridge] Resolved NMS class: " + name + " -> " + clazz.getName());

        return clazz;
    }

    /**
     * Unlike getNMSClass there is no alias table and only one candidate name. A short name such as
     * "CraftWorld" gets craftBukkitPackage in front of it, while a name that already starts with
     * the CraftBukkit root is loaded as written.
     */
    public Class<?> getCraftBukkitClass(String name) {
        Objects.requireNonNull(name, "Class name cannot be null");
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("Class name cannot be empty");
        }

        Class<?> cached = craftBukkitClassCache.get(name);
        if (cached != null) {
            return cached;
        }

        String fullName = name.startsWith("org.bukkit.craftbukkit") ? name : craftBukkitPackage + name;

        try {
            Class<?> clazz = Class.forName(fullName);
            craftBukkitClassCache.put(name, clazz);
            LOGGER.fine("[NMSBridge] Resolved CraftBukkit class: " + name + " -> " + clazz.getName());
            return clazz;
        } catch (ClassNotFoundException e) {
            String message = "Could not resolve CraftBukkit class: " + fullName;
            LOGGER.log(Level.WARNING, "[NMSBridge] " + message, e);
            throw new NMSException(message, e);
        }
    }

    /**
     * Searches declared fields from the given class up through its superclasses, stopping before
     * Object, so the most-derived declaration wins when a subclass hides a parent's field. If that
     * finds nothing, clazz.getField also covers public fields from interfaces. Asking for the same
     * field through a subclass creates a separate cache entry.
     */
    public Field getField(Class<?> clazz, String name) {
        Objects.requireNonNull(clazz, "Class cannot be null");
        Objects.requireNonNull(name, "Field name cannot be null");

        String cacheKey = clazz.getName() + "#" + name;

        Field cached = fieldCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Field field = null;

        Class<?> searchClass = clazz;
        while (searchClass != null && searchClass != Object.class) {
            try {
                field = searchClass.getDeclaredField(name);
                if (field != null) {
                    break;
                }
            } catch (NoSuchFieldException ignored) {
            }
            searchClass = searchClass.getSuperclass();
        }

        if (field == null) {
            try {
                field = clazz.getField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }

        if (field == null) {
            String message = "Could not find field '" + name + "' in class " + clazz.getName();
            LOGGER.warning("[NMSBridge] " + message);
            throw new NMSException(message);
        }

        // setAccessible lets private fields be read and written; under module restrictions it can
        // throw a runtime exception that this method does not catch.
        field.setAccessible(true);

        fieldCache.put(cacheKey, field);
        LOGGER.fine("[NMSBridge] Resolved field: " + clazz.getSimpleName() + "." + name);

        return field;
    }

    /**
     * obj may be null for a static field. Primitive fields accept boxed values, e.g. a Boolean for
     * a boolean field. A value of the wrong type makes Field.set throw IllegalArgumentException,
     * which passes through uncaught because only IllegalAccessException is wrapped.
     */
    public void setField(Object obj, Field field, Object value) {
        Objects.requireNonNull(field, "Field cannot be null");

        try {
            field.set(obj, value);
            LOGGER.finest("[NMSBridge] Set field " + field.getName() + " to " + value);
        } catch (IllegalAccessException e) {
            String message = "Failed to set field '" + field.getName() + "' on " +
                    (obj != null ? obj.getClass().getName() : "static");
            LOGGER.log(Level.WARNING, "[NMSBridge] " + message, e);
            throw new NMSException(message, e);
        }
    }

    /**
     * Pass null as obj for a static field. Primitive values come back boxed.
     */
    public Object getFieldValue(Object obj, Field field) {
        Objects.requireNonNull(field, "Field cannot be null");

        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            String message = "Failed to get field '" + field.getName() + "' from " +
                    (obj != null ? obj.getClass().getName() : "static");
            LOGGER.log(Level.WARNING, "[NMSBridge] " + message, e);
            throw new NMSException(message, e);
        }
    }

    /**
     * getDeclaredMethod needs the exact parameter types, with no widening or boxing, so
     * boolean.class and Boolean.class resolve different methods. After the superclass walk,
     * clazz.getMethod also finds public methods inherited from interfaces, including default
     * methods.
     */
    public Method getMethod(Class<?> clazz, String name, Class<?>... paramTypes) {
        Objects.requireNonNull(clazz, "Class cannot be null");
        Objects.requireNonNull(name, "Method name cannot be null");

        String cacheKey = buildMethodCacheKey(clazz, name, paramTypes);

        Method cached = methodCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Method method = null;

        Class<?> searchClass = clazz;
        while (searchClass != null && searchClass != Object.class) {
            try {
                method = searchClass.getDeclaredMethod(name, paramTypes);
                if (method != null) {
                    break;
                }
            } catch (NoSuchMethodException ignored) {
            }
            searchClass = searchClass.getSuperclass();
        }

        if (method == null) {
            try {
                method = clazz.getMethod(name, paramTypes);
            } catch (NoSuchMethodException ignored) {
            }
        }

        if (method == null) {
            // Exception text such as "getHandle([])" shows the parameter types of a failed lookup.
            String message = "Could not find method '" + name + "(" +
                    (paramTypes != null ? Arrays.toString(paramTypes) : "") +
                    ")' in class " + clazz.getName();
            LOGGER.warning("[NMSBridge] " + message);
            throw new NMSException(message);
        }

        method.setAccessible(true);

        methodCache.put(cacheKey, method);
        LOGGER.fine("[NMSBridge] Resolved method: " + clazz.getSimpleName() + "." + name);

        return method;
    }

    /**
     * Catches every Exception: a failure thrown inside the target method arrives wrapped in
     * InvocationTargetException, and argument mismatches arrive as IllegalArgumentException. Both
     * are rewrapped as NMSException, so callers see one exception type.
     */
    public Object invokeMethod(Object obj, Method method, Object... args) {
        Objects.requireNonNull(method, "Method cannot be null");

        try {
            return method.invoke(obj, args);
        } catch (Exception e) {
            String message = "Failed to invoke method '" + method.getName() + "' on " +
                    (obj != null ? obj.getClass().getName() : "static") +
                    " with args: " + Arrays.toString(args);
            LOGGER.log(Level.WARNING, "[NMSBridge] " + message, e);
            throw new NMSException(message, e);
        }
    }

    /**
     * The lookup uses obj's runtime class, so the cache entry belongs to that class and not to any
     * declared type. A null obj fails before any lookup is attempted.
     */
    public Object invokeMethod(Object obj, String methodName, Class<?>[] paramTypes, Object... args) {
        Objects.requireNonNull(obj, "Object cannot be null");
        Method method = getMethod(obj.getClass(), methodName, paramTypes);
        return invokeMethod(obj, method, args);
    }

    /**
     * Only constructors declared on clazz itself are searched, since constructors are not
     * inherited. A null paramTypes array gives key "pkg.Cls:null" and an empty one gives
     * "pkg.Cls:[]", so the same constructor can end up cached twice.
     */
    public Constructor<?> getConstructor(Class<?> clazz, Class<?>... paramTypes) {
        Objects.requireNonNull(clazz, "Class cannot be null");

        String cacheKey = clazz.getName() + ":" + Arrays.toString(paramTypes);

        Constructor<?> cached = constructorCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor(paramTypes);
            constructor.setAccessible(true);

            constructorCache.put(cacheKey, constructor);
            LOGGER.fine("[NMSBridge] Resolved constructor for: " + clazz.getSimpleName());

            return constructor;
        } catch (NoSuchMethodException e) {
            String message = "Could not find constructor for " + clazz.getName() +
                    " with params: " + Arrays.toString(paramTypes);
            LOGGER.log(Level.WARNING, "[NMSBridge] " + message, e);
            throw new NMSException(message, e);
        }
    }

    /**
     * Any failure, including an exception thrown by the constructor itself or an abstract class,
     * is logged and rethrown as NMSException.
     */
    public Object newInstance(Constructor<?> constructor, Object... args) {
        Objects.requireNonNull(constructor, "Constructor cannot be null");

        try {
            return constructor.newInstance(args);
        } catch (Exception e) {
            String message = "Failed to create instance of " + constructor.getDeclaringClass().getName();
            LOGGER.log(Level.WARNING, "[NMSBridge] " + message, e);
            throw new NMSException(message, e);
        }
    }

    /**
     * Tries the boolean method setTradingEnabled, then setTrading, and finally writes the
     * isTrading field directly. Each lookup that fails has already logged a warning inside
     * getMethod or getField before the next name is tried. Misses are never cached, so every call
     * repeats the whole chain.
     */
    public static void setTradingEnabled(Villager villager, boolean enabled) {
        Objects.requireNonNull(villager, "Villager cannot be null");

        NMSBridge bridge = getInstance();

        try {

            Object nmsVillager = bridge.getHandle(villager);
            Class<?> villagerClass = bridge.getNMSClass("Villager");

            Method setTradingMethod = null;
            try {
                setTradingMethod = bridge.getMethod(villagerClass,
                        "setTradingEnabled", boolean.class);
            } catch (NMSException e) {

                try {
                    setTradingMethod = bridge.getMethod(villagerClass,
                            "setTrading", boolean.class);
                } catch (NMSException e2) {

                    Field tradingField = bridge.getField(villagerClass, "isTrading");
                    // enabled is autoboxed to Boolean here, and Field.set unboxes it for a
                    // primitive boolean field.
                    bridge.setField(nmsVillager, tradingField, enabled);
                    return;
                }
            }

            bridge.invokeMethod(nmsVillager, setTradingMethod, enabled);

        } catch (Exception e) {
            LOGGER.log(Level.FINE, "[NMSBridge] Failed to set trading enabled: " + e.getMessage());
        }
    }

    /**
     * Tries three field names in order, and a miss on all three ends with a FINE log and no
     * change. The int is boxed to Integer, so a field of any type that cannot take an Integer
     * makes Field.set throw IllegalArgumentException, which the outer catch then logs at FINE.
     */
    public static void setPOISearchInterval(Villager villager, int interval) {
        Objects.requireNonNull(villager, "Villager cannot be null");

        NMSBridge bridge = getInstance();

        try {
            Object nmsVillager = bridge.getHandle(villager);
            Class<?> villagerClass = bridge.getNMSClass("Villager");

            Field scanIntervalField = null;
            try {
                scanIntervalField = bridge.getField(villagerClass, "poiScanInterval");
            } catch (NMSException e) {
                try {
                    scanIntervalField = bridge.getField(villagerClass, "scanInterval");
                } catch (NMSException e2) {
                    try {
                        scanIntervalField = bridge.getField(villagerClass, "S");
                    } catch (NMSException e3) {
                        LOGGER.fine("[NMSBridge] Could not find POI scan interval field");
                        return;
                    }
                }
            }

            bridge.setField(nmsVillager, scanIntervalField, interval);

        } catch (Exception e) {
            LOGGER.log(Level.FINE, "[NMSBridge] Failed to set POI search interval: " + e.getMessage());
        }
    }

    /**
     * Looks up a no-argument getHandle on the entity's runtime class and calls it, returning
     * whatever internal object that class hands back. Method lookups are cached per runtime class,
     * so each entity class is resolved once.
     */
    public Object getHandle(Entity entity) {
        Objects.requireNonNull(entity, "Entity cannot be null");

        try {

            Method getHandle = getMethod(entity.getClass(), "getHandle");
            return invokeMethod(entity, getHandle);
        } catch (NMSException e) {
            // NMSException is rethrown as it is so it is not wrapped a second time; any other
            // runtime failure, such as one from setAccessible, is wrapped below.
            throw e;
        } catch (Exception e) {
            String message = "Failed to get NMS handle for entity: " + entity.getType();
            LOGGER.log(Level.WARNING, "[NMSBridge] " + message, e);
            throw new NMSException(message, e);
        }
    }

    /**
     * Accepts aliases as well as full names, and a hit is cached as a side effect. A miss still
     * logs a warning from getNMSClass. A null or blank name is not turned into false: the
     * NullPointerException or IllegalArgumentException escapes, because only NMSException is
     * caught.
     */
    public boolean classExists(String className) {
        try {
            getNMSClass(className);
            return true;
        } catch (NMSException e) {
            return false;
        }
    }

    public boolean isMojangMapped() {
        return mojangMapped;
    }

    public String getNMSVersion() {
        return nmsVersion;
    }

    /**
     * Later lookups resolve again from scratch; the version, package prefix and mapping flag are
     * set in the constructor and are not affected.
     */
    public void clearCache() {
        classCache.clear();
        craftBukkitClassCache.clear();
        methodCache.clear();
        fieldCache.clear();
        constructorCache.clear();

        LOGGER.info("[NMSBridge] All caches cleared");
    }

    /**
     * Each size() is read separately, so under concurrent lookups the numbers are a rough
     * snapshot.
     */
    public String getCacheStats() {
        return String.format(
                "NMSBridge Cache Stats: classes=%d, craftbukkit=%d, methods=%d, fields=%d, constructors=%d",
                classCache.size(),
                craftBukkitClassCache.size(),
                methodCache.size(),
                fieldCache.size(),
                constructorCache.size());
    }

    /**
     * Returns the live map itself, so code in this package can read or change the cache directly.
     */
    Map<String, Class<?>> getClassCache() {
        return classCache;
    }

    Map<String, Method> getMethodCache() {
        return methodCache;
    }

    Map<String, Field> getFieldCache() {
        return fieldCache;
    }

    /**
     * For example, Villager, "setTradingEnabled" and [boolean.class] give
     * "net.minecraft.world.entity.npc.Villager#setTradingEnabled:boolean,". A null array and an
     * empty array both give the bare "Class#name" key, and a null element is written as "null".
     */
    private String buildMethodCacheKey(Class<?> clazz, String methodName, Class<?>[] paramTypes) {
        StringBuilder sb = new StringBuilder();
        sb.append(clazz.getName()).append("#").append(methodName);
        if (paramTypes != null && paramTypes.length > 0) {
            sb.append(":");
            for (Class<?> paramType : paramTypes) {
                sb.append(paramType != null ? paramType.getName() : "null").append(",");
            }
        }
        return sb.toString();
    }
}
