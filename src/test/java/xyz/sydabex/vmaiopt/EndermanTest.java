package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;

class EndermanTest {

    /** 51 endermen in the End, one cleanup run after they spawned. */
    private static List<Mob> fiftyOneEndermenAroundAPlayer(StandInFixture fixture) throws Exception {
        World end = fixture.world("world_the_end");
        // A player among them keeps the distance rule from making any of them unaware
        fixture.server.move(fixture.server.join("Alex", false), new Location(end, 0, 64, 0));
        List<Mob> endermen = new ArrayList<>();
        for (int i = 0; i < 51; i++) {
            endermen.add(fixture.summon(EntityType.ENDERMAN, new Location(end, i % 8 * 2 - 7, 64, i / 8 * 2 - 6), Mob.class));
        }
        fixture.server.advance(600);
        return endermen;
    }

    @Test
    void overFiftyEndermenInTheEndHalfBecomeUnawareUntilThePopulationDrops() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            World end = fixture.world("world_the_end");
            List<Mob> endermen = fiftyOneEndermenAroundAPlayer(fixture);
            long even = endermen.stream().filter(enderman -> enderman.getEntityId() % 2 == 0).count();
            endermen.forEach(enderman -> assertEquals(enderman.getEntityId() % 2 != 0, enderman.isAware()));
            assertTrue(fixture.run("vmaiopt status").contains("Disabled Endermen: " + even));

            // An unaware enderman whose chunk unloads is made aware first and no longer counted
            fixture.server.unloadChunk(end, -1, -1);
            List<Mob> unloaded = endermen.stream().filter(enderman -> !enderman.isValid()).toList();
            long unloadedEven = unloaded.stream().filter(enderman -> enderman.getEntityId() % 2 == 0).count();
            assertTrue(unloadedEven > 0);
            unloaded.forEach(enderman -> assertTrue(enderman.isAware()));
            assertTrue(fixture.run("vmaiopt status").contains("Disabled Endermen: " + (even - unloadedEven)));

            fixture.server.damage(endermen.get(0), 20);
            fixture.server.advance(600);
            endermen.subList(1, 51).forEach(enderman -> assertTrue(enderman.isAware()));
            assertTrue(fixture.run("vmaiopt status").contains("Disabled Endermen: 0"));
        }
    }

    @Test
    void switchingTheOptimizationOffRestoresTheEndermenItMadeUnaware() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            List<Mob> endermen = fiftyOneEndermenAroundAPlayer(fixture);
            assertFalse(fixture.run("vmaiopt status").contains("Disabled Endermen: 0"));

            fixture.reloadWith("enderman:\n  enabled: true", "enderman:\n  enabled: false");
            fixture.server.advance(600);
            endermen.forEach(enderman -> assertTrue(enderman.isAware()));
            assertTrue(fixture.run("vmaiopt status").contains("Disabled Endermen: 0"));
        }
    }
}
