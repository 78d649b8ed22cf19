/*
 * Runs the plugin lifecycle for a Bukkit server. On enable it builds configuration, logging,
 * caches, AI services, handlers, optimizers and a TPS monitor in a fixed order, registers
 * listeners and a command, then starts repeating scheduler tasks; on disable it stops them again.
 * Built systems are kept in fields and handed out through getters. Repeating tasks are tracked in
 * a shared concurrent set so that onDisable can cancel them. Any exception during enable disables
 * the plugin, and onDisable then cleans up whatever had already been created.
 */
package xyz.sydabex.vmaiopt;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import xyz.sydabex.vmaiopt.adaptation.DynamicTuner;
import xyz.sydabex.vmaiopt.adaptation.TPSMonitor;
import xyz.sydabex.vmaiopt.ai.AdaptiveEngine;
import xyz.sydabex.vmaiopt.ai.SmartTargeting;
import xyz.sydabex.vmaiopt.ai.TargetingSystem;
import xyz.sydabex.vmaiopt.ai.core.AIDisableService;
import xyz.sydabex.vmaiopt.ai.core.AIRecoveryService;
import xyz.sydabex.vmaiopt.ai.core.EntityStateCache;
import xyz.sydabex.vmaiopt.ai.pathfinding.PathfindingEngine;
import xyz.sydabex.vmaiopt.config.ConfigManager;
import xyz.sydabex.vmaiopt.config.Settings;
import xyz.sydabex.vmaiopt.debug.DebugConfig;
import xyz.sydabex.vmaiopt.debug.DebugManager;
import xyz.sydabex.vmaiopt.debug.MetricsAggregator;
import xyz.sydabex.vmaiopt.endermen.EndermanOptimizer;
import xyz.sydabex.vmaiopt.handlers.MobFarmHandler;
import xyz.sydabex.vmaiopt.handlers.VanillaRangeModifier;
import xyz.sydabex.vmaiopt.handlers.confinement.ConfinementHandler;
import xyz.sydabex.vmaiopt.handlers.distance.DistanceHandler;
import xyz.sydabex.vmaiopt.listeners.MobListener;
import xyz.sydabex.vmaiopt.logging.AdminNotifier;
import xyz.sydabex.vmaiopt.logging.ErrorLogger;
import xyz.sydabex.vmaiopt.nms.NMSBridge;
import xyz.sydabex.vmaiopt.platform.PlatformAdapter;
import xyz.sydabex.vmaiopt.redstone.RedstoneActivityListener;
import xyz.sydabex.vmaiopt.tasks.AdaptiveTask;
import xyz.sydabex.vmaiopt.tasks.AsyncMobScanner;
import xyz.sydabex.vmaiopt.tasks.EndermanCleanupTask;
import xyz.sydabex.vmaiopt.tasks.HostileLogicTask;
import xyz.sydabex.vmaiopt.tasks.VillagerBrainTask;
import xyz.sydabex.vmaiopt.updater.AutoUpdaterConfig;
import xyz.sydabex.vmaiopt.updater.UpdateChecker;
import xyz.sydabex.vmaiopt.utils.ChunkCache;
import xyz.sydabex.vmaiopt.village.VillagerCoordinator;
import xyz.sydabex.vmaiopt.workers.PassiveMobMovementTask;

/**
 * Main plugin class for vMaiopt.
 * Coordinates all optimization modules and manages plugin lifecycle.
 */
public class vMaiopt extends JavaPlugin {
    
    /**
     * Set in onLoad, which Bukkit calls before onEnable, so getInstance() returns this object even
     * if enabling later fails.
     */
    private static vMaiopt instance;
    private static final Logger LOGGER = Logger.getLogger(vMaiopt.class.getName());
    
    // Core systems
    private Settings settings;
    private ErrorLogger errorLogger;
    private ConfigManager configManager;
    private DebugManager debugManager;
    private MetricsAggregator metricsAggregator;
    private PlatformAdapter platformAdapter;
    private NMSBridge nmsBridge;
    private ChunkCache chunkCache;
    private EntityStateCache entityStateCache;
    
    // AI Systems
    private AIDisableService aiDisableService;
    private AIRecoveryService aiRecoveryService;
    private PathfindingEngine pathfindingEngine;
    private TargetingSystem targetingSystem;
    private SmartTargeting smartTargeting;
    
    // Handlers
    private DistanceHandler distanceHandler;
    private VanillaRangeModifier vanillaRangeModifier;
    private MobFarmHandler mobFarmHandler;
    private ConfinementHandler confinementHandler;
    
    // Optimizers
    private VillagerCoordinator villagerCoordinator;
    private EndermanOptimizer endermanOptimizer;
    private AdaptiveEngine adaptiveEngine;
    
