// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson.util;

import java.util.ArrayList;

/** The options of a select field. */
public class ListBoxModel extends ArrayList<ListBoxModel.Option> {
    private static final long serialVersionUID = 1L;

    /** One option: the name shown and the value submitted. */
    public static final class Option {
        public final String name;
        public final String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public void add(String name, String value) {
        add(new Option(name, value));
    }
}
