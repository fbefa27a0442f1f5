// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Environment variables, with case-insensitive names. */
public class EnvVars extends TreeMap<String, String> {
    private static final long serialVersionUID = 1L;
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)");

    public EnvVars() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /** Replaces {@code ${NAME}} and {@code $NAME} by their values; unknown names stay as they are. */
    public String expand(String s) {
        if (s == null) {
            return null;
        }
        return VARIABLE.matcher(s).replaceAll(m -> {
            String value = get(m.group(1) != null ? m.group(1) : m.group(2));
            return Matcher.quoteReplacement(value != null ? value : m.group());
        });
    }
}
