/*
 * Checks how UvInstaller normalizes version text and builds download URLs for the default host and
 * for mirrors.
 */
package io.jenkins.plugins.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UvInstallerTest {

    private static final String LINUX_ARCHIVE = "uv-x86_64-unknown-linux-gnu.tar.gz";

    @Test
    void normalizesVersions() {
        assertEquals("latest", UvInstaller.normalizeVersion(null));
        assertEquals("latest", UvInstaller.normalizeVersion(" LATEST "));
        assertEquals("0.3.0", UvInstaller.normalizeVersion("v0.3.0"));
        // A leading v is dropped from v0.3.0 but kept in vnext.
        assertEquals("vnext", UvInstaller.normalizeVersion("vnext"));
    }

    @Test
    void buildsDownloadUrlsWithAndWithoutAMirror() {
        String base = UvInstaller.DEFAULT_UV_BASE_URL;
        assertEquals(base + "/latest/download/" + LINUX_ARCHIVE, UvInstaller.buildDownloadUrl(null, "linux-x86_64", null));
        // Without a mirror, null or blank, latest uses /latest/download/ and a fixed version
        // /download/VERSION/ under the default base.
        assertEquals(base + "/download/0.5.11/" + LINUX_ARCHIVE, UvInstaller.buildDownloadUrl("v0.5.11", "linux-x86_64", " "));
        assertEquals("http://m/uv/0.5.11/uv-x86_64-pc-windows-msvc.zip",
                UvInstaller.buildDownloadUrl("0.5.11", "windows-x86_64", "http://m/uv"));
        // A mirror gets a version folder added unless it already ends with that folder, trailing
        // slash ignored; for latest no folder is added.
        assertEquals("http://m/0.5.11/" + LINUX_ARCHIVE, UvInstaller.buildDownloadUrl("0.5.11", "linux-x86_64", "http://m/0.5.11/"));
        assertEquals("http://m/" + LINUX_ARCHIVE, UvInstaller.buildDownloadUrl("latest", "linux-x86_64", "http://m"));
    }

    @Test
    void rejectsAnUnknownPlatform() {
        assertThrows(IllegalArgumentException.class, () -> UvInstaller.buildDownloadUrl("0.5.11", "solaris-sparc", "http://m"));
    }
}
