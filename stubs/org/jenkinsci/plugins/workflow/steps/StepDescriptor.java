// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package org.jenkinsci.plugins.workflow.steps;

import hudson.model.Descriptor;

import java.util.Set;

/** Describes a Pipeline step: its function name, whether it takes a block, what context it needs. */
public abstract class StepDescriptor extends Descriptor<Step> {

    public abstract String getFunctionName();

    public boolean takesImplicitBlockArgument() {
        return false;
    }

    public abstract Set<? extends Class<?>> getRequiredContext();
}
