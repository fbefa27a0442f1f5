// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.remoting;

import java.io.Serializable;

/** Work that a channel runs on the other side. */
public interface Callable<V, T extends Throwable> extends Serializable {
    V call() throws T;
}
