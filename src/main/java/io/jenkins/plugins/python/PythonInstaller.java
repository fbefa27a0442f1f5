/*
 * Installs a standalone Python build on a Jenkins node as a tool installer. performInstallation
 * detects the node's platform key, asks the shared PythonVersionCatalog to resolve the configured
 * version spec and find that platform's download, and can swap the host for a mirror. It then
 * downloads and unpacks the archive, unless a marker file shows that the same install is already
 * present. After unpacking it picks the Python home, makes the bin files executable, adds pip and
 * python3 shims on Windows layouts, optionally adds uv through UvInstaller, and writes the marker
 * last. The nested descriptor fills the configuration form with version lists and validation drawn
 * from the same catalog.
 */
package io.jenkins.plugins.python;

import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.ProxyConfiguration;
import hudson.Util;
import hudson.model.Node;
import hudson.model.TaskListener;
import hudson.tools.ToolInstallation;
import hudson.tools.ToolInstaller;
import hudson.tools.ToolInstallerDescriptor;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import jenkins.model.Jenkins;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

/**
 * Installs a pre-built standalone Python from Astral-sh.
 */
public class PythonInstaller extends ToolInstaller {

    /**
     * Version spec as saved: an exact version, a prefix such as "3.11", "latest" or empty. It is
     * resolved against the catalog at each install, not when the form is saved.
     */
    private final String id;
    private String mirrorUrl;
    private boolean installUv;
    private String uvVersion;
    private String uvMirrorUrl;

    @DataBoundConstructor
    public PythonInstaller(String id) {
        super(null);
        // A null id becomes the empty string, which resolveVersion treats the same as "latest".
        this.id = id != null ? id.trim() : "";
    }

    public String getId() {
        return id;
    }

    public String getMirrorUrl() {
        return mirrorUrl;
    }

    @DataBoundSetter
    public void setMirrorUrl(String mirrorUrl) {
        // Blank input is stored as null, so performInstallation falls back to the
        // io.jenkins.plugins.python.mirrorUrl system property.
        this.mirrorUrl = Util.fixEmptyAndTrim(mirrorUrl);
    }

    public boolean isInstallUv() {
        return installUv;
    }

    @DataBoundSetter
    public void setInstallUv(boolean installUv) {
        this.installUv = installUv;
    }

    public String getUvVersion() {
        return uvVersion;
    }

    @DataBoundSetter
    public void setUvVersion(String uvVersion) {
        this.uvVersion = Util.fixEmptyAndTrim(uvVersion);
    }

    public String getUvMirrorUrl() {
        return uvMirrorUrl;
    }

    @DataBoundSetter
    public void setUvMirrorUrl(String uvMirrorUrl) {
        this.uvMirrorUrl = Util.fixEmptyAndTrim(uvMirrorUrl);
    }

    public boolean isUvEnabled() {
        // uv is enabled by the checkbox or by pinning a uv version. For example, installUv false
        // with uvVersion "0.4.0" enables it, while "latest" or no version alone does not.
        return installUv
                || (uvVersion != null && !uvVersion.isEmpty() && !"latest".equalsIgnoreCase(uvVersion));
    }

    @Override
    public FilePath performInstallation(ToolInstallation tool, Node node, TaskListener log)
            throws IOException, InterruptedException {
        // The per-node tool directory. The temporary archive, the marker and the Python home all
        // live under it.
        FilePath expected = preferredLocation(tool, node);
        String platformKey = PlatformUtils.detectPlatformKey(node, log);

        PythonVersionCatalog catalog = PythonVersionCatalog.getInstance();
        // Resolution happens here and again inside getDownload. Passing an already resolved
        // version maps it to itself.
        String resolvedVersion = catalog.resolveVersion(id);
        PythonVersionCatalog.PlatformDownload download = catalog.getDownload(resolvedVersion, platformKey);

        if (download == null) {
            throw new IOException("[Python Plugin] No pre-built Python standalone release found for version: '"
                    + id + "' (resolved: " + resolvedVersion + ") on platform: " + platformKey);
        }

        String downloadUrl = download.getUrl();
        // A mirror set on this installer wins over the system property. The property is read on
        // every install.
        String effectiveMirror = (mirrorUrl != null && !mirrorUrl.isEmpty())
                ? mirrorUrl
                : System.getProperty("io.jenkins.plugins.python.mirrorUrl");

        if (effectiveMirror != null && !effectiveMirror.trim().isEmpty()) {
            String baseUrl = effectiveMirror.trim();
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }
            // Only the catalog filename is kept. A mirror base "B" becomes "B/" plus that
            // filename, so archives are expected directly under the base.
            downloadUrl = baseUrl + download.getFilename();
        }

