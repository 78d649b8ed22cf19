package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class HostileTargetingTest {

    @Test
    void hostileAndNeutralMobsNearASurvivalPlayerTargetItWhateverTickTheySpawnedAt() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            Player player = fixture.server.join("Alex", false);
            List<Mob> near = new ArrayList<>();
            // Spawned a few ticks apart, so their ages fall on different steps of the 10-tick task
            EntityType[] types = { EntityType.ZOMBIE, EntityType.ZOMBIE, EntityType.WITHER_SKELETON, EntityType.WOLF };
            for (int i = 0; i < 4; i++) {
                near.add(fixture.summon(types[i], fixture.at(4 + 3 * i, 64, 0), Mob.class));
                fixture.server.advance(3);
            }
            Mob far = fixture.summon(EntityType.ZOMBIE, fixture.at(60, 64, 0), Mob.class);

            assertTrue(fixture.tickUntil(() -> near.stream().allMatch(mob -> mob.getTarget() == player), 120));
            assertNull(far.getTarget());

            // A player gone to another world is no longer chased, and measuring to it fails nothing
            fixture.server.move(player, new Location(fixture.world("world_nether"), 0, 64, 0));
            assertTrue(fixture.tickUntil(() -> near.stream().allMatch(mob -> mob.getTarget() == null), 40));
            assertFalse(fixture.plugin.getErrorLogger().hasErrors());
        }
    }

    @Test
    void playerOnlyTargetingCancelsEveryTargetButAPlayer() throws Exception {
        String playerOnly = StandInFixture.configWith("player-only: false", "player-only: true");
        for (boolean enabled : new boolean[] { true, false }) {
            try (StandInFixture fixture = new StandInFixture(enabled ? playerOnly : null)) {
                Player player = fixture.server.join("Alex", false);
                Mob zombie = fixture.summon(EntityType.ZOMBIE, fixture.at(3, 64, 0), Mob.class);
                LivingEntity cow = fixture.summon(EntityType.COW, fixture.at(5, 64, 0), LivingEntity.class);

                assertEquals(!enabled, fixture.server.target(zombie, cow));
                assertEquals(enabled ? null : cow, zombie.getTarget());
                assertTrue(fixture.server.target(zombie, player));
                assertEquals(player, zombie.getTarget());
            }
        }
    }
}
