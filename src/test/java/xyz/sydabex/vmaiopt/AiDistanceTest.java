package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class AiDistanceTest {

    @Test
    void mobsBeyondTheDistanceBecomeUnawareAndWakeWithinNinetyPercentOfIt() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            Player player = fixture.server.join("Alex", false);
            Mob near = fixture.summon(EntityType.ZOMBIE, fixture.at(10, 64, 0), Mob.class);
            Mob far = fixture.summon(EntityType.ZOMBIE, fixture.at(40, 64, 0), Mob.class);
            Mob alone = fixture.summon(EntityType.ZOMBIE, new Location(fixture.world("world_nether"), 0, 64, 0), Mob.class);

            assertTrue(fixture.tickUntil(() -> !far.isAware() && !alone.isAware(), 60));
            assertTrue(near.isAware());

            // 31 blocks away: inside the disable distance of 32 but outside 28.8, so nothing changes
            fixture.server.move(player, fixture.at(9, 64, 0));
            fixture.server.advance(60);
            assertFalse(far.isAware());

            fixture.server.move(player, fixture.at(12, 64, 0));
            assertTrue(fixture.tickUntil(far::isAware, 60));
            assertFalse(alone.isAware());
        }
    }
}
