/*
 * Runs WithPythonExample end to end for each step option and checks the exit code and the log.
 * Downloads come from a mirror built in the temporary folder out of small tar.gz archives whose
 * scripts echo a fixed word and their arguments, so the log shows which program ran. Every run
 * builds a new Jenkins on the same root, so installs left by one run are found by the next.
 */
package io.jenkins.plugins.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the step, run as the example runs it: through WithPythonStep and the stand-in's StepContext. */
class WithPythonExampleTest {

    @TempDir
    Path tmp;

    private record Run(int code, String log) {
    }

    private static Run run(String... args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int code = WithPythonExample.run(new PrintStream(bytes, true, StandardCharsets.UTF_8), args);
        return new Run(code, bytes.toString(StandardCharsets.UTF_8));
    }

    /**
     * Reads the root of the Jenkins made by the latest run, so call it only after run.
     */
    private static String workspace() {
        return Jenkins.get().getRootPath().child("workspace").getRemote();
    }

    /** Fills the mirror with a Python build for "3.12" and uv 0.5.11, each holding a script that echoes its name. */
    private static void mirror(Path mirror) throws Exception {
        // Names the archives for this machine's platform key, so a step on the same machine asks
        // the mirror for exactly these files.
        String platform = PlatformUtils.detectPlatformKey(null, null);
        archive(mirror, PythonVersionCatalog.getInstance().getDownload("3.12", platform).getFilename(),
                "python", "bin/python3", "fake-python");
        String uv = UvInstaller.getArchiveFilename(platform);
        // The uv archive sits in a 0.5.11 folder, as a mirror URL plus a version folder expects,
        // and its top folder is the archive name without .tar.gz.
        archive(mirror, "0.5.11/" + uv, uv.replace(".tar.gz", ""), "uv", "fake-uv");
    }

    private static void archive(Path mirror, String name, String top, String script, String echo) throws Exception {
        Path staging = Files.createTempDirectory("archive");
        Path file = Files.createDirectories(staging.resolve(top).resolve(script).getParent()).resolve(new File(script).getName());
        Files.writeString(file, "#!/bin/sh\necho " + echo + " \"$@\"\n");
        assertTrue(file.toFile().setExecutable(true));
        Path archive = Files.createDirectories(mirror.resolve(name).getParent()).resolve(mirror.resolve(name).getFileName());
        // Packs the top folder so every entry starts with it; tar must be on PATH, and its output
        // goes to the test's own streams.
        Process tar = new ProcessBuilder("tar", "-czf", archive.toString(), "-C", staging.toString(), top).inheritIO().start();
        assertEquals(0, tar.waitFor());
    }

    @Test
    void homeGoesFirstOnPathAndTheBodysExitCodeComesBack() throws Exception {
        Run run = run("home=" + tmp, "--", "echo \"$PYTHONHOME|$PATH\"; exit 3");
        // The body's exit 3 is returned as is, and PYTHONHOME and the start of PATH both come from
        // home.
        assertEquals(3, run.code);
        assertTrue(run.log.contains(tmp + "|" + tmp + "/bin:"), run.log);
    }

    @Test
    void systemPutsTheFolderHoldingTheProbedInterpreterFirstOnPath() throws Exception {
        Run run = run("system=true", "--", "echo \"PATH=$PATH\"");
        Matcher found = Pattern.compile("Using host system Python: (\\S+)").matcher(run.log);
        assertTrue(found.find(), run.log);
        assertTrue(run.log.contains("PATH=" + new File(found.group(1)).getParent() + ":"), run.log);
    }

    @Test
    void toolIsFoundByItsNameAndAnUnknownNameAborts() throws Exception {
        Run run = run("tool=mine", "--tool", "mine=" + tmp, "--", "echo \"$PYTHONHOME $PYTHONUNBUFFERED\"");
        // PYTHONUNBUFFERED is 1 for a registered tool just as for a plain home.
        assertTrue(run.log.contains(tmp + " 1"), run.log);
        Run unknown = run("tool=other", "--tool", "mine=" + tmp, "--", "true");
        assertEquals(1, unknown.code);
        assertTrue(unknown.log.contains("named 'other' was not found"), unknown.log);
    }

    @Test
    void versionReusesARegisteredToolElseDownloadsOnceFromTheMirror() throws Exception {
        String resolved = PythonVersionCatalog.getInstance().resolveVersion("3.12");
        // A tool named Python- plus the resolved version is reused for version=3.12, with no
        // download.
        Run registered = run("version=3.12", "--tool", "Python-" + resolved + "=" + tmp, "--", "true");
        assertTrue(registered.log.contains("environment for Python-" + resolved + " (home: " + tmp + ")"), registered.log);

        mirror(tmp);
        String[] args = {"version=3.12", "mirrorUrl=" + tmp.toUri(), "--", "python3 --version"};
        Run first = run(args);
        assertTrue(first.log.contains("Provisioning Standalone Python " + resolved), first.log);
        assertTrue(first.log.contains("fake-python --version"), first.log);
        // The second run with the same arguments finds the first run's install and does not
        // provision again.
        Run second = run(args);
        assertTrue(second.log.contains("Python " + resolved + " is already up to date"), second.log);
        assertTrue(second.log.contains("fake-python --version"), second.log);
    }

