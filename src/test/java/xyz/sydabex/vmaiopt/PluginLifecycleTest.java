/*
 * Enables the plugin on a test server and checks that this writes config.yml and a logs folder,
 * binds an executor to the vmaiopt command and schedules at least five tasks, then that closing
 * the fixture disables the plugin and leaves no task pending.
 */
package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class PluginLifecycleTest {

    @Test
    void enablesWithItsFilesCommandAndTimersThenDisablesAndEndsThem() throws Exception {
        StandInFixture fixture = new StandInFixture();
        File dataFolder = new File(fixture.directory, "plugins/vMaiopt");
        assertTrue(new File(dataFolder, "config.yml").isFile());
        assertTrue(new File(dataFolder, "logs").isDirectory());
        assertNotNull(fixture.plugin.getCommand("vmaiopt").getExecutor());
        assertTrue(fixture.server.pendingTasks(fixture.plugin) >= 5);
        assertTrue(fixture.output().contains("vMaiopt enabled successfully!"));
        assertTrue(fixture.output().contains("Enabled 6 optimization modules"));

        // close stops the server, and that is the step that disables the plugin.
        fixture.close();
        assertFalse(fixture.plugin.isEnabled());
        // A count of zero shows that disabling cancels every task the plugin scheduled, not only
        // some of them.
        assertEquals(0, fixture.server.pendingTasks(fixture.plugin));
        assertTrue(fixture.output().contains("vMaiopt disabled."));
    }
}
