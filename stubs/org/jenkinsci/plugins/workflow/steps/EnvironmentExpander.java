// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package org.jenkinsci.plugins.workflow.steps;

import hudson.EnvVars;

import java.io.IOException;

/** Changes the environment that a block's body runs with. */
public abstract class EnvironmentExpander {

    public abstract void expand(EnvVars env) throws IOException, InterruptedException;

    /** Applies the original expander, if any, then the subsequent one. */
    public static EnvironmentExpander merge(EnvironmentExpander original, EnvironmentExpander subsequent) {
        if (original == null) {
            return subsequent;
        }
        return new EnvironmentExpander() {
            @Override
            public void expand(EnvVars env) throws IOException, InterruptedException {
                original.expand(env);
                subsequent.expand(env);
            }
        };
    }
}
