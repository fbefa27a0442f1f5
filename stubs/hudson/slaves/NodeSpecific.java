// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.slaves;

import hudson.model.Node;
import hudson.model.TaskListener;

import java.io.IOException;

/** An object that can be adapted to a node. */
public interface NodeSpecific<T> {
    T forNode(Node node, TaskListener log) throws IOException, InterruptedException;
}