    // Monitoring
    private TPSMonitor tpsMonitor;
    private DynamicTuner dynamicTuner;
    private UpdateChecker updateChecker;
    
    // Task tracking
    private final Set<BukkitTask> activeTasks = ConcurrentHashMap.newKeySet();
    
    /**
     * Only publishes the static instance; all real setup waits for onEnable.
     */
    @Override
    public void onLoad() {
        instance = this;
    }
    
    @Override
    public void onEnable() {
        // Used for the load time in the footer, e.g. a start at 1000 ms and an end at 1245 ms logs
        // "(245ms)".
        long startTime = System.currentTimeMillis();
        Logger logger = getLogger();
        
        // Print header
        printHeader(logger);
        
        try {
            // Initialize configuration
            logger.info("\u001B[36m  Loading configuration...");
            // Writes the bundled config.yml to the data folder only if it is missing, so the
            // getConfig() calls below read a file that exists.
            saveDefaultConfig();
            // Settings must be initialized and filled from the config before any later system is
            // built, because those systems receive this plugin and can read settings through
            // getSettings().
            settings = Settings.getInstance();
            settings.initialize(this);
            settings.loadFromConfig(getConfig());
            configManager = new ConfigManager(this);
            configManager.load();
            logger.info("\u001B[1;32m  ✓ Configuration loaded");
            
            // Initialize logging
            logger.info("\u001B[36m  Initializing error logging...");
            // Created after configuration, so a failure while loading the config leaves this field
            // null and the catch block reports only to the console.
            errorLogger = new ErrorLogger(getDataFolder());
            logger.info("\u001B[1;32m  ✓ Error logging ready");
            
            // Initialize debug system
            debugManager = new DebugManager(this, new DebugConfig());
            metricsAggregator = new MetricsAggregator();
            
            // Initialize platform adapter
            logger.info("\u001B[36m  Initializing NMS Bridge...");
            platformAdapter = new PlatformAdapter(this);
            nmsBridge = NMSBridge.getInstance();
            logger.info("\u001B[1;32m  ✓ NMS Bridge initialized");
            
            // Initialize caches
            logger.info("\u001B[36m  Initializing caches...");
            chunkCache = new ChunkCache(this);
            entityStateCache = new EntityStateCache();
            logger.info("\u001B[1;32m  ✓ Caches ready");
            
            // Initialize AI systems
            logger.info("\u001B[36m  Loading AI systems...");
            // Fields are assigned in the order written, so a constructor here that calls back into
            // this plugin sees non-null getters only for systems built above it.
            aiDisableService = new AIDisableService(this);
            aiRecoveryService = new AIRecoveryService(this);
            pathfindingEngine = new PathfindingEngine(this);
            targetingSystem = new TargetingSystem(this);
            smartTargeting = new SmartTargeting(this);
            logger.info("\u001B[1;32m  ✓ AI systems loaded");
            
            // Initialize handlers
            logger.info("\u001B[36m  Loading handlers...");
            distanceHandler = new DistanceHandler(this);
            vanillaRangeModifier = VanillaRangeModifier.getInstance();
            mobFarmHandler = new MobFarmHandler(this);
            confinementHandler = new ConfinementHandler(this);
            logger.info("\u001B[1;32m  ✓ Handlers ready");
            
            // Initialize special optimizers
            logger.info("\u001B[36m  Loading specialized optimizers...");
            villagerCoordinator = new VillagerCoordinator(this);
            endermanOptimizer = new EndermanOptimizer(this);
            adaptiveEngine = new AdaptiveEngine();
            logger.info("\u001B[1;32m  ✓ Optimizers loaded");
            
            // Initialize monitoring
            logger.info("\u001B[36m  Starting TPS Monitor...");
            tpsMonitor = new TPSMonitor(this);
            // The monitor is started before any listener is added; DynamicTuner is attached here
            // and the passive mob task in startAllTasks, and both then react to lag level changes.
            tpsMonitor.start();
            dynamicTuner = new DynamicTuner(this);
            tpsMonitor.addLagLevelChangeListener(dynamicTuner);
            logger.info("\u001B[1;32m  ✓ TPS Monitor started");
            
            // Initialize update checker
            if (settings.isUpdateCheckingEnabled()) {
                AutoUpdaterConfig updaterConfig = new AutoUpdaterConfig();
                // Bukkit returns null from getConfigurationSection when the config has no
                // "updater" section, so load then receives null.
                updaterConfig.load(getConfig().getConfigurationSection("updater"));
                updateChecker = new UpdateChecker(this, updaterConfig);
                updateChecker.start();
            }
            
            // Register event listeners
            getServer().getPluginManager().registerEvents(new AdminNotifier(errorLogger), this);
            getServer().getPluginManager().registerEvents(new MobListener(this), this);
            getServer().getPluginManager().registerEvents(new RedstoneActivityListener(), this);
            
            // Register command handler
            getCommand("vmaiopt").setExecutor(new SimpleCommandHandler(this));
            
            // Start all tasks
            logger.info("\u001B[36m  Starting background tasks...");
            // Must run after tpsMonitor is assigned, because startAllTasks dereferences it to
            // attach the passive mob listener.
            startAllTasks();
            logger.info("\u001B[1;32m  ✓ Tasks started");
            
            // Print completion message
            long loadTime = System.currentTimeMillis() - startTime;
            // Reached only when every step above completed without throwing.
            printFooter(logger, loadTime);
            
        } catch (Exception e) {
            // Any exception from any step lands here, including the NullPointerException from
            // getCommand when "vmaiopt" is not declared in plugin.yml.
            logger.severe("\u001B[1;31m  ✗ Failed to load vMaiopt!");
            printSeparator(logger);
            if (errorLogger != null) {
                errorLogger.logError("Critical enable failure", e, "onEnable");
            }
            logger.severe("Error: " + e.getMessage());
            e.printStackTrace();
            // Bukkit calls onDisable as part of disabling, so tasks and services created before
            // the failure are cleaned up there.
            getServer().getPluginManager().disablePlugin(this);
        }
    }
    
