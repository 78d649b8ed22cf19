package xyz.sydabex.vmaiopt.updater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client for the Modrinth API to fetch plugin version information.
 * Uses HttpURLConnection for HTTP requests (no external HTTP libraries required).
 * Parses JSON responses using simple string parsing.
 */
public class ModrinthAPI {

    private static final Logger LOGGER = Logger.getLogger(ModrinthAPI.class.getName());
    
    private static final String API_BASE_URL = "https://api.modrinth.com/v2";
    private static final String PROJECT_ID = "Bx3ffxDi";
    /**
     * Applied separately to connect and read, so one stalled request can block its thread for
     * about 20 seconds.
     */
    private static final int TIMEOUT_MS = 10000;
    private static final String USER_AGENT = "vMaiopt-Updater/1.0";
    
    /**
     * Fetch the latest version information from Modrinth using the default project ID.
     *
     * @return VersionInfo containing version details, or null if fetch failed
     */
    public VersionInfo fetchLatestVersion() {
        return fetchLatestVersion(PROJECT_ID);
    }

    /**
     * Fetch the latest version information from Modrinth for a specific project ID.
     *
     * @param projectId The Modrinth project ID to check
     * @return VersionInfo containing version details, or null if fetch failed
     */
    public VersionInfo fetchLatestVersion(String projectId) {
        // A blank ID is a caller error and throws; network and parse failures return null instead.
        if (projectId == null || projectId.trim().isEmpty()) {
            throw new IllegalArgumentException("Project ID cannot be null or empty");
        }
        
        String urlString = API_BASE_URL + "/project/" + projectId + "/version";
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept", "application/json");

            int responseCode = conn.getResponseCode();
            // Any status other than 200 yields null rather than an exception.
            if (responseCode != 200) {
                LOGGER.warning("Modrinth API returned HTTP " + responseCode);
                return null;
            }

            return parseVersionInfo(readResponse(conn));

        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to fetch version from Modrinth", e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early returns and the IOException case.
                conn.disconnect();
            }
        }
    }
    
    /**
     * Read the response body from the HTTP connection.
     */
    private String readResponse(HttpURLConnection conn) throws IOException {
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so lines are joined with no separator; JSON
                // whitespace between tokens does not matter.
                response.append(line);
            }
        }
        return response.toString();
    }
    
    /**
     * Parse version information from JSON response.
     * Takes the first version from the array (latest version).
     */
    private VersionInfo parseVersionInfo(String json) {
        try {
            // Extract version_number
            String versionNumber = extractStringValue(json, "version_number");
            // version_number is the only required field; without it the whole result is null.
            if (versionNumber == null) {
                return null;
            }
            
            // Extract name (optional)
            String name = extractStringValue(json, "name");
            
            // Extract download URL (optional)
            String downloadUrl = extractDownloadUrl(json);
            
            // The name falls back to the version number, so a VersionInfo built here never has a
            // null name.
            return new VersionInfo(versionNumber, name != null ? name : versionNumber, downloadUrl);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to parse version info", e);
            return null;
        }
    }
    
    /**
     * Extract a string value from JSON by key.
     */
    private String extractStringValue(String json, String key) {
        // Takes the first quoted match of the key in the whole text, then the string between the
        // next two quotes after the colon. For example, "version_number":"1.2.0" gives 1.2.0.
        String searchKey = "\"" + key + "\"";
        int keyIndex = json.indexOf(searchKey);
        if (keyIndex == -1) return null;
        
        int colonIndex = json.indexOf(':', keyIndex);
        if (colonIndex == -1) return null;
        
        int quoteStart = json.indexOf('"', colonIndex);
        if (quoteStart == -1) return null;
        
        int quoteEnd = json.indexOf('"', quoteStart + 1);
        if (quoteEnd == -1) return null;
        
        return json.substring(quoteStart + 1, quoteEnd);
    }
    
    /**
     * Extract download URL from files array.
     */
    private String extractDownloadUrl(String json) {
        // Look for "files":[{"url":"..."}]
        String filesKey = "\"files\"";
        int filesIndex = json.indexOf(filesKey);
        if (filesIndex == -1) return null;
        
        // The first "url" after "files" is the first file's URL.
        int urlIndex = json.indexOf("\"url\"", filesIndex);
        if (urlIndex == -1) return null;
        
        // The substring starts at that key, so extractStringValue cannot pick up an earlier "url"
        // elsewhere in the response.
        return extractStringValue(json.substring(urlIndex), "url");
    }
    
    /**
     * Container for version information.
     */
    public static class VersionInfo {
        /**
         * Immutable; downloadUrl may be null when no files entry was found.
         */
        private final String versionNumber;
        private final String name;
        private final String downloadUrl;
        
        public VersionInfo(String versionNumber, String name, String downloadUrl) {
            this.versionNumber = versionNumber;
            this.name = name;
            this.downloadUrl = downloadUrl;
        }
        
        public String getVersionNumber() {
            return versionNumber;
        }
        
        public String getName() {
            return name;
        }
        
        public String getDownloadUrl() {
            return downloadUrl;
        }
    }
}
