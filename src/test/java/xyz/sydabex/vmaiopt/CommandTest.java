package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import xyz.sydabex.vmaiopt.config.Settings;

class CommandTest {

    @Test
    void statusShowsVersionTpsLagLevelCountsAndErrorState() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            String status = fixture.run("vmaiopt status");
            for (String line : new String[] { "Version: 1.0.0", "Current TPS: 20.00", "Average TPS: 20.00",
                    "Min TPS: 20.00", "Max TPS: 20.00", "Lag Level: Normal", "Confined Mobs: 0", "Farm Mode Mobs: 0",
                    "Disabled Endermen: 0", "Tracked Villagers: 0", "No errors detected" }) {
                assertTrue(status.contains(line), line);
            }
        }
    }

    @Test
    void dispatchesSubcommandsIgnoringCaseAndChecksThePermission() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            assertTrue(fixture.run("vmaiopt").contains("Usage: /vmaiopt <status|reload|debug|senderrorreport>"));
            assertTrue(fixture.run("vmaiopt other").contains("Usage:"));
            assertTrue(fixture.run("vmaiopt STATUS").contains("=== vMaiopt Status ==="));
            fixture.run("join Op op", "join Guest");
            assertTrue(fixture.run("as Op vmaiopt status").contains("[to Op] === vMaiopt Status ==="));
            String refused = fixture.run("as Guest vmaiopt status");
            assertTrue(refused.contains("[to Guest] You do not have permission"));
            assertFalse(refused.contains("vMaiopt Status"));
        }
    }

    @Test
    void reloadRereadsTheFileAndListsABadValueAsAWarning() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            assertTrue(fixture.run("vmaiopt reload").contains("vMaiopt configuration reloaded successfully!"));
            String reload = fixture.reloadWith("blocks: 32", "blocks: -5");
            assertTrue(reload.contains("Configuration reloaded with warnings:"));
            assertTrue(reload.contains("  - Disable AI distance cannot be negative"));
            assertEquals(-5, Settings.getInstance().getDisableAiDistance());
        }
    }

    @Test
    void debugShowsTogglesSavesStatsResetsAndHelps() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            assertTrue(fixture.run("vmaiopt debug").contains("Debug Mode: Disabled"));
            assertTrue(fixture.run("vmaiopt debug toggle").contains("Debug mode enabled"));
            File config = new File(fixture.plugin.getDataFolder(), "config.yml");
            assertTrue(YamlConfiguration.loadConfiguration(config).getBoolean("debug.enabled"));
            assertTrue(fixture.run("vmaiopt debug").contains("Debug Mode: Enabled"));

            String stats = fixture.run("vmaiopt debug stats");
            assertTrue(stats.contains("Entity Cache Size: 0"));
            assertTrue(stats.contains("Active Tasks: " + fixture.plugin.getActiveTaskCount()));
            assertTrue(fixture.plugin.getActiveTaskCount() > 0);

            fixture.plugin.getDebugManager().getMetrics().recordAction("AI_DISABLE");
            assertTrue(fixture.run("vmaiopt debug reset").contains("Debug statistics reset"));
            assertEquals(0, fixture.plugin.getDebugManager().getMetrics().getActionCount("AI_DISABLE"));

            assertTrue(fixture.run("vmaiopt debug foo").contains("=== Debug Commands ==="));
        }
    }

    @Test
    void errorReportPointsAtTheErrorLogAndTheContact() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            String none = fixture.run("vmaiopt senderrorreport");
            assertTrue(none.contains("No error has been logged."));
            assertTrue(none.contains("Report errors at: support.example/invite"));

            fixture.plugin.getErrorLogger().logError("Test failure", "CommandTest");
            File log = fixture.plugin.getErrorLogger().getCurrentErrorLogFile();
            for (int i = 0; i < 100 && !log.exists(); i++) {
                Thread.sleep(20);
            }
            assertTrue(fixture.run("vmaiopt senderrorreport").contains("Error log: " + log.getPath()));
        }
    }
}
