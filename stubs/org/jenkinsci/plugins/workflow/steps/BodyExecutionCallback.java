// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package org.jenkinsci.plugins.workflow.steps;

/** Told when a block's body ends. */
public abstract class BodyExecutionCallback {

    public abstract void onSuccess(StepContext context, Object result);

    public abstract void onFailure(StepContext context, Throwable t);

    /** A callback that ends the step of the given context with the body's result. */
    public static BodyExecutionCallback wrap(StepContext stepContext) {
        return new BodyExecutionCallback() {
            @Override
            public void onSuccess(StepContext context, Object result) {
                stepContext.onSuccess(result);
            }

            @Override
            public void onFailure(StepContext context, Throwable t) {
                stepContext.onFailure(t);
            }
        };
    }
}
