// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.remoting;

import java.io.IOException;

/** The link to the JVM that runs a node. */
public interface VirtualChannel {
    <V, T extends Throwable> V call(Callable<V, T> callable) throws IOException, T, InterruptedException;
}
