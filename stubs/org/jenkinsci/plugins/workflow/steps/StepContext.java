// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package org.jenkinsci.plugins.workflow.steps;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The context of one running step, as the stand-in's Pipeline engine gives it: it holds what the step asks
 * for (workspace FilePath, EnvVars, TaskListener, and where given a Launcher, Node or outer
 * EnvironmentExpander), and its block's body runs one command.
 */
public class StepContext {
    private final List<String> body;
    private final List<Object> values;
    private Object result;
    private Throwable failure;

    public StepContext(List<String> body, Object... values) {
        this.body = body;
        this.values = Arrays.asList(values);
    }

    /** The value of the given type, or null when the context has none. */
    public <T> T get(Class<T> key) throws IOException, InterruptedException {
        for (Object value : values) {
            if (key.isInstance(value)) {
                return key.cast(value);
            }
        }
        return null;
    }

    public BodyInvoker newBodyInvoker() {
        return new BodyInvoker(this, body);
    }

    /** Ends the step with a result: for a body, its command's exit code. */
    public void onSuccess(Object result) {
        this.result = result;
    }

    public void onFailure(Throwable t) {
        this.failure = t;
    }

    public Object getResult() {
        return result;
    }

    public Throwable getFailure() {
        return failure;
    }
}