    private void printHeader(Logger logger) {
        String cyan = "\u001B[36m";
        String bold = "\u001B[1m";
        String reset = "\u001B[0m";
        
        printSeparator(logger);
        // Reads the version from the plugin description, which Bukkit loads from plugin.yml.
        logger.info(cyan + bold + "  Loading vMaiopt " + reset + getDescription().getVersion());
        printSeparator(logger);
    }
    
    private void printFooter(Logger logger, long loadTime) {
        String green = "\u001B[1;32m";
        
        printSeparator(logger);
        logger.info(green + "  ✓ vMaiopt enabled successfully! (" + loadTime + "ms)");
        // Counts flags that are switched on, not objects that were created, since every handler
        // and optimizer above is built regardless of these settings.
        logger.info(green + "  ✓ Enabled " + countEnabledModules() + " optimization modules");
        printSeparator(logger);
    }
    
    private void printSeparator(Logger logger) {
        // The ANSI blue code is left open and is only reset by later lines that include their own
        // color codes.
        logger.info("\u001B[34m==========================================");
    }
    
    @Override
    public void onDisable() {
        // Cancel all active tasks
        cancelAllTasks();
        
        // Shutdown monitoring
        if (tpsMonitor != null) {
            // Each shutdown is guarded by a null check because onDisable also runs after a failed
            // enable, when later fields were never assigned.
            tpsMonitor.shutdown();
        }
        
        // Close logger
        if (errorLogger != null) {
            errorLogger.shutdown();
        }
        
        // Clear caches
        if (chunkCache != null) {
            chunkCache.shutdown();
        }
        
        // Clear singleton instances
        VanillaRangeModifier.clearInstance();
        
        // Tasks are cancelled first, so no running task uses the monitor, error logger or chunk
        // cache after they are shut down.
        getLogger().info("vMaiopt disabled.");
    }
    
    /**
     * Start all background tasks.
     */
    private void startAllTasks() {
        // Adaptive optimization task (every 20 ticks = 1 second)
        BukkitTask adaptiveTask = new AdaptiveTask(this).runTaskTimer(this, 20L, 20L);
        // runTaskTimer takes a first delay and a period in ticks; at 20 TPS, 20L means the first
        // run after one second and then one run each second, all on the main thread.
        registerTask(adaptiveTask);
        
        // Async mob scanner
        // The scanner's handle is not stored, so nothing in this class can stop it later.
        new AsyncMobScanner(this).start();
        
        // Villager brain task (every tick, so each villager is handled in its slot once every 10 ticks)
        BukkitTask villagerTask = new VillagerBrainTask(this).runTaskTimer(this, 10L, 1L);
        // Starts after a 10-tick delay and then runs every tick, unlike the other tasks, which
        // wait one full period before their first run.
        registerTask(villagerTask);
        
        // Enderman cleanup (every 600 ticks = 30 seconds)
        BukkitTask endermanTask = new EndermanCleanupTask(this).runTaskTimer(this, 600L, 600L);
        // A 600-tick delay and period mean the first cleanup happens 30 seconds after enable at
        // full TPS.
        registerTask(endermanTask);
        
        // Hostile mob logic (every 10 ticks)
        BukkitTask hostileTask = new HostileLogicTask(this).runTaskTimer(this, 10L, 10L);
        // Runs twice a second at 20 TPS, beginning half a second after enable.
        registerTask(hostileTask);
        
        // Passive mob movement (every 20 ticks); it registers its own task and follows the lag level
        PassiveMobMovementTask passiveMobTask = new PassiveMobMovementTask(this);
        passiveMobTask.start();
        // Only the new level is forwarded; the old level and the TPS value the listener receives
        // are ignored.
        tpsMonitor.addLagLevelChangeListener((oldLevel, newLevel, tps) -> passiveMobTask.updateLagLevel(newLevel));
        
        // Confinement checks of every living entity (every 20 ticks)
        registerTask(getServer().getScheduler().runTaskTimer(this, () -> getServer().getWorlds()
                .forEach(world -> world.getLivingEntities().forEach(confinementHandler::checkConfinement)), 20L, 20L));
        
        // The async scanner is started but never added to the set, so this count leaves it out,
        // and cancelAllTasks() does not stop the scanner.
        getLogger().info("Started " + activeTasks.size() + " background tasks");
    }
    
