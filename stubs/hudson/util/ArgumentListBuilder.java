// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The arguments of a command line. */
public class ArgumentListBuilder {
    private final List<String> args = new ArrayList<>();

    public ArgumentListBuilder add(String arg) {
        args.add(arg);
        return this;
    }

    public ArgumentListBuilder add(String... more) {
        args.addAll(Arrays.asList(more));
        return this;
    }

    public List<String> toList() {
        return new ArrayList<>(args);
    }
}
