package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigValidationTest {

    @Test
    void outOfRangeValuesInConfigYmlAreWarnedAtStart() throws Exception {
        String config = StandInFixture.configWith("blocks: 32", "blocks: 600").replace("light: 18.0", "light: 25");
        try (StandInFixture fixture = new StandInFixture(config)) {
            String start = fixture.output();
            assertTrue(start.contains("Config 'optimization.disable-ai-distance.blocks' distance 600.00 is outside valid range"));
            assertTrue(start.contains("Config 'adaptive.tps-thresholds.light' TPS threshold 25.00 is invalid"));
            assertTrue(start.contains("Configuration validation completed with 2 warning(s)."));
        }
        try (StandInFixture fixture = new StandInFixture()) {
            assertFalse(fixture.output().contains("Configuration validation completed"));
        }
    }
}
