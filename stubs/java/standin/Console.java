// Stand-in for the Minecraft server (see stubs/ in the README): its console. It starts the server
// with the plugin, ticks it, and runs one line at a time from standard input at the start of a
// tick: the plugin's own commands, sent as the console, or the host commands below.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

public final class Console {
    private static final String HELP = """
            Host commands (positions are x y z, then an optional world: world, world_nether, world_the_end):
              summon <type> <x> <y> <z> [world]       spawn a mob (CreatureSpawnEvent) or a minecart or boat
              join <name> [op]                        a player joins at world 0 64 0 (PlayerJoinEvent)
              as <name> <command...>                  the player runs a command, e.g. as Alex vmaiopt status
              move <name> <x> <y> <z> [world]         move a player (PlayerMoveEvent)
              damage <id> <amount>                    damage an entity (EntityDamageEvent, EntityDeathEvent)
              setblock <x> <y> <z> <material> [waterlogged] [world]
              power <x> <y> <z> [world]               power redstone at a block (BlockRedstoneEvent)
              target <id> <id|name>                   one entity targets another (EntityTargetEvent)
              mount <id> <vehicle id>                 put an entity on a vehicle
              unload <chunk x> <chunk z> [world]      unload a chunk (ChunkUnloadEvent)
              tick <n>                                advance n ticks at once
              list [world]                            entities with their state
              rate <ticks per second>                 the tick rate (20 by default)
              stop                                    disable the plugin and exit
            Anything else is run as a plugin command from the console, e.g. vmaiopt status""";

    private final StandInServer server;
    private int ticksPerSecond = 20;

    public Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        server.getPluginManager().enablePlugin(server.loadPlugin());
        Console console = new Console(server);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
            } catch (Exception e) {
                // End of input
            }
            lines.add("stop");
        }, "Stand-in Console Reader");
        reader.setDaemon(true);
        reader.start();
        boolean running = true;
        while (running) {
            long start = System.nanoTime();
            for (String line = lines.poll(); line != null && running; line = lines.poll()) {
                if (System.console() == null) {
                    System.out.println("> " + line);
                }
                running = console.execute(line);
            }
            if (running) {
                server.tick();
                long left = TimeUnit.SECONDS.toNanos(1) / console.ticksPerSecond - (System.nanoTime() - start);
                TimeUnit.NANOSECONDS.sleep(Math.max(0, left));
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line; false once it was stop. */
    public boolean execute(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "" -> {
                }
                case "summon" -> {
                    // Unlike the game's summon, which also accepts namespaced ids such as
                    // minecraft:zombie, this passes the word to EntityType.valueOf, so such an id
                    // throws and the catch below reports it.
                    Entity entity = server.summon(EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)), location(w, 2));
                    server.print(entity == null ? "The spawn was cancelled" : "Summoned " + describe(entity));
                }
                case "join" -> server.print("Joined " + describe(server.join(w[1], w.length > 2 && w[2].equals("op"))));
                case "as" -> {
                    String command = String.join(" ", Arrays.copyOfRange(w, 2, w.length));
                    if (!server.dispatchCommand((Player) entity(w[1]), command)) {
                        server.print("Unknown command: " + command);
                    }
                }
                case "move" -> server.print(server.move((Player) entity(w[1]), location(w, 2))
                        ? "Moved " + describe(entity(w[1])) : "The move was cancelled");
                case "damage" -> {
                    LivingEntity entity = (LivingEntity) entity(w[1]);
                    server.damage(entity, Double.parseDouble(w[2]));
                    server.print("Damaged " + describe(entity));
                }
                case "setblock" -> {
                    boolean waterlogged = w.length > 5 && w[5].equals("waterlogged");
                    Location at = location(w, 1, waterlogged ? 6 : 5);
                    server.setBlock(at.getWorld(), at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                            Material.valueOf(w[4].toUpperCase(Locale.ROOT)), waterlogged);
                    server.print("Set " + at.getBlock().getType() + (waterlogged ? " (waterlogged)" : ""));
                }
                case "power" -> {
                    server.power(location(w, 1).getBlock(), 15);
                    server.print("Powered the block");
                }
                case "target" -> server.print(server.target((Mob) entity(w[1]), (LivingEntity) entity(w[2]))
                        ? "Target set" : "The target was cancelled");
                case "mount" -> {
                    entity(w[2]).addPassenger(entity(w[1]));
                    server.print("Mounted " + describe(entity(w[1])));
                }
                case "unload" -> {
                    server.unloadChunk(world(w, 3), Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    server.print("Unloaded chunk " + w[1] + " " + w[2]);
                }
                case "tick" -> {
                    server.advance(Integer.parseInt(w[1]));
                    server.print("Now at tick " + server.getCurrentTick());
                }
                case "list" -> {
                    for (World world : server.getWorlds()) {
                        if (w.length < 2 || world.getName().equals(w[1])) {
                            world.getEntities().forEach(entity -> server.print(describe(entity)));
                        }
                    }
                }
                case "rate" -> {
                    ticksPerSecond = Math.max(1, Integer.parseInt(w[1]));
                    server.print("Ticking at " + ticksPerSecond + " ticks per second");
                }
                case "help" -> server.print(HELP);
                case "stop" -> {
                    return false;
                }
                default -> {
                    if (!server.dispatchCommand(server.getConsoleSender(), line)) {
                        server.print("Unknown command: " + w[0] + " (type help)");
                    }
                }
            }
        } catch (RuntimeException e) {
            server.print("Could not run '" + line.trim() + "': " + e + " (type help)");
        }
        return true;
    }

    private Entity entity(String idOrName) {
        Entity entity = server.findEntity(idOrName);
        if (entity == null) {
            throw new IllegalArgumentException("no entity " + idOrName);
        }
        return entity;
    }

    private static String describe(Entity entity) {
        return ((StandInEntity) entity).describe();
    }

    private Location location(String[] w, int from) {
        return location(w, from, from + 3);
    }

    private Location location(String[] w, int from, int worldAt) {
        return new Location(world(w, worldAt), Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]),
                Double.parseDouble(w[from + 2]));
    }

    private World world(String[] w, int at) {
        World world = server.getWorld(w.length > at ? w[at] : "world");
        if (world == null) {
            throw new IllegalArgumentException("no world " + w[at]);
        }
        return world;
    }
}
