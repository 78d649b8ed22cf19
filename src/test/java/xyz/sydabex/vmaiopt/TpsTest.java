package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TpsTest {

    @Test
    void theMeasuredTpsFollowsTheTickRateAndALevelChangeIsLogged() throws Exception {
        try (StandInFixture fixture = new StandInFixture()) {
            // The monitor samples every 20 ticks; at 12 ticks a second the second sample sees the lag
            fixture.tickAtRate(12, 22);
            assertTrue(fixture.tickUntil(() -> fixture.plugin.getTPSMonitor().getCurrentTPS() < 13, 1));
            Thread.sleep(200);
            String status = fixture.run("vmaiopt status");
            assertTrue(status.contains("Lag Level: Severe"), status);
            assertTrue(status.contains("Min TPS: 1"));
            assertTrue(fixture.output().contains("Lag level changed from Normal to Severe"));
        }
    }
}
