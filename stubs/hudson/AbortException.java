// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson;

import java.io.IOException;

/** Ends a build step with a message and no stack trace. */
public class AbortException extends IOException {
    private static final long serialVersionUID = 1L;

    public AbortException(String message) {
        super(message);
    }
}
