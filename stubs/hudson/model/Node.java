// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.model;

import hudson.FilePath;
import hudson.Launcher;
import hudson.remoting.Callable;
import hudson.remoting.VirtualChannel;

import java.io.File;

/** A machine that runs builds; the stand-in has only the controller, on this machine. */
public abstract class Node {

    public abstract String getNodeName();

    public abstract FilePath getRootPath();

    /** A channel that runs callables in this JVM. */
    public VirtualChannel getChannel() {
        return new VirtualChannel() {
            @Override
            public <V, T extends Throwable> V call(Callable<V, T> callable) throws T {
                return callable.call();
            }
        };
    }

    public Computer toComputer() {
        return new Computer(this);
    }

    public Launcher createLauncher(TaskListener listener) {
        return new Launcher();
    }

    public FilePath createPath(String absolutePath) {
        return new FilePath(new File(absolutePath));
    }
}
