/*
 * Checks the follow-range cut that mobs get when they spawn. Zombies, husks and wolves have their
 * base range multiplied by 0.67, while cows, the wither and mobs listed under mobs in config.yml
 * keep theirs. A lower tracking multiplier still cannot push the range under 8 blocks.
 */
package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

import xyz.sydabex.vmaiopt.handlers.VanillaRangeModifier;

class SpawnRangeTest {

    /**
     * Summons the mob at 0, 64, 0 and reads only the base value, so attribute modifiers play no
     * part.
     */
    private static double followRange(StandInFixture fixture, EntityType type) {
        return fixture.summon(type, fixture.at(0, 64, 0), LivingEntity.class)
            .getAttribute(Attribute.GENERIC_FOLLOW_RANGE).getBaseValue();
    }

    @Test
    void hostileMobsSpawnWithAShorterFollowRangeButBossesPassiveAndExcludedMobsDoNot() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            // 35 × 0.67 is 23.45, and the 1e-9 tolerance absorbs floating-point rounding of that
            // product.
            assertEquals(35 * 0.67, followRange(fixture, EntityType.ZOMBIE), 1e-9);
            // A second pass over the same mob scales its original range again, not the reduced one
            LivingEntity husk = fixture.summon(EntityType.HUSK, fixture.at(0, 64, 0), LivingEntity.class);
            VanillaRangeModifier.getInstance().modifyRanges(husk);
            assertEquals(35 * 0.67, husk.getAttribute(Attribute.GENERIC_FOLLOW_RANGE).getBaseValue(), 1e-9);
            assertEquals(16 * 0.67, followRange(fixture, EntityType.WOLF), 1e-9);
            assertEquals(16, followRange(fixture, EntityType.COW), 1e-9);
            assertEquals(16, followRange(fixture, EntityType.WITHER), 1e-9);
        }
        // A tracking multiplier of 0.5 would take a skeleton's 16 blocks to 5.36, under the minimum of 8
        String config = StandInFixture.configWith("mobs: []", "mobs: [ZOMBIE]").replace("tracking: 1.0", "tracking: 0.5");
        try (StandInFixture fixture = new StandInFixture(config)) {
            // ZOMBIE is now listed under mobs, so it keeps its 35 even with tracking halved.
            assertEquals(35, followRange(fixture, EntityType.ZOMBIE), 1e-9);
            assertEquals(8, followRange(fixture, EntityType.SKELETON), 1e-9);
        }
    }
}