    /**
     * Checks six flags, so the result ranges from 0 to 6; for example, with only distance AI
     * disabling and enderman optimization on, it returns 2, and it returns 0 when settings is
     * null.
     */
    private int countEnabledModules() {
        int count = 0;
        if (settings != null) {
            if (settings.isDisableAiDistanceEnabled()) count++;
            if (settings.isAdaptiveOptimizationEnabled()) count++;
            if (settings.isMobFarmDetectionEnabled()) count++;
            if (settings.isConfinementDetectionEnabled()) count++;
            if (settings.isVillageOptimizationEnabled()) count++;
            if (settings.isEndermanOptimizationEnabled()) count++;
        }
        // Called only from printFooter, so the count reflects the settings as loaded during this
        // enable.
        return count;
    }
    
    // Getters for all systems
    public static vMaiopt getInstance() { return instance; }
    /**
     * Instance getters return null before onEnable has assigned the field, after an enable that
     * failed earlier, or for updateChecker when update checking is turned off.
     */
    public Settings getSettings() { return settings; }
    public ErrorLogger getErrorLogger() { return errorLogger; }
    public ConfigManager getConfigManager() { return configManager; }
    public DebugManager getDebugManager() { return debugManager; }
    public MetricsAggregator getMetricsAggregator() { return metricsAggregator; }
    public PlatformAdapter getPlatformAdapter() { return platformAdapter; }
    public NMSBridge getNmsBridge() { return nmsBridge; }
    public ChunkCache getChunkCache() { return chunkCache; }
    public EntityStateCache getEntityStateCache() { return entityStateCache; }
    
    public AIDisableService getAiDisableService() { return aiDisableService; }
    public AIRecoveryService getAiRecoveryService() { return aiRecoveryService; }
    public PathfindingEngine getPathfindingEngine() { return pathfindingEngine; }
    public TargetingSystem getTargetingSystem() { return targetingSystem; }
    public SmartTargeting getSmartTargeting() { return smartTargeting; }
    
    public DistanceHandler getDistanceHandler() { return distanceHandler; }
    public VanillaRangeModifier getVanillaRangeModifier() { return vanillaRangeModifier; }
    public MobFarmHandler getMobFarmHandler() { return mobFarmHandler; }
    public ConfinementHandler getConfinementHandler() { return confinementHandler; }
    
    public VillagerCoordinator getVillagerCoordinator() { return villagerCoordinator; }
    public EndermanOptimizer getEndermanOptimizer() { return endermanOptimizer; }
    public AdaptiveEngine getAdaptiveEngine() { return adaptiveEngine; }
    
    public TPSMonitor getTPSMonitor() { return tpsMonitor; }
    public DynamicTuner getDynamicTuner() { return dynamicTuner; }
    public UpdateChecker getUpdateChecker() { return updateChecker; }
    /**
     * Counts only tasks currently in the set, which excludes the async scanner and anything that
     * has already unregistered itself.
     */
    public int getActiveTaskCount() { return activeTasks.size(); }
    
    /**
     * Register a task for centralized management.
     * @param task The Bukkit task to register
     */
    public void registerTask(BukkitTask task) {
        // The set comes from ConcurrentHashMap.newKeySet(), so tasks can register or unregister
        // from other threads while the main thread iterates; adding the same task twice leaves a
        // single entry.
        activeTasks.add(task);
    }
    
    /**
     * Unregister a task.
     * @param task The Bukkit task to unregister
     */
    public void unregisterTask(BukkitTask task) {
        // Only drops tracking; the task is not cancelled, so a caller that still needs it stopped
        // must cancel it separately.
        activeTasks.remove(task);
    }
    
    /**
     * Cancel all registered tasks.
     */
    public void cancelAllTasks() {
        // Every tracked task is cancelled before the set is emptied, so clearing never leaves a
        // running task with no handle in this class.
        activeTasks.forEach(BukkitTask::cancel);
        activeTasks.clear();
    }
}
