/*
 * Turns a requested uv version and platform key into an archive name and download URL, then
 * downloads, unpacks and caches the uv binaries under the node's root directory, with a workspace
 * fallback, and can copy them into a Python home. provisionUv chains normalizeVersion,
 * getArchiveFilename and buildDownloadUrl, fetches and extracts the archive, calls
 * flattenAndChmodBinaries, and writes the marker file last. A failed download or unpack therefore
 * leaves no matching marker, and the next call retries. installIntoPythonHome builds on
 * provisionUv, while findExistingUvBinDir and getUvExecutable locate binaries that are already
 * present. Every member is static and the class cannot be instantiated.
 */
package io.jenkins.plugins.python;

import hudson.FilePath;
import hudson.ProxyConfiguration;
import hudson.Util;
import hudson.model.Node;
import hudson.model.TaskListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads and caches pre-compiled Astral uv build binaries from the GitHub release
 * assets or a configured mirror.
 */
@SuppressWarnings({"PMD.LongVariable", "PMD.CommentRequired"})
public final class UvInstaller implements Serializable {

    private static final long serialVersionUID = 1L;

    // Used only when neither the mirror argument nor the uvMirrorUrl system property gives a
    // non-blank value.
    public static final String DEFAULT_UV_BASE_URL = "https://github.com/astral-sh/uv/releases";
    // Holds "version@url"; a cache hit needs this exact text and the expected binary to exist.
    private static final String MARKER_FILENAME = ".installed-uv-version";