    @Test
    void cudaHomeSetsTheCudaVariables() throws Exception {
        Run run = run("home=/opt/py", "cudaHome=/opt/cu", "--", "echo \"$CUDA_HOME|$CUDA_AVAILABLE|$LD_LIBRARY_PATH|$CPATH|$PATH\"");
        assertTrue(run.log.contains("/opt/cu|1|/opt/cu/lib64:/opt/cu/lib"), run.log);
        // CUDA's bin folder leads PATH, ahead of the Python home's bin, and lib64 comes before lib
        // in LD_LIBRARY_PATH.
        assertTrue(run.log.contains("|/opt/cu/include") && run.log.contains("|/opt/cu/bin:"), run.log);
    }

    @Test
    void uvIsProvisionedFromTheMirrorCachedAndMakesTheVenv() throws Exception {
        mirror(tmp);
        // uvVersion v0.5.11 is normalized to 0.5.11, and the relative cache folder is taken inside
        // the workspace.
        String[] args = {"home=/opt/py", "uvVersion=v0.5.11", "uvMirrorUrl=" + tmp.toUri(), "uvCacheDir=.uv-cache",
            "venv=uvenv", "--", "uv; echo \"$UV_PYTHON|$UV_CACHE_DIR|$VIRTUAL_ENV|$PYTHONHOME|\""};
        Run first = run(args);
        String venv = workspace() + "/uvenv";
        assertTrue(first.log.contains("Provisioning Astral uv (0.5.11)"), first.log);
        // The fake uv only echoes, so the log shows the exact venv command the step issued with
        // the home's interpreter.
        assertTrue(first.log.contains("fake-uv venv --seed --python /opt/py/bin/python3 " + venv), first.log);
        // In the body UV_PYTHON points into the venv, VIRTUAL_ENV is set and PYTHONHOME is empty.
        assertTrue(first.log.contains("fake-uv\n" + venv + "/bin/python3|" + workspace() + "/.uv-cache|" + venv + "||"), first.log);
        assertTrue(run(args).log.contains("Astral uv (0.5.11) is already cached"));
    }

    @Test
    void venvIsMadeWithPythonReusedClearedAndActivated() throws Exception {
        // A real python3 must be on PATH; its base_prefix gives a home outside any virtual
        // environment.
        Process probe = new ProcessBuilder("python3", "-c", "import sys; print(sys.base_prefix)").start();
        String home = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        String body = "python -c 'import sys; print(\"prefix=\" + sys.prefix)'; echo \"home=$PYTHONHOME|\"";
        Run made = run("home=" + home, "venv=.venv", "clear=true", "systemSitePackages=true", "--", body);
        Path venv = Path.of(workspace(), ".venv");
        assertTrue(made.log.contains("Virtual environment created successfully."), made.log);
        assertTrue(made.log.contains("prefix=" + venv + "\nhome=|"), made.log);
        assertTrue(Files.readString(venv.resolve("pyvenv.cfg")).contains("include-system-site-packages = true"));

        Run reused = run("home=" + home, "venv=.venv", "--", body);
        assertTrue(reused.log.contains("Using existing virtual environment") && reused.log.contains("prefix=" + venv), reused.log);
        Run cleared = run("home=" + home, "venv=.venv", "clear=true", "--", body);
        assertTrue(cleared.log.contains("Clearing existing virtual environment"), cleared.log);
        // Clearing rebuilds the venv from the new options, so without systemSitePackages the flag
        // in pyvenv.cfg turns false.
        assertTrue(Files.readString(venv.resolve("pyvenv.cfg")).contains("include-system-site-packages = false"));
    }

    @Test
    void aRegisteredToolsInstallerInstallsPythonWithUvIntoItsHome() throws Exception {
        mirror(tmp);
        // installer. options reach the PythonInstaller setters, so the installer downloads both
        // Python and uv from the mirror.
        Run run = run("tool=managed", "--tool", "managed=install:3.12", "installer.mirrorUrl=" + tmp.toUri(),
                "installer.installUv=true", "installer.uvVersion=0.5.11", "installer.uvMirrorUrl=" + tmp.toUri(),
                "--", "python3; uv");
        assertTrue(run.log.contains("fake-python\nfake-uv"), run.log);
        // uv is placed in the bin folder of the Python it installed, under the tool's folder in
        // the Jenkins root.
        assertTrue(Jenkins.get().getRootPath().child("tools/" + PythonInstallation.class.getName() + "/managed/python/bin/uv").exists());
    }
}
