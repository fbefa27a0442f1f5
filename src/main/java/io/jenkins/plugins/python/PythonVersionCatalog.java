/*
 * Keeps the list of standalone Python releases and uv versions in one process-wide instance, which
 * is loaded on the first getInstance call. Loading tries sources in a fixed order and stops at the
 * first one that parses: a file named by a system property, python-versions.json in the Jenkins
 * root, a disk cache refreshed from a remote URL at most once a day, and a versions.json resource
 * next to the class. Releases are kept newest first, which lets resolveVersion turn "latest" or a
 * prefix into a concrete version and lets getDownload return the archive for a platform. reload
 * and most public readers synchronize on the instance.
 */
package io.jenkins.plugins.python;

import hudson.ProxyConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * In-memory loader and resolver of the standalone Python package catalog.
 * Loads mapping of supported Python version tags, platforms, and download URLs.
 */
public final class PythonVersionCatalog implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(PythonVersionCatalog.class.getName());

    /**
     * Used when the io.jenkins.plugins.python.versionsUrl system property is unset.
     */
    public static final String DEFAULT_REMOTE_URL =
            "https://raw.githubusercontent.com/jenkinsci/python-tool-plugin/catalog/versions.json";

    private static final long CACHE_TTL_MS = 24 * 60 * 60 * 1000L; // 24 hours

    /**
     * volatile, so the double-checked locking in getInstance never publishes a partly built
     * catalog.
     */
    private static volatile PythonVersionCatalog instance;

    /**
     * Keyed by version string. After sortReleasesNewestFirst, iteration order runs newest first,
     * and resolveVersion and getLatestVersion rely on that.
     */
    private final Map<String, PythonRelease> releases = new LinkedHashMap<>();
    /**
     * Sorted newest first and used only to fill the uv dropdown.
     */
    private final List<String> uvVersions = new ArrayList<>();

    /**
     * One archive for one platform. The size is in bytes, and the installer divides it by 1024
     * twice for MB. The filename is what a mirror URL is built from.
     */
    public static class PlatformDownload implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String url;
        private final long size;
        private final String filename;

        public PlatformDownload(String url, long size, String filename) {
            this.url = url;
            this.size = size;
            this.filename = filename;
        }

        public String getUrl() {
            return url;
        }

        public long getSize() {
            return size;
        }

        public String getFilename() {
            return filename;
        }
    }

    /**
     * A catalog version with its release tag and its downloads keyed by platform key.
     */
    public static class PythonRelease implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String version;
        private final String releaseTag;
        private final Map<String, PlatformDownload> platforms = new LinkedHashMap<>();

        public PythonRelease(String version, String releaseTag) {
            this.version = version;
            this.releaseTag = releaseTag;
        }

        public String getVersion() {
            return version;
        }

        public String getReleaseTag() {
            return releaseTag;
        }

        public Map<String, PlatformDownload> getPlatforms() {
            // Read-only view; addPlatform is the only way to change entries.
            return Collections.unmodifiableMap(platforms);
        }

        public PlatformDownload getPlatform(String platformKey) {
            return platforms.get(platformKey);
        }

        public void addPlatform(String platformKey, PlatformDownload download) {
            // A repeated platform key replaces the earlier download.
            platforms.put(platformKey, download);
        }
    }

    public static PythonVersionCatalog getInstance() {
        // The first caller builds the instance and runs the whole load, which may include a
        // network fetch.
        if (instance == null) {
            synchronized (PythonVersionCatalog.class) {
                if (instance == null) {
                    instance = new PythonVersionCatalog();
                }
            }
        }
        return instance;
    }

    private PythonVersionCatalog() {
        loadCatalog();
    }

    /** Reloads the catalog from its sources. */
    public synchronized void reload() {
        // Both collections are emptied first, so the new load does not merge with old data.
        // Synchronized readers wait until loading ends.
        releases.clear();
        uvVersions.clear();
        loadCatalog();
    }

    private void loadCatalog() {
        // 1. System property override path
        String overridePath = System.getProperty("io.jenkins.plugins.python.versionsFile");
        if (overridePath != null && !overridePath.trim().isEmpty()) {
            File customFile = new File(overridePath.trim());
            // If the file is missing or fails to parse, the next source is tried.
            if (customFile.isFile() && loadFromFile(customFile)) {
                LOGGER.log(Level.INFO, "[Python Plugin] Loaded Python version catalog from configured override: "
                        + customFile.getAbsolutePath());
                return;
            }
        }

        Jenkins jenkins = Jenkins.getInstanceOrNull();
        // Without a Jenkins instance, only the classpath resource is used.
        if (jenkins != null) {
            // 2. Custom JENKINS_HOME/python-versions.json
            File rootFile = new File(jenkins.getRootDir(), "python-versions.json");
            if (rootFile.isFile() && loadFromFile(rootFile)) {
                LOGGER.log(Level.INFO, "[Python Plugin] Loaded Python version catalog from JENKINS_HOME override: "
                        + rootFile.getAbsolutePath());
                return;
            }

            // 3. Remote cache with automatic 24hr refresh
            File cacheDir = new File(new File(jenkins.getRootDir(), "caches"), "python-tool");
            File cachedFile = new File(cacheDir, "versions.json");

            boolean dynamicFetchEnabled = !"false".equalsIgnoreCase(System
                    .getProperty("io.jenkins.plugins.python.dynamicFetch"));
            if (dynamicFetchEnabled) {
                // A refresh happens when the cache is missing or older than the TTL. For example,
                // a file last modified 25 hours ago is refetched.
                boolean needsRefresh = !cachedFile.exists()
                        || (System.currentTimeMillis() - cachedFile.lastModified()) > CACHE_TTL_MS;
                if (needsRefresh) {
                    fetchRemoteCatalog(cachedFile);
                }
            }

            // A stale cache is still used when the fetch failed, because a failed fetch neither
            // deletes nor touches the file.
            if (cachedFile.isFile() && loadFromFile(cachedFile)) {
                LOGGER.log(Level.FINE, "[Python Plugin] Loaded Python version catalog from local disk cache: "
                        + cachedFile.getAbsolutePath());
                return;
            }
        }

        // 4. Embedded classpath default fallback
        loadFromClasspath();
    }

    private void fetchRemoteCatalog(File cacheDestination) {
        String remoteUrl =
                System.getProperty("io.jenkins.plugins.python.versionsUrl", DEFAULT_REMOTE_URL);
        try {
            LOGGER.log(Level.INFO, "[Python Plugin] Refreshing Python versions catalog from: " + remoteUrl);
            URL url = new URL(remoteUrl);
            URLConnection conn = ProxyConfiguration.open(url);
            // Timeouts are 8 seconds to connect and 15 seconds per read, in milliseconds.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            try (InputStream in = conn.getInputStream()) {
                String content = IOUtils.toString(in, StandardCharsets.UTF_8);
                // Test valid JSON before saving to cache
                JSONObject root = JSONObject.fromObject(content);
                // Only a response with a non-empty "versions" object replaces the cache, so a bad
                // reply keeps the old file. Its old timestamp then makes the next load try again.
                if (root.has("versions") && !root.getJSONObject("versions").isEmpty()) {
                    // Commons IO creates the missing parent directories here.
                    FileUtils.writeStringToFile(cacheDestination, content, StandardCharsets.UTF_8);
                    LOGGER.log(Level.INFO, "[Python Plugin] Successfully cached latest Python versions catalog to: "
                            + cacheDestination.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // Any failure is swallowed and logged at FINE, and loading continues with whatever
            // cache exists.
            LOGGER.log(Level.FINE,
                    "[Python Plugin] Note: Dynamic catalog update skipped (offline or unreachable): " + e.getMessage());
        }
    }

    private boolean loadFromFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            String content = IOUtils.toString(in, StandardCharsets.UTF_8);
            // The parse result is returned; false sends loadCatalog on to the next source.
            return parseCatalogJson(content);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Python Plugin] Failed to read version catalog file: "
                    + file.getAbsolutePath(), e);
            return false;
        }
    }

    private void loadFromClasspath() {
        // The resource name is resolved against this class's package.
        try (InputStream in = PythonVersionCatalog.class.getResourceAsStream("versions.json")) {
            if (in == null) {
                LOGGER.log(Level.WARNING,
                        "[Python Plugin] Embedded versions.json resource not found on classpath!");
                return;
            }
            String content = IOUtils.toString(in, StandardCharsets.UTF_8);
            // The result is ignored because no source follows. If this fails, the catalog stays
            // empty and getLatestVersion uses its fixed fallback.
            parseCatalogJson(content);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "[Python Plugin] Failed to parse embedded Python versions catalog", e);
        }
    }

    /**
     * Expects "versions" mapping each version to an optional "releaseTag" and an optional
     * "platforms" object; each platform maps to "url", "size" and "filename". An optional
     * "uvVersions" array follows at the top level.
     */
    private boolean parseCatalogJson(String content) {
        try {
            JSONObject root = JSONObject.fromObject(content);
            if (!root.has("versions")) {
                return false;
            }
            JSONObject vObj = root.getJSONObject("versions");
            // Source order does not matter, because the entries are re-sorted after parsing.
            for (Object keyObj : vObj.keySet()) {
                String ver = String.valueOf(keyObj);
                JSONObject vData = vObj.getJSONObject(ver);
                String releaseTag = vData.optString("releaseTag", "");
                PythonRelease release = new PythonRelease(ver, releaseTag);

                if (vData.has("platforms")) {
                    JSONObject pObj = vData.getJSONObject("platforms");
                    for (Object pKeyObj : pObj.keySet()) {
                        String pKey = String.valueOf(pKeyObj);
                        JSONObject pData = pObj.getJSONObject(pKey);
                        // url is required: getString throws when it is absent, which fails the
                        // whole parse.
                        String url = pData.getString("url");
                        long size = pData.optLong("size", 0L);
                        // With an empty filename, a mirror download URL becomes the bare mirror
                        // base.
                        String filename = pData.optString("filename", "");
                        release.addPlatform(pKey, new PlatformDownload(url, size, filename));
                    }
                }
                // A version key that is seen again replaces the earlier release.
                releases.put(ver, release);
            }
            sortReleasesNewestFirst();
            parseUvVersions(root);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Python Plugin] Invalid Python catalog JSON format: " + e.getMessage());
            // The releases read before the fault go too, so the next source does not merge with them.
            releases.clear();
            return false;
        }
    }

    private void parseUvVersions(JSONObject root) {
        uvVersions.clear();
        if (!root.has("uvVersions")) {
            return;
        }
        // A "uvVersions" that is not an array throws, which makes the whole parse fail. Blank
        // entries are skipped.
        for (Object o : root.getJSONArray("uvVersions")) {
            String v = String.valueOf(o).trim();
            if (!v.isEmpty()) {
                uvVersions.add(v);
            }
        }
        uvVersions.sort(PythonVersionCatalog::compareVersionsDescending);
    }

    private void sortReleasesNewestFirst() {
        // The map is rebuilt, since a LinkedHashMap keeps insertion order and cannot be sorted in
        // place.
        List<Map.Entry<String, PythonRelease>> entries = new ArrayList<>(releases.entrySet());
        entries.sort((a, b) -> compareVersionsDescending(a.getKey(), b.getKey()));
        releases.clear();
        for (Map.Entry<String, PythonRelease> e : entries) {
            releases.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Compares dot-separated segments as numbers. A missing segment counts as 0 and a non-numeric
     * one as -1. For example, "3.12.1" against "3.9" compares 12 with 9 and returns negative, so
     * 3.12.1 sorts first; "3.12" and "3.12.0" compare equal.
     */
    static int compareVersionsDescending(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int len = Math.max(pa.length, pb.length);
        for (int i = 0; i < len; i++) {
            long na = i < pa.length ? parseSegment(pa[i]) : 0;
            long nb = i < pb.length ? parseSegment(pb[i]) : 0;
            if (na != nb) {
                return Long.compare(nb, na);
            }
        }
        return 0;
    }

    private static long parseSegment(String segment) {
        try {
            return Long.parseLong(segment);
        } catch (NumberFormatException e) {
            // -1 places a segment such as "0rc1" below any numeric segment, including 0.
            return -1;
        }
    }

    public synchronized List<String> getUvVersions() {
        // Returns a copy, so callers may change it without touching the catalog.
        return new ArrayList<>(uvVersions);
    }

    public synchronized List<String> getAvailableVersions() {
        return new ArrayList<>(releases.keySet());
    }

    public synchronized PythonRelease getRelease(String version) {
        return releases.get(version);
    }

    public String getLatestVersion() {
        List<String> list = getAvailableVersions();
        // The fixed version is returned only when the catalog loaded no releases.
        return list.isEmpty() ? "3.12.15" : list.get(0);
    }

    /**
     * Resolves requested Python version. Supports exact matches, partial match any prefix (e.g. "3.11"
     * returns "3.11.x"), "latest", or returns raw spec if not found.
     */
    public synchronized String resolveVersion(String versionSpec) {
        // Null, blank and "latest" in any case all mean the newest release.
        if (versionSpec == null || versionSpec.trim().isEmpty() || "latest".equalsIgnoreCase(versionSpec.trim())) {
            return getLatestVersion();
        }
        String clean = versionSpec.trim();
        if (releases.containsKey(clean)) {
            return clean;
        }
        // Try partial match matching semantic prefix
        for (String v : releases.keySet()) {
            // Appending "." stops "3.1" from matching "3.11.2". The first hit is the newest
            // because of the map order: with 3.12.4, 3.12.3 and 3.11.9, the spec "3.12" gives
            // 3.12.4.
            if (v.startsWith(clean + ".") || v.equals(clean)) {
                return v;
            }
        }
        // Example: "3.99" comes back unchanged, so getRelease and getDownload return null for it.
        return clean; // Fallback to the raw spec
    }

    public synchronized PlatformDownload getDownload(String version, String platformKey) {
        String resolved = resolveVersion(version);
        PythonRelease release = releases.get(resolved);
        if (release != null) {
            // Null when the release has no download for this platform key.
            return release.getPlatform(platformKey);
        }
        return null;
    }
}
