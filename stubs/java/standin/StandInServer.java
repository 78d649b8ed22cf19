// Stand-in for the Minecraft server (see stubs/ in the README): three worlds in memory, the
// players, the scheduler and the plugin manager, the plugin's loading and ticking, and the host
// actions the console offers, each firing the event the server fires for it.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInEntity.LivingStandIn;
import standin.StandInEntity.PlayerEntity;

public final class StandInServer implements Server {
    private final File directory;
    private final PrintStream out;
    private final List<World> worlds = List.of(
            new StandInWorld("world", World.Environment.NORMAL),
            new StandInWorld("world_nether", World.Environment.NETHER),
            new StandInWorld("world_the_end", World.Environment.THE_END));
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(scheduler);
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private long currentTick;
    private int nextEntityId = 1;

    /** The server's files go to directory; what the console and players are sent goes to out. */
    public StandInServer(File directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new ConsoleLogHandler());
        root.setLevel(Level.INFO);
    }

    void print(String line) {
        out.println(line);
    }

    /** Loads the plugin named by plugin.yml on the class path, as the server loads a plugin jar. */
    public JavaPlugin loadPlugin() throws ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(directory, "plugins/" + description.getName()));
        pluginManager.plugins.add(plugin);
        plugin.onLoad();
        return plugin;
    }

    /** Disables every plugin, then waits for the async tasks still running. */
    public void stop() throws InterruptedException {
        for (JavaPlugin plugin : pluginManager.plugins) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.shutdown();
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** One tick: the scheduler's due tasks, then every entity ages by a tick. */
    public void tick() {
        heartbeat();
    }

    /** Runs ticks at once; each tick waits up to 2 seconds for the async tasks it started. */
    public void advance(int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) {
            for (Future<?> started : heartbeat()) {
                try {
                    started.get(2, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // Still running: it goes on beside the next ticks
                }
            }
        }
    }

    private List<Future<?>> heartbeat() {
        List<Future<?>> started = scheduler.heartbeat(++currentTick);
        for (World world : worlds) {
            ((StandInWorld) world).entities.forEach(StandInEntity::tick);
        }
        return started;
    }

    /** The plugin's tasks not yet ended. */
    public int pendingTasks(JavaPlugin plugin) {
        return scheduler.pendingCount(plugin);
    }

    // ---- Host actions ----

    /** Spawns a mob, or a vehicle, firing CreatureSpawnEvent for a mob; null when it was cancelled. */
    public Entity summon(EntityType type, Location location) {
        StandInEntity entity = StandInEntity.create(nextEntityId++, type, location);
        if (entity instanceof LivingEntity living) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.NATURAL);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return null;
            }
        }
        entity.getWorld().entities.add(entity);
        return entity;
    }

    /** A player joins at the overworld's spawn, 0 64 0. */
    public Player join(String name, boolean op) {
        StandInWorld world = (StandInWorld) worlds.get(0);
        PlayerEntity player = new PlayerEntity(this, nextEntityId++, name, op, new Location(world, 0.5, 64, 0.5));
        world.entities.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Fires PlayerMoveEvent and, unless it is cancelled, puts the player there. */
    public boolean move(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, to);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        relocate((StandInEntity) player, to);
        return true;
    }

    private static void relocate(StandInEntity entity, Location to) {
        StandInWorld from = entity.getWorld();
        entity.moveTo(to);
        if (entity.getWorld() != from) {
            from.entities.remove(entity);
            entity.getWorld().entities.add(entity);
        }
    }

    /** Fires EntityDamageEvent, takes the damage unless it is cancelled, and EntityDeathEvent if it kills. */
    public void damage(LivingEntity entity, double amount) {
        EntityDamageEvent event = new EntityDamageEvent(entity, amount);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && ((LivingStandIn) entity).damage(amount)) {
            pluginManager.callEvent(new EntityDeathEvent(entity));
        }
    }

    public void setBlock(World world, int x, int y, int z, Material type, boolean waterlogged) {
        ((StandInWorld) world).setBlock(x, y, z, type, waterlogged);
    }

    /** Powers the block with the given current, firing BlockRedstoneEvent. */
    public void power(Block block, int current) {
        pluginManager.callEvent(new BlockRedstoneEvent(block, current));
    }

    /** Fires EntityTargetEvent and, unless it is cancelled, gives the mob that target. */
    public boolean target(Mob mob, LivingEntity target) {
        EntityTargetEvent event = new EntityTargetEvent(mob, target);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        mob.setTarget(target);
        return true;
    }

    /** Fires ChunkUnloadEvent, then takes the chunk's entities other than players out of the world. */
    public void unloadChunk(World world, int chunkX, int chunkZ) {
        Chunk chunk = world.getChunkAt(chunkX, chunkZ);
        pluginManager.callEvent(new ChunkUnloadEvent(chunk));
        for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof Player)) {
                ((StandInEntity) entity).remove();
            }
        }
    }

    /** The entity with this entity id, or the online player with this name. */
    public Entity findEntity(String idOrName) {
        return firstEntity(entity -> String.valueOf(entity.getEntityId()).equals(idOrName)
                || entity instanceof Player player && player.getName().equalsIgnoreCase(idOrName));
    }

    private Entity firstEntity(Predicate<Entity> condition) {
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                if (condition.test(entity)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Players have a permission as plugin.yml's default for it says (true, false, op or not op),
     * and an undeclared one when they are op.
     */
    boolean hasPermission(Player player, String permission) {
        Object value = "op";
        for (JavaPlugin plugin : pluginManager.plugins) {
            Map<String, Object> declared = plugin.getDescription().getPermissions().get(permission);
            if (declared != null && declared.get("default") != null) {
                value = declared.get("default");
            }
        }
        return switch (String.valueOf(value).toLowerCase()) {
            case "true" -> true;
            case "op" -> player.isOp();
            case "not op" -> !player.isOp();
            default -> false;
        };
    }

    // ---- Server ----

    @Override
    public String getBukkitVersion() {
        return "1.21.1-R0.1-SNAPSHOT";
    }

    @Override
    public List<World> getWorlds() {
        return worlds;
    }

    @Override
    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        return firstEntity(entity -> entity.getUniqueId().equals(uuid));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> players = new ArrayList<>();
        worlds.forEach(world -> players.addAll(world.getPlayers()));
        return players;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Runs a plugin command after checking the permission plugin.yml gives it; false when no
     * plugin has the command.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        for (JavaPlugin plugin : pluginManager.plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command == null || !plugin.isEnabled()) {
                continue;
            }
            if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            } else if (!command.getExecutor().onCommand(sender, command, words[0],
                    Arrays.copyOfRange(words, 1, words.length)) && command.getUsage() != null) {
                sender.sendMessage(command.getUsage().replace("<command>", words[0]));
            }
            return true;
        }
        return false;
    }

    /** Log records go to the console as "[time LEVEL]: message" without colour codes, with the stack trace after. */
    private final class ConsoleLogHandler extends Handler {
        private final Formatter formatter = new SimpleFormatter();

        ConsoleLogHandler() {
            setLevel(Level.INFO);
        }

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            print(String.format("[%tT %s]: %s", record.getMillis(), record.getLevel(),
                    ChatColor.stripColor(formatter.formatMessage(record))));
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace(out);
            }
        }

        @Override
        public void flush() {
            out.flush();
        }

        @Override
        public void close() {
        }
    }
}
