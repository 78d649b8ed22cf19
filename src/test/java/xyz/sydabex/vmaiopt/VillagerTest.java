package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import xyz.sydabex.vmaiopt.nms.NMSBridge;
import xyz.sydabex.vmaiopt.nms.NMSException;

class VillagerTest {

    @Test
    void everyVillagerIsHandledInItsSlotAndTrackedWithinACycle() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            fixture.server.join("Alex", false);
            // One a tick, so their ages fall on every step of the 10-tick cycle
            for (int i = 0; i < 10; i++) {
                fixture.server.summon(EntityType.VILLAGER, fixture.at(i, 64, 5));
                fixture.server.advance(1);
            }
            fixture.server.advance(10);
            assertTrue(fixture.run("vmaiopt status").contains("Tracked Villagers: 10"));

            // Trading and the POI interval go through the server's villager class, which the
            // stand-in does not have: the bridge names the classes it looked for
            NMSException missing = assertThrows(NMSException.class, () -> NMSBridge.getInstance().getNMSClass("Villager"));
            assertTrue(missing.getMessage().contains(
                "[net.minecraft.world.entity.npc.Villager, net.minecraft.world.entity.npc.EntityVillager]"));
            // A CraftBukkit alias keeps its sub-package under the versioned package
            NMSException craftMob = assertThrows(NMSException.class, () -> NMSBridge.getInstance().getNMSClass("CraftMob"));
            assertTrue(craftMob.getCause().getMessage().endsWith(".entity.CraftMob"));
        }
    }
}
