/*
 * Checks where PythonVersionCatalog reads its versions from and how it resolves version specs and
 * orders uv versions. The catalog is one shared instance, so each case reloads it after changing
 * properties and the cleanup restores the bundled catalog.
 */
package io.jenkins.plugins.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PythonVersionCatalogTest {

    private static final String FILE = "io.jenkins.plugins.python.versionsFile";
    private static final String URL = "io.jenkins.plugins.python.versionsUrl";
    private static final String FETCH = "io.jenkins.plugins.python.dynamicFetch";

    @TempDir
    Path tmp;

    private final PythonVersionCatalog catalog = PythonVersionCatalog.getInstance();

    /**
     * Fetching is set off rather than cleared: with the property cleared the remote URL is read,
     * as the first case shows.
     */
    @AfterEach
    void restoreTheEmbeddedCatalog() {
        System.clearProperty(FILE);
        System.clearProperty(URL);
        System.setProperty(FETCH, "false");
        catalog.reload();
    }

    private static Path write(Path file, String version) throws Exception {
        return Files.writeString(file, "{\"versions\":{\"" + version + "\":{\"releaseTag\":\"t\",\"platforms\":"
                + "{\"linux-x86_64\":{\"url\":\"u\",\"filename\":\"f\"}}}}}");
    }

    @Test
    void readsItsSourcesInOrder() throws Exception {
        // Makes tmp the Jenkins root, where the catalog looks for python-versions.json and keeps
        // its download cache.
        new Jenkins(tmp.toFile());
        System.setProperty(FILE, write(tmp.resolve("override.json"), "9.1.0").toString());
        Path rootFile = write(tmp.resolve("python-versions.json"), "9.2.0");
        Path remote = write(tmp.resolve("remote.json"), "9.3.0");
        System.setProperty(URL, remote.toUri().toString());
        System.clearProperty(FETCH);
        catalog.reload();
        // The file named by the property wins over both the root file and the URL.
        assertEquals(List.of("9.1.0"), catalog.getAvailableVersions());

        System.clearProperty(FILE);
        catalog.reload();
        assertEquals(List.of("9.2.0"), catalog.getAvailableVersions());

        Files.delete(rootFile);
        catalog.reload();
        assertEquals(List.of("9.3.0"), catalog.getAvailableVersions());
        write(remote, "9.4.0");
        catalog.reload();
        assertEquals(List.of("9.3.0"), catalog.getAvailableVersions(), "the cache is kept for 24 hours");
        Path cache = tmp.resolve("caches/python-tool/versions.json");
        // Backdating the cache by 25 hours, 90,000,000 ms, makes it stale, so the next reload
        // fetches the changed remote.
        cache.toFile().setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        catalog.reload();
        assertEquals(List.of("9.4.0"), catalog.getAvailableVersions());

        System.setProperty(FETCH, "false");
        Files.delete(cache);
        catalog.reload();
        // With fetching off and no cache, the bundled catalog is used, which has a 3.12 build for
        // linux-x86_64.
        assertNotNull(catalog.getDownload("3.12", "linux-x86_64"), "the embedded catalog");
    }

    @Test
    void resolvesVersionSpecsAndSortsUvVersions() throws Exception {
        Path file = Files.writeString(tmp.resolve("catalog.json"), "{\"versions\":{\"3.12.9\":{},\"3.12.10\":{},"
                + "\"3.11.4\":{}},\"uvVersions\":[\"0.4.9\",\"0.10.0\",\"0.5.1\"]}");
        System.setProperty(FILE, file.toString());
        catalog.reload();
        assertEquals("3.12.10", catalog.resolveVersion("latest"));
        // Versions compare numerically, so 3.12.10 beats 3.12.9; a spec is trimmed and a prefix
        // picks the newest match.
        assertEquals("3.12.10", catalog.resolveVersion(" 3.12 "));
        assertEquals("3.11.4", catalog.resolveVersion("3.11.4"));
        // 3.1 is not taken as a prefix of 3.12.10 or 3.11.4, so it comes back unchanged.
        assertEquals("3.1", catalog.resolveVersion("3.1"));
        // uv versions are sorted newest first by number, so 0.10.0 precedes 0.5.1.
        assertEquals(List.of("0.10.0", "0.5.1", "0.4.9"), catalog.getUvVersions());
    }
}
