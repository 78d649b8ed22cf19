package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import xyz.sydabex.vmaiopt.handlers.confinement.ConfinementHandler;
import xyz.sydabex.vmaiopt.handlers.confinement.OneByOneChecker;
import xyz.sydabex.vmaiopt.handlers.confinement.RedstoneConfinementChecker;
import xyz.sydabex.vmaiopt.handlers.confinement.VehicleConfinementChecker;
import xyz.sydabex.vmaiopt.handlers.confinement.WaterStreamChecker;

class ConfinementTest {

    private static void set(StandInFixture fixture, int x, int z, Material type) {
        fixture.server.setBlock(fixture.world("world"), x, 64, z, type, false);
    }

    private static Entity zombie(StandInFixture fixture, int x, int z) {
        return fixture.server.summon(EntityType.ZOMBIE, fixture.at(x + 0.5, 64, z + 0.5));
    }

    /** A zombie in a minecart, one by just powered redstone, one in a water stream, one in a 1x1 hole, one free. */
    private static List<Entity> traps(StandInFixture fixture) {
        Entity riding = zombie(fixture, 100, 100);
        fixture.server.summon(EntityType.MINECART, fixture.at(100.5, 64, 100.5)).addPassenger(riding);
        Entity byRedstone = zombie(fixture, 200, 200);
        fixture.server.power(fixture.world("world").getBlockAt(203, 64, 200), 15);
        Entity inWater = zombie(fixture, 300, 300);
        set(fixture, 300, 300, Material.WATER);
        set(fixture, 299, 300, Material.STONE);
        set(fixture, 301, 300, Material.STONE);
        Entity inHole = zombie(fixture, 400, 400);
        set(fixture, 399, 400, Material.STONE);
        set(fixture, 401, 400, Material.STONE);
        set(fixture, 400, 399, Material.STONE);
        set(fixture, 400, 401, Material.STONE);
        return List.of(riding, byRedstone, inWater, inHole, zombie(fixture, 500, 500));
    }

    @Test
    void mobsInTrapsAreCountedAsConfinedAndAFreeOneIsNot() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            List<Entity> zombies = traps(fixture);
            fixture.server.advance(25);
            ConfinementHandler handler = fixture.plugin.getConfinementHandler();
            assertEquals(List.of("VEHICLE", "REDSTONE", "WATER_STREAM", "ONE_BY_ONE"),
                zombies.subList(0, 4).stream().map(handler::getConfinementType).toList());
            assertFalse(handler.isConfined(zombies.get(4)));
            assertTrue(fixture.run("vmaiopt status").contains("Confined Mobs: 4"));
        }
        try (StandInFixture fixture = new StandInFixture(StandInFixture.configWith(
                "confinement:\n  enabled: true", "confinement:\n  enabled: false"))) {
            traps(fixture);
            fixture.server.advance(25);
            assertTrue(fixture.run("vmaiopt status").contains("Confined Mobs: 0"));
        }
    }

    @Test
    void checkerRules() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            World world = fixture.world("world");
            OneByOneChecker oneByOne = new OneByOneChecker(fixture.plugin);
            Entity threeWalls = zombie(fixture, 0, 0);
            set(fixture, -1, 0, Material.STONE);
            set(fixture, 1, 0, Material.STONE);
            set(fixture, 0, -1, Material.STONE);
            assertFalse(oneByOne.isConfined(threeWalls));
            set(fixture, 0, 1, Material.COBWEB);
            assertTrue(oneByOne.isConfined(threeWalls), "three walls and a trap block");
            set(fixture, 0, 1, Material.AIR);
            fixture.server.setBlock(world, 0, 63, 0, Material.OAK_SLAB, false);
            assertTrue(oneByOne.isConfined(threeWalls), "three walls over a slab");

            WaterStreamChecker water = new WaterStreamChecker(fixture.plugin);
            Entity swimming = zombie(fixture, 20, 0);
            assertFalse(water.isConfined(swimming), "no water");
            set(fixture, 20, 0, Material.WATER);
            set(fixture, 21, 0, Material.STONE);
            assertTrue(water.isConfined(swimming), "one wall over air");
            fixture.server.setBlock(world, 20, 63, 0, Material.STONE, false);
            assertFalse(water.isConfined(swimming), "one wall over ground");
            fixture.server.setBlock(world, 20, 64, 0, Material.OAK_SLAB, true);
            set(fixture, 19, 0, Material.STONE);
            assertTrue(water.isConfined(swimming), "waterlogged slab between two walls");

            VehicleConfinementChecker vehicle = new VehicleConfinementChecker(fixture.plugin);
            Entity sailor = zombie(fixture, 40, 0);
            assertFalse(vehicle.isConfined(sailor));
            fixture.server.summon(EntityType.BOAT, fixture.at(40.5, 64, 0.5)).addPassenger(sailor);
            assertTrue(vehicle.isConfined(sailor));

            // confinement.check-radius is 5
            RedstoneConfinementChecker redstone = new RedstoneConfinementChecker(fixture.plugin);
            Entity nearCircuit = zombie(fixture, 60, 0);
            fixture.server.power(world.getBlockAt(66, 64, 0), 15);
            assertFalse(redstone.isConfined(nearCircuit), "6 blocks away");
            fixture.server.power(world.getBlockAt(64, 64, 0), 15);
            assertTrue(redstone.isConfined(nearCircuit), "4 blocks away");
        }
    }
}
