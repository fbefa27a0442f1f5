// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.tools;

import hudson.FilePath;
import hudson.model.Node;
import hudson.model.TaskListener;

import java.io.IOException;

/** Installs a tool on a node. */
public abstract class ToolInstaller {
    /** The label says which nodes the installer serves; the stand-in has one node, so it is not kept. */
    protected ToolInstaller(String label) {
    }

    /** Installs the tool on the node and gives its home. */
    public abstract FilePath performInstallation(ToolInstallation tool, Node node, TaskListener log)
            throws IOException, InterruptedException;

    /** The folder a tool is installed in: {@code <node root>/tools/<installation class>/<installation name>}. */
    protected final FilePath preferredLocation(ToolInstallation tool, Node node) {
        return node.getRootPath().child("tools").child(tool.getClass().getName()).child(tool.getName());
    }
}