    // Maps the platform keys accepted by getArchiveFilename to release archive names; the ".zip"
    // suffix later selects unzip over untar.
    private static final Map<String, String> PLATFORM_ARCHIVES;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("linux-x86_64", "uv-x86_64-unknown-linux-gnu.tar.gz");
        map.put("linux-x86_64-musl", "uv-x86_64-unknown-linux-musl.tar.gz");
        map.put("linux-aarch64", "uv-aarch64-unknown-linux-gnu.tar.gz");
        map.put("linux-aarch64-musl", "uv-aarch64-unknown-linux-musl.tar.gz");
        map.put("linux-armv7", "uv-armv7-unknown-linux-gnueabihf.tar.gz");
        map.put("linux-ppc64le", "uv-powerpc64le-unknown-linux-gnu.tar.gz");
        map.put("linux-s390x", "uv-s390x-unknown-linux-gnu.tar.gz");
        map.put("macos-x86_64", "uv-x86_64-apple-darwin.tar.gz");
        map.put("macos-aarch64", "uv-aarch64-apple-darwin.tar.gz");
        map.put("windows-x86_64", "uv-x86_64-pc-windows-msvc.zip");
        map.put("windows-aarch64", "uv-aarch64-pc-windows-msvc.zip");
        map.put("windows-x86", "uv-i686-pc-windows-msvc.zip");
        // The LinkedHashMap keeps insertion order, and the unmodifiable wrapper stops later code
        // from changing the table.
        PLATFORM_ARCHIVES = Collections.unmodifiableMap(map);
    }

    // No instances; all entry points are static.
    private UvInstaller() {}

    // Null, blank or "latest" in any case yields "latest"; for example "  V0.4.1 " trims to
    // "V0.4.1" and returns "0.4.1", while "vnext" or a lone "v" is returned unchanged because no
    // digit follows the v.
    public static String normalizeVersion(String uvVersion) {
        String clean = Util.fixEmptyAndTrim(uvVersion);
        if (clean == null || "latest".equalsIgnoreCase(clean)) {
            return "latest";
        }
        // Strip 'v' prefix if present, e.g. "v0.3.0" -> "0.3.0"
        if ((clean.startsWith("v") || clean.startsWith("V"))
                && clean.length() > 1
                && Character.isDigit(clean.charAt(1))) {
            return clean.substring(1);
        }
        return clean;
    }

    // An unknown key throws here, so callers such as provisionUv fail before touching the file
    // system.
    public static String getArchiveFilename(String platformKey) {
        String filename = PLATFORM_ARCHIVES.get(platformKey);
        if (filename == null) {
            throw new IllegalArgumentException("[Python Plugin] Unsupported platform for Astral uv: " + platformKey);
        }
        return filename;
    }

    // Mirror precedence is the argument, then the io.jenkins.plugins.python.uvMirrorUrl system
    // property, then the default releases URL; e.g. mirror "M", version "v0.4.1", key linux-x86_64
    // gives "M/0.4.1/uv-x86_64-unknown-linux-gnu.tar.gz".
    public static String buildDownloadUrl(String uvVersion, String platformKey, String customMirrorUrl) {
        String version = normalizeVersion(uvVersion);
        String filename = getArchiveFilename(platformKey);

        String effectiveMirror = Util.fixEmptyAndTrim(customMirrorUrl);
        if (effectiveMirror == null) {
            effectiveMirror = Util.fixEmptyAndTrim(System.getProperty("io.jenkins.plugins.python.uvMirrorUrl"));
        }

        if (effectiveMirror != null) {
            String base = effectiveMirror.endsWith("/") ? effectiveMirror : effectiveMirror + "/";
            if (!"latest".equals(version) && !base.endsWith("/" + version + "/")) {
                return base + version + "/" + filename;
            }
            return base + filename;
        }

        if ("latest".equals(version)) {
            return DEFAULT_UV_BASE_URL + "/latest/download/" + filename;
        }
        return DEFAULT_UV_BASE_URL + "/download/" + version + "/" + filename;
    }

    // Searches bin, then Scripts, then the home itself, accepting either uv or uv.exe in each, and
    // returns the first match; returns null when pythonHome is null, missing or holds no uv.
    public static FilePath findExistingUvBinDir(FilePath pythonHome) throws IOException, InterruptedException {
        if (pythonHome == null || !pythonHome.exists()) {
            return null;
        }

        FilePath unixBin = pythonHome.child("bin");
        if (unixBin.child("uv").exists() || unixBin.child("uv.exe").exists()) {
            return unixBin;
        }

        FilePath winScripts = pythonHome.child("Scripts");
        if (winScripts.child("uv.exe").exists() || winScripts.child("uv").exists()) {
            return winScripts;
        }

        if (pythonHome.child("uv.exe").exists() || pythonHome.child("uv").exists()) {
            return pythonHome;
        }

        return null;
    }

    // Prefers uv.exe on non-Unix, then uv, then uv.exe; if neither exists it returns the
    // OS-appropriate name without checking it.
    public static FilePath getUvExecutable(FilePath uvBinDir, boolean isUnix) throws IOException, InterruptedException {
        FilePath winExe = uvBinDir.child("uv.exe");
        FilePath unixExe = uvBinDir.child("uv");
        if (!isUnix && winExe.exists()) {
            return winExe;
        }
        if (unixExe.exists()) {
            return unixExe;
        }
        if (winExe.exists()) {
            return winExe;
        }
        return isUnix ? unixExe : winExe;
    }

    public static FilePath provisionUv(
            Node node,
            FilePath workspaceFallback,
            TaskListener log,
            String uvVersion,
            String customMirrorUrl)
            throws IOException, InterruptedException {

        // An unsupported platform key makes getArchiveFilename throw inside buildDownloadUrl,
        // before any directory is created.
        String platformKey = PlatformUtils.detectPlatformKey(node, log);
        String resolvedVersion = normalizeVersion(uvVersion);
        String downloadUrl = buildDownloadUrl(resolvedVersion, platformKey, customMirrorUrl);
        String filename = getArchiveFilename(platformKey);

        // Node root wins, then the caller's fallback; with neither there is nowhere to install.
        FilePath rootDir = node != null ? node.getRootPath() : null;
        if (rootDir == null) {
            rootDir = workspaceFallback;
        }
        if (rootDir == null) {
            throw new IOException("[Python Plugin] Cannot determine agent root or workspace directory to install uv.");
        }

        // One directory per version and platform, so versions coexist; "latest" always maps to the
        // same directory and marker text, so a cached latest is reused, not re-downloaded.
        FilePath installDir = rootDir
                .child("tools")
                .child("io.jenkins.plugins.python.UvInstaller")
                .child("uv-" + resolvedVersion + "-" + platformKey);
        FilePath marker = installDir.child(MARKER_FILENAME);
        // Includes the URL, so switching mirror for the same version fails the marker comparison
        // and forces a fresh download.
        String markerContent = resolvedVersion + "@" + downloadUrl;

        // Here Windows is decided from the platform key, whereas installIntoPythonHome decides it
        // from python.exe in the Python home.
        boolean isWin = platformKey.startsWith("windows-");
        FilePath expectedBinary = installDir.child(isWin ? "uv.exe" : "uv");

        // Check if already installed
        if (marker.exists() && expectedBinary.exists()) {
            // A read failure or a marker mismatch both fall through to the download path below.
            try {
                String existing = marker.readToString().trim();
                if (existing.equals(markerContent)) {
                    if (log != null) {
                        log.getLogger()
                                .println("[Python Plugin] Astral uv (" + resolvedVersion
                                        + ") is already cached at: " + installDir.getRemote());
                    }
                    return installDir;
                }
            } catch (IOException ignore) {
                // Proceed with re-download; an interrupt goes up and stops the build
            }
        }

        if (log != null) {
            log.getLogger()
                    .println("[Python Plugin] Provisioning Astral uv (" + resolvedVersion + ") for " + platformKey
                            + " from: " + downloadUrl);
        }

        // The directory must exist before the temporary archive is written into it.
        installDir.mkdirs();

        // The "uv-download-" prefix keeps the temporary archive name apart from the extracted
        // binaries.
        FilePath tempArchive = installDir.child("uv-download-" + filename);
        try {
            URL url = new URL(downloadUrl);
            // ProxyConfiguration.open applies the Jenkins proxy settings; the timeouts are 30 s to
            // connect and 120 s per read.
            URLConnection conn = ProxyConfiguration.open(url);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(120000);

            try (InputStream in = conn.getInputStream()) {
                tempArchive.copyFrom(in);
            }

            // The archive format follows the suffix from PLATFORM_ARCHIVES: zip for Windows
            // entries, gzip tar for the rest.
            if (filename.endsWith(".zip")) {
                tempArchive.unzip(installDir);
            } else {
                tempArchive.untar(installDir, FilePath.TarCompression.GZIP);
            }
        } finally {
            // Runs on success and on failure, so the archive never remains in the cache directory.
            if (tempArchive.exists()) {
                tempArchive.delete();
            }
        }

        // Must run before the marker is written, because the cache check looks for the binary at
        // the top of installDir.
        flattenAndChmodBinaries(installDir, !isWin);

        // Written last, so only a fully extracted install can count as cached.
        marker.write(markerContent, "UTF-8");
        if (log != null) {
            log.getLogger().println("[Python Plugin] Successfully provisioned Astral uv at: "
                    + installDir.getRemote());
        }

        return installDir;
    }

    public static void installIntoPythonHome(
            FilePath pyHome,
            Node node,
            TaskListener log,
            String uvVersion,
            String customMirrorUrl)
            throws IOException, InterruptedException {

        // Passes pyHome as the fallback, so without a node root the cache lands under
        // pyHome/tools.
        FilePath uvInstallDir = provisionUv(node, pyHome, log, uvVersion, customMirrorUrl);

        // Windows is inferred from python.exe in the home, choosing Scripts and .exe names;
        // otherwise bin and plain names.
        boolean isWin = pyHome.child("python.exe").exists();
        FilePath targetBinDir = isWin ? pyHome.child("Scripts") : pyHome.child("bin");

        if (!targetBinDir.exists()) {
            targetBinDir.mkdirs();
        }

        String[] binaries = isWin
                ? new String[] {"uv.exe", "uvx.exe", "uvw.exe"}
                : new String[] {"uv", "uvx", "uvw"};

        // Binaries absent from the cache are skipped silently; present ones overwrite any copy
        // already in the target directory.
        for (String binName : binaries) {
            FilePath src = uvInstallDir.child(binName);
            if (src.exists()) {
                FilePath dst = targetBinDir.child(binName);
                src.copyTo(dst);
                if (!isWin) {
                    try {
                        // Mode-setting failures are ignored and the copied file is kept.
                        dst.chmod(0755);
                    } catch (IOException | InterruptedException ignored) {
                        // Ignore chmod failure
                    }
                }
            }
        }
    }

    // Lifts binaries only when the primary one is missing at the top level, searching just the
    // immediate subdirectories; a later subdirectory overwrites an earlier one's file of the same
    // name.
    static void flattenAndChmodBinaries(FilePath installDir, boolean isUnix)
            throws IOException, InterruptedException {
        String[] binaryNames = isUnix
                ? new String[] {"uv", "uvx", "uvw"}
                : new String[] {"uv.exe", "uvx.exe", "uvw.exe"};

        // Binaries may sit in a sub-directory of the archive; copy them up into installDir
        FilePath primaryExe = installDir.child(binaryNames[0]);
        if (!primaryExe.exists()) {
            List<FilePath> subDirs = installDir.listDirectories();
            for (FilePath subDir : subDirs) {
                for (String binName : binaryNames) {
                    FilePath candidate = subDir.child(binName);
                    if (candidate.exists()) {
                        FilePath dest = installDir.child(binName);
                        candidate.copyTo(dest);
                    }
                }
            }
        }

        // Apply CHMOD 0755 to unix executables
        if (isUnix) {
            // Octal 0755 gives the owner read, write and execute, and everyone else read and
            // execute.
            for (String binName : binaryNames) {
                FilePath bin = installDir.child(binName);
                if (bin.exists()) {
                    try {
                        bin.chmod(0755);
                    } catch (IOException | InterruptedException ignored) {
                        // Silently ignore
                    }
                }
            }
        }
    }
}
