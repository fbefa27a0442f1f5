// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson;

/** String helpers. */
public final class Util {
    private Util() {
    }

    /** Trims the string; gives null for null or a blank string. */
    public static String fixEmptyAndTrim(String s) {
        if (s == null) {
            return null;
        }
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