        String uvMarkerSuffix = isUvEnabled() ? "+uv:" + UvInstaller.normalizeVersion(uvVersion) : "";
        FilePath marker = expected.child(".installed-python-version");
        // The marker joins the resolved version, the final URL and the uv suffix. Changing any of
        // them, such as a newer catalog release, another mirror or enabling uv, makes the strings
        // differ and forces a reinstall.
        String markerContent = resolvedVersion + "@" + downloadUrl + uvMarkerSuffix;

        if (marker.exists()) {
            try {
                // An unreadable marker is ignored, and the code falls through to a full download.
                String existing = marker.readToString().trim();
                if (existing.equals(markerContent)) {
                    // The home is recomputed because the marker sits at the root, while the home
                    // may be the nested python directory.
                    FilePath existingHome = resolveHome(expected);
                    log.getLogger().println("[Python Plugin] Python " + resolvedVersion
                            + " is already up to date at: " + existingHome.getRemote());
                    return existingHome;
                }
            } catch (IOException ignore) {
            }
        }

        log.getLogger().println("==================================================================");
        log.getLogger().println("[Python Plugin] Provisioning Standalone Python " + resolvedVersion);
        log.getLogger().println("  Platform:    " + platformKey);
        log.getLogger().println("  Download:    " + downloadUrl);
        log.getLogger().println("  Destination: " + expected.getRemote());
        log.getLogger().println("==================================================================");

        // The destination must exist before the temporary archive is written inside it. The
        // finally block removes the archive whether the download or the unpack fails.
        expected.mkdirs();
        FilePath tempArchive = expected.child("cpython-download.tar.gz");
        try {
            log.getLogger().println("[Python Plugin] Downloading archive ("
                    + String.format("%.1f", download.getSize() / 1024.0 / 1024.0) + " MB)...");
            URL url = new URL(downloadUrl);
            URLConnection conn = ProxyConfiguration.open(url);
            // Timeouts are in milliseconds: 30 seconds to connect and 2 minutes for each blocking
            // read.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(120000);
            try (InputStream in = conn.getInputStream()) {
                tempArchive.copyFrom(in);
            }

            log.getLogger().println("[Python Plugin] Unpacking archive...");
            tempArchive.untar(expected, FilePath.TarCompression.GZIP);
        } finally {
            if (tempArchive.exists()) {
                tempArchive.delete();
            }
        }

        FilePath pyHome = resolveHome(expected);

        FilePath binDir = pyHome.child("bin");
        if (binDir.exists()) {
            // Mode 0755 lets everyone run the binaries. Each chmod failure is swallowed, so one
            // file cannot abort the install.
            for (FilePath file : binDir.list()) {
                try {
                    file.chmod(0755);
                } catch (IOException | InterruptedException ignore) {
                }
            }
        }

        FilePath winExe = pyHome.child("python.exe");
        // A Windows layout is detected by python.exe at the home root, not by the platform key.
        if (winExe.exists()) {
            FilePath winPy3 = pyHome.child("python3.exe");
            if (!winPy3.exists()) {
                try {
                    // The copy lets commands that call python3.exe work. A failed copy is ignored.
                    winExe.copyTo(winPy3);
                } catch (IOException | InterruptedException ignore) {
                }
            }

            FilePath scriptsDir = pyHome.child("Scripts");
            if (!scriptsDir.exists()) {
                scriptsDir.mkdirs();
            }
            FilePath pipExe = scriptsDir.child("pip.exe");
            if (!pipExe.exists()) {
                FilePath bundledWheelDir = pyHome.child("Lib").child("ensurepip").child("_bundled");
                if (bundledWheelDir.exists()) {
                    try {
                        Launcher launcher = node.createLauncher(log);
                        // pip is installed offline from the wheels bundled with ensurepip, using
                        // --no-index, so no network is needed. Failures are only logged.
                        launcher.launch()
                                .cmds(winExe.getRemote(), "-m", "pip", "install", "--no-index", "--find-links",
                                        bundledWheelDir.getRemote(), "--force-reinstall", "pip")
                                .stdout(log.getLogger())
                                .stderr(log.getLogger())
                                .join();
                    } catch (IOException | InterruptedException e) {
                        log.getLogger().println(
                                "[Python Plugin] Offline pip provisioning note: " + e.getMessage());
                    }
                }

                // This is rechecked after the offline attempt. If pip.exe is still missing, .cmd
                // shims are written; %~dp0 is the shim's own folder, so ..\python.exe points at
                // the home, and %* forwards all arguments to python -m pip.
                if (!scriptsDir.child("pip.exe").exists()) {
                    try {
                        String cmdContent = "@echo off\r\n\"%~dp0..\\python.exe\" -m pip %*\r\n";
                        scriptsDir.child("pip.cmd").write(cmdContent, "UTF-8");
                        scriptsDir.child("pip3.cmd").write(cmdContent, "UTF-8");
                    } catch (IOException | InterruptedException ignore) {
                    }
                }
            }
        }

