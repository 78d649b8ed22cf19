package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;

class PassiveMovementTest {

    @Test
    void farCowsLoseTheirAiNearOnesCycleItAndSevereLagFreezesThem() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            fixture.server.join("Alex", false);
            Mob near = fixture.summon(EntityType.COW, fixture.at(5, 64, 0), Mob.class);
            Mob far = fixture.summon(EntityType.COW, fixture.at(50, 64, 0), Mob.class);

            // The task runs every 20 ticks; pathfinding.passive-move-interval is 4
            List<Boolean> nearAi = new ArrayList<>();
            for (int run = 0; run < 4; run++) {
                fixture.server.advance(20);
                nearAi.add(near.hasAI());
            }
            assertEquals(List.of(true, false, true, true), nearAi);
            assertFalse(far.hasAI());

            // The TPS monitor's window after the fast ticks above ends within 40 ticks at 12 a second
            fixture.tickAtRate(12, 42);
            Thread.sleep(200);
            fixture.server.advance(20);
            assertFalse(near.hasAI());
            assertTrue(fixture.run("vmaiopt status").contains("Lag Level: Severe"));
        }
    }

    @Test
    void aFrozenCowThatIsThenExcludedGetsItsAiAndAwarenessBack() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            fixture.server.join("Alex", false);
            Mob far = fixture.summon(EntityType.COW, fixture.at(50, 64, 0), Mob.class);
            assertTrue(fixture.tickUntil(() -> !far.hasAI() && !far.isAware(), 60));

            fixture.reloadWith("mobs: []", "mobs: [COW]");
            fixture.server.advance(20);
            assertTrue(far.hasAI());
            assertTrue(far.isAware());
        }
    }
}
