// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.tools;

/** A property configured on a tool installation. */
public abstract class ToolProperty<T extends ToolInstallation> {
}
