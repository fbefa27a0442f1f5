/*
 * Declares a Python tool installation that Jenkins can configure globally and resolve per node and
 * per build environment. Names and homes are trimmed, and blank values become null. forNode and
 * forEnvironment each return a fresh copy, with the home translated for a node or with its
 * variables expanded. buildEnvVars exports Python variables and puts the home's binary directories
 * in front of PATH, and getExecutable builds the interpreter path from the home and the launcher's
 * platform. DescriptorImpl loads saved installations when it is constructed and saves them each
 * time the list is replaced.
 */
package io.jenkins.plugins.python;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.EnvVars;
import hudson.Extension;
import hudson.Launcher;
import hudson.Util;
import hudson.model.EnvironmentSpecific;
import hudson.model.Node;
import hudson.model.TaskListener;
import hudson.slaves.NodeSpecific;
import hudson.tools.ToolDescriptor;
import hudson.tools.ToolInstallation;
import hudson.tools.ToolProperty;

import java.io.IOException;
import java.util.List;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;

@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public class PythonInstallation
        extends ToolInstallation
        implements NodeSpecific<PythonInstallation>, EnvironmentSpecific<PythonInstallation> {

    @DataBoundConstructor
    public PythonInstallation(String name, String home, List<? extends ToolProperty<?>> properties) {
        // Util.fixEmptyAndTrim turns blank strings into null, which buildEnvVars and getExecutable
        // treat as having no home.
        super(Util.fixEmptyAndTrim(name), Util.fixEmptyAndTrim(home), properties);
    }

    @Override
    public PythonInstallation forNode(@NonNull Node node, TaskListener log)
            throws IOException, InterruptedException {
        // translateFor resolves the home for this node through the tool's node-specific settings,
        // and the original instance stays unchanged.
        return new PythonInstallation(getName(), translateFor(node, log), getProperties().toList());
    }

    @Override
    public PythonInstallation forEnvironment(EnvVars environment) {
        // expand replaces ${VAR} references in the home with values from the given build
        // environment.
        return new PythonInstallation(
                getName(), environment.expand(getHome()), getProperties().toList());
    }

    public void buildEnvVars(EnvVars env) {
        String home = getHome();
        // Without a home, the environment, including PATH, is left untouched.
        if (home == null || home.isEmpty()) {
            return;
        }

        // Standard Python environment variables
        env.put("PYTHONHOME", home);
        env.put("PYTHON_HOME", home);
        // The value "1" makes Python write its output unbuffered, so lines show up in the build
        // log as they are printed.
        env.put("PYTHONUNBUFFERED", "1");

        // Update PATH
        boolean isWin = home.contains("\\") || (home.length() > 1 && home.charAt(1) == ':');
        // The platform is guessed from the home string: a backslash, or a colon at index 1 as in a
        // drive letter, means Windows. For example, "C:\Python312" with PATH "X" becomes
        // "C:\Python312;C:\Python312\Scripts;X", and "/opt/py" becomes "/opt/py/bin:X". An empty
        // or absent PATH gets no trailing separator.
        String path = env.get("PATH");
        if (isWin) {
            String winScripts = home + "\\Scripts";
            String newPath = home + ";" + winScripts + ((path != null && !path.isEmpty()) ? ";" + path : "");
            env.put("PATH", newPath);
        } else {
            String binUnix = home + "/bin";
            String newPath = binUnix + ((path != null && !path.isEmpty()) ? ":" + path : "");
            env.put("PATH", newPath);
        }
    }

    public String getExecutable(Launcher launcher) throws IOException, InterruptedException {
        String home = getHome();
        if (home == null || home.isEmpty()) {
            // Without a home, the bare command name is returned, so the process lookup falls to
            // PATH.
            return launcher.isUnix() ? "python3" : "python.exe";
        }
        // Unlike buildEnvVars, this takes the platform from the launcher, and the Unix path is
        // always bin/python3, with no check that it exists.
        if (launcher.isUnix()) {
            return home + "/bin/python3";
        } else {
            return home + "\\python.exe";
        }
    }

    @Extension
    @Symbol("python")
    public static class DescriptorImpl extends ToolDescriptor<PythonInstallation> {

        public DescriptorImpl() {
            // load restores the installations saved by earlier setInstallations calls.
            load();
        }

        @NonNull
        @Override
        public String getDisplayName() {
            return "Python";
        }

        @Override
        public PythonInstallation[] getInstallations() {
            return super.getInstallations();
        }

        @Override
        public void setInstallations(PythonInstallation... installations) {
            super.setInstallations(installations);
            // save persists the new list, so the next load on construction sees it.
            save();
        }
    }
}
