// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.tools;

import java.util.ArrayList;
import java.util.List;

/** Says which installers put a tool on a node that lacks it. */
public class InstallSourceProperty extends ToolProperty<ToolInstallation> {
    final List<ToolInstaller> installers;

    public InstallSourceProperty(List<? extends ToolInstaller> installers) {
        this.installers = new ArrayList<>(installers);
    }
}
