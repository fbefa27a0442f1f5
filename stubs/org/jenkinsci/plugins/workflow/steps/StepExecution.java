// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package org.jenkinsci.plugins.workflow.steps;

/** One running Pipeline step. */
public abstract class StepExecution {
    private final StepContext context;

    protected StepExecution(StepContext context) {
        this.context = context;
    }

    public StepContext getContext() {
        return context;
    }

    /** Starts the step; true when it is already done. */
    public abstract boolean start() throws Exception;
}
