/*
 * Serves a version listing over HTTPS from a local service. It checks that the plugin's update
 * check announces a higher listed version, and that once the listing shows its own 1.0.0, the
 * update flag is off and the latest version reads 1.0.0. A second test fixes the rules of the
 * version comparison.
 */
package xyz.sydabex.vmaiopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.Test;

import standin.VersionService;
import xyz.sydabex.vmaiopt.updater.VersionComparator;

class UpdateCheckTest {

    /**
     * Builds the JSON the service returns under a project key: the given version first with one
     * download file, then an older 0.9.0 entry with none.
     */
    private static String listing(String version) {
        return "{\"Bx3ffxDi\": [{\"version_number\": \"" + version + "\", \"name\": \"vMaiopt\","
            + " \"date_published\": \"2026-12-01T00:00:00Z\", \"files\": [{\"url\": \"https://cdn.example/v.jar\"}]},"
            + " {\"version_number\": \"0.9.0\", \"date_published\": \"2026-01-01T00:00:00Z\", \"files\": []}]}";
    }

    @Test
    void theCheckAnnouncesANewerVersionListedByTheServiceAndNotTheSameOne() throws Exception {
        Path versions = Files.createTempFile("versions", ".json");
        Files.writeString(versions, listing("99.0.0"));
        // The test JVM resolves the service's host to 127.0.0.1 and trusts this key store (pom.xml)
        HttpsServer service = VersionService.start(new File(System.getProperty("javax.net.ssl.trustStore")), versions, 443);
        try (StandInFixture fixture = new StandInFixture()) {
            // After the ticks, the message shows up asynchronously, so the loop polls the output
            // every 50 ms for up to 100 rounds, about five seconds.
            fixture.server.advance(6000);
            for (int i = 0; i < 100 && !fixture.output().contains("Update available!"); i++) {
                Thread.sleep(50);
            }
            assertTrue(fixture.output().contains("Update available! Current: 1.0.0, Latest: 99.0.0"));

            Files.writeString(versions, listing("1.0.0"));
            fixture.plugin.getUpdateChecker().checkNow();
            assertFalse(fixture.plugin.getUpdateChecker().hasUpdateAvailable());
            assertEquals("1.0.0", fixture.plugin.getUpdateChecker().getLatestVersion());
        } finally {
            // Stopped in finally so the listener on port 443 is released even when an assertion
            // fails.
            service.stop(0);
        }
    }

    @Test
    void versionComparatorRules() {
        VersionComparator comparator = new VersionComparator();
        // Parts compare as numbers, so 10 beats 9; a missing part acts as zero, so 1.0.1 beats 1.0
        // but 1.0 does not beat 1.0.0.
        assertTrue(comparator.isNewer("1.10.0", "1.9.2"));
        assertTrue(comparator.isNewer("2.0", "1.9.9"));
        assertTrue(comparator.isNewer("1.0.1", "1.0"));
        assertFalse(comparator.isNewer("1.0.0", "1.0.0"));
        assertFalse(comparator.isNewer("1.0", "1.0.0"));
        assertFalse(comparator.isNewer("1.9.2", "1.10.0"));
        // A suffix such as -beta does not make 2.0 newer than 2.0.0.
        assertFalse(comparator.isNewer("2.0-beta", "2.0.0"));
    }
}
