// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package jenkins.model;

import hudson.FilePath;
import hudson.model.Descriptor;
import hudson.model.Node;
import hudson.security.Permission;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The one Jenkins controller, on this machine, whose one user holds every permission. */
public class Jenkins extends Node {
    public static final Permission READ = new Permission();
    public static final Permission ADMINISTER = new Permission();
    public static final Permission MANAGE = new Permission();

    private static volatile Jenkins instance;

    private final File root;
    private final Map<Class<?>, Descriptor<?>> descriptors = new HashMap<>();

    /** Starts the controller with its root folder (JENKINS_HOME); it becomes the one instance. */
    public Jenkins(File root) {
        this.root = root;
        instance = this;
    }

    public static Jenkins get() {
        Jenkins jenkins = instance;
        if (jenkins == null) {
            throw new IllegalStateException("Jenkins has not been started");
        }
        return jenkins;
    }

    public static Jenkins getInstanceOrNull() {
        return instance;
    }

    public File getRootDir() {
        return root;
    }

    @Override
    public String getNodeName() {
        return "";
    }

    @Override
    public FilePath getRootPath() {
        return new FilePath(root);
    }

    /** The one descriptor of the class, made on first use as extension discovery would. */
    public synchronized <T extends Descriptor<?>> T getDescriptorByType(Class<T> type) {
        return type.cast(descriptors.computeIfAbsent(type, t -> {
            try {
                return (Descriptor<?>) t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make descriptor " + t.getName(), e);
            }
        }));
    }

    public boolean hasPermission(Permission permission) {
        return true;
    }

    public void checkPermission(Permission permission) {
    }
}
