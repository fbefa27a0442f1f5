// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package jenkins.security;

import hudson.remoting.Callable;

/** A callable that the controller sends to an agent. */
public abstract class MasterToSlaveCallable<V, T extends Throwable> implements Callable<V, T> {
    private static final long serialVersionUID = 1L;
}
