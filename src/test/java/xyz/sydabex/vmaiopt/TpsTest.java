package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TpsTest {

    @Test
    void theMeasuredTpsFollowsTheTickRateAndALevelChangeIsLogged() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            // The monitor samples every 20 ticks; at 12 ticks a second the second sample sees the lag
            fixture.tickAtRate(12, 25);
            assertTrue(fixture.plugin.getTPSMonitor().getCurrentTPS() < 13);
            String status = fixture.run("vmaiopt status");
            assertTrue(status.contains("Lag Level: Severe"), status);
            assertTrue(status.contains("Max TPS: 20.00"), status);
            assertTrue(fixture.output().contains("Lag level changed from Normal to Severe"));
        }
    }
}
