package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class ErrorAlertTest {

    @Test
    void aCaughtErrorGoesToTheDaysLogAndOpsJoiningAfterwardsGetTheAlert() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            fixture.plugin.getErrorLogger().logError("Test failure", new IllegalStateException("test"), "ErrorAlertTest");
            File log = new File(fixture.plugin.getDataFolder(), "logs/error-log-" + LocalDate.now() + ".log");
            for (int i = 0; i < 100 && !(log.exists() && Files.readString(log.toPath()).contains("ErrorAlertTest")); i++) {
                Thread.sleep(20);
            }
            assertTrue(Files.readString(log.toPath()).contains("Test failure"));

            String joins = fixture.run("join Admin op", "join Guest", "tick 45");
            assertTrue(joins.contains("[to Admin] \u26a0 [vMaiopt] Errors detected during plugin operation!"));
            assertTrue(joins.contains("[to Admin] [Click to send error report] (click runs: /vmaiopt senderrorreport)"));
            assertFalse(joins.contains("[to Guest]"));
        }
    }
}
