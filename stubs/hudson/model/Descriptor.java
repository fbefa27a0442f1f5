// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.model;

/** Describes a configurable kind of object; the stand-in keeps configuration in memory only. */
public abstract class Descriptor<T> {

    public abstract String getDisplayName();

    /** Restores saved configuration: the stand-in saves none. */
    public synchronized void load() {
    }

    /** Saves configuration: the stand-in keeps it in memory only. */
    public synchronized void save() {
    }
}
