package xyz.sydabex.vmaiopt.updater;

/**
 * Compares dotted version numbers part by part, e.g. 1.10.0 is newer than 1.9.2.
 * A missing part counts as 0, and only the leading digits of a part count, so 1.2 equals 1.2.0
 * and 2.0-beta compares as 2.0.
 */
public class VersionComparator {

    /**
     * @return true only when latest is a higher version than current
     */
    public boolean isNewer(String latest, String current) {
        String[] latestParts = latest.trim().split("\\.");
        String[] currentParts = current.trim().split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int difference = Long.compare(part(latestParts, i), part(currentParts, i));
            if (difference != 0) {
                return difference > 0;
            }
        }
        return false;
    }

    private long part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
