// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.model;

import hudson.EnvVars;

/** An object that can be adapted to a build's environment. */
public interface EnvironmentSpecific<T> {
    T forEnvironment(EnvVars environment);
}
