// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/** Opens URLs; the stand-in has no proxy, so each URL uses its own connection. */
public final class ProxyConfiguration {
    private ProxyConfiguration() {
    }

    public static URLConnection open(URL url) throws IOException {
        return url.openConnection();
    }
}
