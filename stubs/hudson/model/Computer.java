// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.model;

import java.util.Map;

/** The running side of a node. */
public class Computer {
    private final Node node;

    public Computer(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    /** The system properties of the JVM that runs the node: in the stand-in, this one. */
    public Map<Object, Object> getSystemProperties() {
        return System.getProperties();
    }
}
