package xyz.sydabex.vmaiopt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

import standin.Console;
import standin.StandInServer;

/** The stand-in server with the plugin loaded and enabled, its output kept for the test to read. */
final class StandInFixture implements AutoCloseable {
    final File directory;
    final StandInServer server;
    final vMaiopt plugin;
    final Console console;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    StandInFixture() throws Exception {
        this(null);
    }

    /** configYml, when given, is the config.yml found in the data folder at start. */
    StandInFixture(String configYml) throws Exception {
        directory = Files.createTempDirectory("standin").toFile();
        if (configYml != null) {
            File config = new File(directory, "plugins/vMaiopt/config.yml");
            config.getParentFile().mkdirs();
            Files.writeString(config.toPath(), configYml);
        }
        server = new StandInServer(directory, new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (vMaiopt) server.loadPlugin();
        server.getPluginManager().enablePlugin(plugin);
        console = new Console(server);
    }

    /** The bundled config.yml with one text replaced. */
    static String configWith(String original, String replacement) throws Exception {
        try (var in = StandInFixture.class.getClassLoader().getResourceAsStream("config.yml")) {
            return replaced(new String(in.readAllBytes(), StandardCharsets.UTF_8), original, replacement);
        }
    }

    private static String replaced(String text, String original, String replacement) {
        if (!text.contains(original)) {
            throw new IllegalArgumentException(original);
        }
        return text.replace(original, replacement);
    }

    /** Replaces one text in the data folder's config.yml, runs /vmaiopt reload and gives back what it printed. */
    String reloadWith(String original, String replacement) throws Exception {
        File config = new File(plugin.getDataFolder(), "config.yml");
        Files.writeString(config.toPath(), replaced(Files.readString(config.toPath()), original, replacement));
        return run("vmaiopt reload");
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines and gives back what they printed. */
    String run(String... lines) throws Exception {
        int from = output().length();
        for (String line : lines) {
            console.execute(line);
        }
        return output().substring(from);
    }

    World world(String name) {
        return Bukkit.getWorld(name);
    }

    Location at(double x, double y, double z) {
        return new Location(world("world"), x, y, z);
    }

    <T extends Entity> T summon(EntityType type, Location location, Class<T> as) {
        return as.cast(server.summon(type, location));
    }

    /** Advances a tick at a time until the condition holds; false if it still fails after maxTicks. */
    boolean tickUntil(BooleanSupplier condition, int maxTicks) throws Exception {
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) {
            server.advance(1);
        }
        return condition.getAsBoolean();
    }

    /** Ticks as the console does, at a real rate, so the plugin measures that TPS. */
    void tickAtRate(int ticksPerSecond, int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            Thread.sleep(1000 / ticksPerSecond);
        }
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