        if (isUvEnabled()) {
            // uv goes into the home before the marker is written, so a uv failure leaves no
            // matching marker.
            UvInstaller.installIntoPythonHome(pyHome, node, log, uvVersion, uvMirrorUrl);
        }

        // The marker is written last, so an exception in any earlier step keeps the old or missing
        // marker and the next run retries the whole install.
        marker.write(markerContent, "UTF-8");
        log.getLogger().println("[Python Plugin] Successfully installed Python " + resolvedVersion
                + " at: " + pyHome.getRemote());
        return pyHome;
    }

    /**
     * Prefers a nested "python" directory when it holds bin or python.exe, otherwise the root. For
     * example, an archive that unpacks to root/python/bin yields root/python.
     */
    private FilePath resolveHome(FilePath root) throws IOException, InterruptedException {
        FilePath subPython = root.child("python");
        if (subPython.exists() && (subPython.child("bin").exists() || subPython.child("python.exe").exists())) {
            return subPython;
        }
        return root;
    }

    /**
     * Builds the uv dropdown: "latest" first, then the current value if it is custom, then the
     * catalog versions, which come newest first.
     */
    static ListBoxModel buildUvVersionItems(String currentValue) {
        ListBoxModel model = new ListBoxModel();
        model.add("latest", "latest");
        List<String> catalogVersions = PythonVersionCatalog.getInstance().getUvVersions();
        String trimmedCurrent = Util.fixEmptyAndTrim(currentValue);
        // A saved version that is missing from the catalog is still listed, so reopening the form
        // keeps the selection.
        if (trimmedCurrent != null && !"latest".equalsIgnoreCase(trimmedCurrent)
                && !catalogVersions.contains(trimmedCurrent)) {
            model.add(trimmedCurrent, trimmedCurrent);
        }
        for (String v : catalogVersions) {
            model.add(v, v);
        }
        return model;
    }

    @Extension
    @Symbol("pythonStandalone")
    public static class DescriptorImpl extends ToolInstallerDescriptor<PythonInstaller> {

        @Override
        public String getDisplayName() {
            return "Install Standalone Python from Astral-sh";
        }

        @Override
        public boolean isApplicable(Class<? extends ToolInstallation> toolType) {
            // Offered only for PythonInstallation tools.
            return toolType == PythonInstallation.class;
        }

        @POST
        public ListBoxModel doFillIdItems() {
            Jenkins instance = Jenkins.getInstanceOrNull();
            // Administrators pass. Everyone else needs MANAGE, and checkPermission throws without
            // it. The check is skipped when no Jenkins instance exists.
            if (instance != null && !instance.hasPermission(Jenkins.ADMINISTER)) {
                instance.checkPermission(Jenkins.MANAGE);
            }
            ListBoxModel model = new ListBoxModel();
            PythonVersionCatalog catalog = PythonVersionCatalog.getInstance();
            List<String> versions = catalog.getAvailableVersions();
            for (String v : versions) {
                // Shown as, for example, "Python 3.12.4", and stored as "3.12.4". The order is the
                // catalog's newest-first order.
                model.add("Python " + v, v);
            }
            return model;
        }

        @POST
        public ListBoxModel doFillUvVersionItems(@QueryParameter String uvVersion) {
            Jenkins instance = Jenkins.getInstanceOrNull();
            if (instance != null && !instance.hasPermission(Jenkins.ADMINISTER)) {
                instance.checkPermission(Jenkins.MANAGE);
            }
            return buildUvVersionItems(uvVersion);
        }

        @POST
        public FormValidation doCheckId(@QueryParameter String value) {
            Jenkins instance = Jenkins.getInstanceOrNull();
            if (instance != null && !instance.hasPermission(Jenkins.ADMINISTER)) {
                instance.checkPermission(Jenkins.MANAGE);
            }
            if (value == null || value.trim().isEmpty()) {
                return FormValidation.error("Python version must be specified.");
            }

            PythonVersionCatalog catalog = PythonVersionCatalog.getInstance();
            String resolved = catalog.resolveVersion(value.trim());
            // A warning rather than an error, so the form can still be saved. A null release means
            // resolveVersion returned the raw spec.
            if (catalog.getRelease(resolved) == null) {
                return FormValidation.warning("Version '" + value.trim()
                        + "' is not present in bundled catalog. It will attempt dynamic resolution.");
            }
            if (!resolved.equals(value.trim())) {
                // For example, "3.11" reports the newest 3.11.x release in the catalog.
                return FormValidation.ok("Resolves to bundled release: " + resolved);
            }
            return FormValidation.ok();
        }
    }
}
