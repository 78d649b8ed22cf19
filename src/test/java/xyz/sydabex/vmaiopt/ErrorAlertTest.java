package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ErrorAlertTest {

    @Test
    void aCaughtErrorGoesToTheDaysLogAndOpsJoiningAfterwardsGetTheAlert() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            Player alex = fixture.server.join("Alex", false);
            Mob zombie = fixture.summon(EntityType.ZOMBIE, fixture.at(5, 64, 0), Mob.class);
            assertTrue(fixture.tickUntil(() -> zombie.getTarget() == alex, 100));

            // The chasing zombie measures its distance to a player now in another world
            fixture.server.move(alex, new Location(fixture.world("world_nether"), 0, 64, 0));
            assertTrue(fixture.tickUntil(() -> fixture.plugin.getErrorLogger().hasErrors(), 40));
            File log = new File(fixture.plugin.getDataFolder(), "logs/error-log-" + LocalDate.now() + ".log");
            for (int i = 0; i < 100 && !(log.exists() && Files.readString(log.toPath()).contains("Mob: ZOMBIE")); i++) {
                Thread.sleep(20);
            }
            assertTrue(Files.readString(log.toPath()).contains("Error updating hostile path strategy"));

            String joins = fixture.run("join Admin op", "join Guest", "tick 45");
            assertTrue(joins.contains("[to Admin] \u26a0 [vMaiopt] Errors detected during plugin operation!"));
            assertTrue(joins.contains("[to Admin] [Click to send error report] (click runs: /vmaiopt senderrorreport)"));
            assertFalse(joins.contains("[to Guest]"));
        }
    }
}
