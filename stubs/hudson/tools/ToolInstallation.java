// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.tools;

import hudson.model.Node;
import hudson.model.TaskListener;
import hudson.util.DescribableList;

import java.io.IOException;
import java.util.List;

/** A tool configured by name, with a home folder or installers. */
public abstract class ToolInstallation {
    private final String name;
    private final String home;
    private final DescribableList<ToolProperty<?>> properties = new DescribableList<>();

    protected ToolInstallation(String name, String home, List<? extends ToolProperty<?>> properties) {
        this.name = name;
        this.home = home;
        if (properties != null) {
            this.properties.addAll(properties);
        }
    }

    public String getName() {
        return name;
    }

    public String getHome() {
        return home;
    }

    public DescribableList<ToolProperty<?>> getProperties() {
        return properties;
    }

    /** The home on the node: the one the first installer installs, else the configured home. */
    public String translateFor(Node node, TaskListener log) throws IOException, InterruptedException {
        for (ToolProperty<?> property : properties) {
            if (property instanceof InstallSourceProperty source && !source.installers.isEmpty()) {
                return source.installers.get(0).performInstallation(this, node, log).getRemote();
            }
        }
        return home;
    }
}
