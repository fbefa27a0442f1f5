/*
 * Turns a command line into step options, installer options and named tools, then runs one
 * WithPythonStep with a shell command as its body and returns the outcome as an exit code. The
 * tools go to the PythonInstallation descriptor before the step is configured and started. The
 * step and each installer get their options through set, which matches setters by name.
 */
package io.jenkins.plugins.python;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.model.TaskListener;
import hudson.tools.InstallSourceProperty;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.steps.StepContext;

/**
 * Runs one {@code withPython} block from the command line, playing the host's part: it starts the stand-in
 * Jenkins with its root at {@code $JENKINS_HOME} (else {@code target/jenkins-home}), registers the given
 * Python tools, and runs the step with the body after {@code --} as a shell command in the workspace.
 */
public final class WithPythonExample {

    private static final String USAGE = "Usage: [name=value ...] [--tool NAME=HOME | --tool NAME=install:ID ...]"
            + " [installer.name=value ...] -- COMMAND";

    private WithPythonExample() {
    }

    public static void main(String[] args) throws Exception {
        System.exit(run(System.out, args));
    }

    /** Runs the step; gives the body's exit code, 1 when the step fails and 2 for a usage error. */
    public static int run(PrintStream out, String... args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>();
        Map<String, String> installerOptions = new LinkedHashMap<>();
        Map<String, String> tools = new LinkedHashMap<>();
        int i = 0;
        // Stops at the first -- without consuming it, so afterwards i indexes the separator, or
        // equals args.length when there is none.
        for (; i < args.length && !"--".equals(args[i]); i++) {
            String[] pair = args[i].split("=", 2);
            // A trailing --tool with nothing after it is not taken here; it splits into one part
            // and ends as a usage error.
            if ("--tool".equals(args[i]) && i + 1 < args.length) {
                pair = args[++i].split("=", 2);
                tools.put(pair[0], pair.length > 1 ? pair[1] : "");
            } else if (pair.length < 2) {
                out.println(USAGE);
                return 2;
            } else if (pair[0].startsWith("installer.")) {
                installerOptions.put(pair[0].substring("installer.".length()), pair[1]);
            } else {
                options.put(pair[0], pair[1]);
            }
        }
        // At least one word must follow --: for {home=/x, --}, i is 1 and the length is 2, so the
        // usage is printed and 2 returned.
        if (i + 1 >= args.length) {
            out.println(USAGE);
            return 2;
        }
        String home = System.getenv("JENKINS_HOME");
        Jenkins jenkins = new Jenkins(new File(home != null ? home : "target/jenkins-home").getAbsoluteFile());

        // Tools are registered as an administrator would in the tool configuration.
        List<PythonInstallation> installations = new ArrayList<>();
        for (Map.Entry<String, String> tool : tools.entrySet()) {
            if (tool.getValue().startsWith("install:")) {
                // Each install: tool gets its own installer from the text after the prefix, all of
                // them get the same installer. options, and the tool's home stays null.
                PythonInstaller installer = new PythonInstaller(tool.getValue().substring("install:".length()));
                if (!set(installer, installerOptions, out)) {
                    return 2;
                }
                installations.add(new PythonInstallation(tool.getKey(), null,
                        List.of(new InstallSourceProperty(List.of(installer)))));
            } else {
                installations.add(new PythonInstallation(tool.getKey(), tool.getValue(), List.of()));
            }
        }
        jenkins.getDescriptorByType(PythonInstallation.DescriptorImpl.class)
                .setInstallations(installations.toArray(new PythonInstallation[0]));

        // version goes to the constructor, null when absent, and is removed first so that set does
        // not look for a setter for it.
        WithPythonStep step = new WithPythonStep(options.remove("version"));
        if (!set(step, options, out)) {
            return 2;
        }
        FilePath workspace = jenkins.getRootPath().child("workspace");
        workspace.mkdirs();
        EnvVars env = new EnvVars();
        env.putAll(System.getenv());
        TaskListener listener = () -> out;
        // Words after -- are joined with single spaces and run by sh -c, so a command may be one
        // quoted argument or several words.
        String body = String.join(" ", List.of(args).subList(i + 1, args.length));
        StepContext context = new StepContext(List.of("sh", "-c", body), workspace, env, listener);
        try {
            // start returns something that must be started in turn to run the body; an exception
            // from either call gives 1 with its message.
            step.start(context).start();
        } catch (Exception e) {
            out.println(e.getMessage());
            return 1;
        }
        if (context.getFailure() != null) {
            out.println(context.getFailure().getMessage());
            return 1;
        }
        return (Integer) context.getResult();
    }

    /** Sets each option through the target's setter of that name, as a form or a Pipeline script would. */
    private static boolean set(Object target, Map<String, String> options, PrintStream out)
            throws ReflectiveOperationException {
        for (Map.Entry<String, String> option : options.entrySet()) {
            Method setter = null;
            // Scans all public methods, inherited ones included, for a one-argument setter whose
            // name matches set plus the key ignoring case; if several match, the last one seen
            // wins.
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equalsIgnoreCase("set" + option.getKey()) && method.getParameterCount() == 1) {
                    setter = method;
                }
            }
            if (setter == null) {
                out.println("Unknown option: " + option.getKey());
                return false;
            }
            // A boolean setter gets true only for the text true in any case, and false for
            // anything else; every other setter is passed the raw string.
            boolean flag = setter.getParameterTypes()[0] == boolean.class;
            setter.invoke(target, flag ? (Object) Boolean.parseBoolean(option.getValue()) : option.getValue());
        }
        return true;
    }
}
