// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package org.jenkinsci.plugins.workflow.steps;

/** A Pipeline step as configured in a script. */
public abstract class Step {
    public abstract StepExecution start(StepContext context) throws Exception;
}
