// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.tools;

import hudson.model.Descriptor;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;

/** Describes a kind of tool and holds its configured installations. */
public abstract class ToolDescriptor<T extends ToolInstallation> extends Descriptor<T> {
    private T[] installations;

    @SuppressWarnings("unchecked")
    protected ToolDescriptor() {
        // An array of the installation's own type, as the subclass names it.
        Class<?> type = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        installations = (T[]) Array.newInstance(type, 0);
    }

    public T[] getInstallations() {
        return installations.clone();
    }

    @SuppressWarnings("unchecked")
    public void setInstallations(T... installations) {
        this.installations = installations.clone();
    }
}
