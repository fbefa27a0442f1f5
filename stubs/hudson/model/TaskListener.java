// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.model;

import java.io.PrintStream;

/** Where a build step writes its log. */
public interface TaskListener {
    PrintStream getLogger();
}
