// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.util;

import java.util.ArrayList;
import java.util.List;

/** The configured properties of a tool. */
public class DescribableList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    public List<T> toList() {
        return new ArrayList<>(this);
    }
}
