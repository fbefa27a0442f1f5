// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package org.jenkinsci.plugins.workflow.steps;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.model.TaskListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Runs a block's body: in the stand-in, one command. */
public class BodyInvoker {
    private final StepContext context;
    private final List<String> command;
    private final List<Object> overrides = new ArrayList<>();
    private BodyExecutionCallback callback;

    BodyInvoker(StepContext context, List<String> command) {
        this.context = context;
        this.command = command;
    }

    public BodyInvoker withContext(Object override) {
        overrides.add(override);
        return this;
    }

    public BodyInvoker withCallback(BodyExecutionCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Runs the command in the workspace with exactly the environment that the given expanders leave of the
     * context's EnvVars, writes its output to the listener and reports its exit code to the callback.
     */
    public void start() {
        try {
            EnvVars env = new EnvVars();
            env.putAll(context.get(EnvVars.class));
            for (Object override : overrides) {
                if (override instanceof EnvironmentExpander) {
                    ((EnvironmentExpander) override).expand(env);
                }
            }
            FilePath ws = context.get(FilePath.class);
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            builder.directory(ws != null ? new File(ws.getRemote()) : null);
            builder.environment().clear();
            builder.environment().putAll(env);
            Process process = builder.start();
            process.getInputStream().transferTo(context.get(TaskListener.class).getLogger());
            callback.onSuccess(context, process.waitFor());
        } catch (IOException | InterruptedException e) {
            callback.onFailure(context, e);
        }
    }
}
