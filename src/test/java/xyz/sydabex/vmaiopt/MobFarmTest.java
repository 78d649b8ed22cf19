package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;

class MobFarmTest {

    @Test
    void aMobLeftAtTwoHpOrLessGoesIntoFarmModeUntilItDies() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            Mob hurt = fixture.summon(EntityType.ZOMBIE, fixture.at(0, 64, 0), Mob.class);
            Mob farmed = fixture.summon(EntityType.ZOMBIE, fixture.at(2, 64, 0), Mob.class);

            fixture.server.damage(hurt, 17.5);   // 2.5 HP left
            fixture.server.damage(farmed, 18);   // 2 HP left
            assertTrue(hurt.isAware());
            assertFalse(farmed.isAware());
            assertTrue(fixture.run("vmaiopt status").contains("Farm Mode Mobs: 1"));

            fixture.server.damage(hurt, 2.5);    // exactly 0 HP left: dies, never in farm mode
            fixture.server.damage(farmed, 5);
            assertTrue(farmed.isDead());
            assertTrue(fixture.run("vmaiopt status").contains("Farm Mode Mobs: 0"));
        }
    }
}
