package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlayerCacheTest {

    @Test
    void playersMovesAreCachedAndAnUnloadedChunkDropsItsEntitiesStates() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            Player alex = fixture.server.join("Alex", false);
            fixture.server.summon(EntityType.ZOMBIE, fixture.at(100.5, 64, 100.5));
            String before = fixture.run("vmaiopt debug stats");
            assertTrue(before.contains("Chunk Cache Players: 0"));
            assertTrue(before.contains("Entity Cache Size: 1"));

            fixture.server.move(alex, fixture.at(10, 64, 0));
            fixture.server.unloadChunk(fixture.world("world"), 6, 6);
            String after = fixture.run("vmaiopt debug stats");
            assertTrue(after.contains("Chunk Cache Players: 1"));
            assertTrue(after.contains("Entity Cache Size: 0"));

            // Each player counts once, in the world it was last seen in
            Player steve = fixture.server.join("Steve", false);
            fixture.server.move(steve, fixture.at(20, 64, 0));
            assertEquals(2, fixture.plugin.getChunkCache().getPlayerCountInWorld(fixture.world("world")));
            fixture.server.move(steve, new Location(fixture.world("world_nether"), 0, 64, 0));
            assertEquals(1, fixture.plugin.getChunkCache().getPlayerCountInWorld(fixture.world("world")));
            assertEquals(1, fixture.plugin.getChunkCache().getPlayerCountInWorld(fixture.world("world_nether")));
        }
    }
}
