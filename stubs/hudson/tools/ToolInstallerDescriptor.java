// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.tools;

import hudson.model.Descriptor;

/** Describes a kind of tool installer. */
public abstract class ToolInstallerDescriptor<T extends ToolInstaller> extends Descriptor<T> {

    /** Whether this installer can install the given kind of tool. */
    public boolean isApplicable(Class<? extends ToolInstallation> toolType) {
        return true;
    }
}
