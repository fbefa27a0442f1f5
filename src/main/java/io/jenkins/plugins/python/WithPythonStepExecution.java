/*
 * Runs the body of a withPython pipeline step inside an environment built from a Python
 * interpreter plus optional CUDA, uv and virtualenv settings. start first settles the node and
 * launcher from the step context. It then fills one map of variables to add and one set of names
 * to delete, in a fixed order: base interpreter, CUDA, uv, venv. Each later stage reads the PATH
 * left in the map and prepends to it, so the venv bin comes first, then uv, then CUDA, then the
 * interpreter. The map and set are copied into a PythonEnvironmentExpander, merged with any
 * expander already in context, and the body runs asynchronously.
 */
package io.jenkins.plugins.python;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Computer;
import hudson.model.Node;
import hudson.model.TaskListener;
import hudson.tools.InstallSourceProperty;
import hudson.util.ArgumentListBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.steps.BodyExecutionCallback;
import org.jenkinsci.plugins.workflow.steps.EnvironmentExpander;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.jenkinsci.plugins.workflow.steps.StepExecution;

/**
 * Execution for the {@link WithPythonStep} pipeline step.
 */
public class WithPythonStepExecution extends StepExecution implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Step configuration consulted by start and by every helper; it travels with this serializable
     * execution.
     */
    private final WithPythonStep step;

    public WithPythonStepExecution(WithPythonStep step, StepContext context) {
        super(context);
        this.step = step;
    }

    @Override
    public boolean start() throws Exception {
        // Any of these context lookups may return null; the code below checks listener and
        // launcher before most uses.
        StepContext context = getContext();
        TaskListener listener = context.get(TaskListener.class);
        EnvVars currentEnv = context.get(EnvVars.class);
        FilePath ws = context.get(FilePath.class);
        Launcher launcher = context.get(Launcher.class);
        Node node = context.get(Node.class);

        // The node comes from the context first, then from the computer that owns the workspace,
        // and finally falls back to the controller itself.
        if (node == null && ws != null) {
            Computer computer = ws.toComputer();
            if (computer != null) {
                node = computer.getNode();
            }
        }
        if (node == null) {
            node = Jenkins.get();
        }
        // A launcher is built from the resolved node only when the context supplied none.
        if (launcher == null && node != null) {
            launcher = node.createLauncher(listener);
        }

        // Stages share these two collections: a later put on the same key replaces the earlier
        // value, and names in deletions are stripped from the final environment and never re-added
        // by the expander.
        Map<String, String> additions = new HashMap<>();
        Set<String> deletions = new HashSet<>();

        String basePythonExe = null;
        String basePythonHome = null;

        // 1. Base Python interpreter
        if (step.getHome() != null && !step.getHome().isEmpty()) {
            // An explicit home takes precedence over both system: true and tool or version
            // resolution.
            basePythonHome = step.getHome();
            if (listener != null) {
                listener.getLogger().println("[withPython] Using pre-configured Python home: " + basePythonHome);
            }
            // A ToolInstallation on the fly to resolve executable and path logic
            PythonInstallation installation = new PythonInstallation("CustomPython", basePythonHome, Collections.emptyList());
            // Only the executable is taken from the translated installation; the variables below
            // use the home string exactly as given.
            PythonInstallation translated = installation.forNode(node, listener).forEnvironment(currentEnv != null ? currentEnv : new EnvVars());
            // Without a launcher the platform is guessed from the home text, and basePythonExe
            // then stays null, so the venv stage falls back to a bare interpreter name and uv gets
            // no UV_PYTHON.
            boolean isWin = launcher != null ? !launcher.isUnix() : basePythonHome.contains("\\");
            if (launcher != null) {
                basePythonExe = translated.getExecutable(launcher);
            }
            additions.put("PYTHONHOME", basePythonHome);
            additions.put("PYTHON_HOME", basePythonHome);
            // For example, home "/opt/py" on Unix gives PATH "/opt/py/bin", while "C:\Py" on
            // Windows gives "C:\Py;C:\Py\Scripts".
            additions.put("PATH", isWin ? basePythonHome + ";" + basePythonHome + "\\Scripts" : basePythonHome + "/bin");
        } else if (step.isSystem()) {
            // A null probe result is fatal here, unlike the CUDA probe, whose absence only
            // downgrades to CPU mode.
            AgentProbeUtils.SystemPythonInfo sysPy = AgentProbeUtils.probeSystemPython(node, launcher, listener);
            if (sysPy == null) {
                throw new AbortException("[withPython] 'system: true' specified, but no host system Python installation was found on this agent.");
            }
            basePythonHome = sysPy.getHome();
            basePythonExe = sysPy.getExecutable();
            if (listener != null) {
                listener.getLogger().println("[withPython] Using host system Python: " + basePythonExe + " (home: " + basePythonHome + ")");
            }
            // No PYTHONHOME override needed for system python; ensure sys path is active if needed
            if (basePythonHome != null && !basePythonHome.isEmpty()) {
                // For system Python, PATH gets the folder that holds the probed executable: on Unix
                // the bin folder below the home (/usr/bin for /usr/bin/python3), on Windows the home.
                additions.put("PATH", basePythonExe.substring(0, Math.max(basePythonExe.lastIndexOf('/'), basePythonExe.lastIndexOf('\\'))));
            }
        } else {
            // Resolves either a registered tool or a transient downloadable installation; a null
            // result aborts the step.
            PythonInstallation installation = resolveInstallation(step, node, listener, currentEnv);
            if (installation == null) {
                throw new AbortException("[withPython] Failed to resolve a valid Python installation.");
            }
            PythonInstallation translated = installation.forNode(node, listener).forEnvironment(currentEnv != null ? currentEnv : new EnvVars());
            
            // Translate and map environment variables
            EnvVars toolEnv = new EnvVars();
            // Whatever buildEnvVars writes is copied verbatim into additions below, so its keys
            // may later be overwritten by the CUDA, uv or venv stages.
            translated.buildEnvVars(toolEnv);
            basePythonHome = translated.getHome();
            basePythonExe = translated.getExecutable(launcher);

            for (Map.Entry<String, String> entry : toolEnv.entrySet()) {
                additions.put(entry.getKey(), entry.getValue());
            }
            if (listener != null) {
                listener.getLogger().println("[withPython] Injected Python environment for " + translated.getName() + " (home: " + (basePythonHome != null ? basePythonHome : "default") + ")");
            }
        }

        // 2. CUDA
        if (step.isCuda() || (step.getCudaHome() != null && !step.getCudaHome().isEmpty())) {
            // A non-empty cudaHome alone enables CUDA configuration even when the cuda flag is
            // false.
            configureCudaEnvironment(step, node, launcher, listener, additions);
        }

        // 3. uv
        String uvExe = null;
        // uv is configured before the venv so that its executable can be used to create the
        // environment and its bin directory sits behind the venv bin on PATH.
        if (step.isUvEnabled()) {
            uvExe = configureUvEnvironment(step, ws, node, launcher, listener, basePythonHome, basePythonExe, additions);
        }

        // 4. Virtual Environment
        if (step.getVenv() != null && !step.getVenv().isEmpty()) {
            // The venv location is a child of the workspace, so no workspace means nowhere to
            // create it.
            if (ws == null) {
                throw new AbortException("[withPython] Workspace is required to provision virtual environment.");
            }
            provisionVirtualenv(step, ws, node, launcher, listener, basePythonExe, uvExe, additions, deletions);
        }

        // Wrap everything in a PythonEnvironmentExpander and execute body
        EnvironmentExpander expander = EnvironmentExpander.merge(
                context.get(EnvironmentExpander.class),
                new PythonEnvironmentExpander(additions, deletions)
        );

        // BodyExecutionCallback.wrap completes this step with the body's result or failure;
        // returning false tells the engine the step finishes asynchronously.
        context.newBodyInvoker()
               .withContext(expander)
               .withCallback(BodyExecutionCallback.wrap(context))
               .start();
        return false;
    }

    /**
     * Finds or installs uv, prepends its bin directory to PATH, pins UV_PYTHON to the base
     * interpreter when known, sets UV_CACHE_DIR if requested, and returns the uv executable path
     * that provisionVirtualenv uses.
     */
    private String configureUvEnvironment(WithPythonStep step, FilePath ws, Node node,
                                          Launcher launcher, TaskListener listener,
                                          String basePythonHome, String basePythonExe,
                                          Map<String, String> additions)
            throws IOException, InterruptedException {
        boolean isUnix = launcher != null ? launcher.isUnix() : true;
        FilePath uvBinDir = null;
        String requestedUvVersion = UvInstaller.normalizeVersion(step.getUvVersion());
        // A non-empty uv-specific mirror wins; otherwise the general Python mirror is used, which
        // may itself be null.
        String effectiveUvMirror = (step.getUvMirrorUrl() != null && !step.getUvMirrorUrl().isEmpty())
                ? step.getUvMirrorUrl()
                : step.getMirrorUrl();

        // An existing uv under the Python home is reused only for the "latest" version with no
        // mirror at all; a pinned version or any mirror always goes through provisioning.
        if ("latest".equals(requestedUvVersion) && effectiveUvMirror == null
                && basePythonHome != null && !basePythonHome.isEmpty()) {
            // createPath maps the home string onto the node's filesystem so the search runs on the
            // agent.
            FilePath pyHomePath = node != null ? node.createPath(basePythonHome) : null;
            if (pyHomePath != null) {
                uvBinDir = UvInstaller.findExistingUvBinDir(pyHomePath);
            }
        }
        if (uvBinDir == null) {
            uvBinDir = UvInstaller.provisionUv(node, ws, listener, requestedUvVersion, effectiveUvMirror);
        }
        
        FilePath uvExecutablePath = UvInstaller.getUvExecutable(uvBinDir, isUnix);
        String uvExeRemote = uvExecutablePath.getRemote();
        String uvBinRemote = uvBinDir.getRemote();
        
        String existingPath = additions.get("PATH");
        String sep = isUnix ? ":" : ";";
        // For example, uv bin "/w/uv/bin" over "/opt/py/bin" gives "/w/uv/bin:/opt/py/bin"; the
        // step is skipped when the existing PATH already contains the uv bin text.
        if (existingPath != null && !existingPath.isEmpty()) {
            if (!existingPath.contains(uvBinRemote)) {
                additions.put("PATH", uvBinRemote + sep + existingPath);
            }
        } else {
            additions.put("PATH", uvBinRemote);
        }
        
        // Resolve target host interpreter
        if (basePythonExe != null && !basePythonExe.isEmpty()) {
            // The venv stage later replaces this with the venv's own interpreter.
            additions.put("UV_PYTHON", basePythonExe);
        }
        if (step.getUvCacheDir() != null && !step.getUvCacheDir().isEmpty()) {
            // resolve path if relative
            String cacheSpec = step.getUvCacheDir();
            String resolvedCache = cacheSpec;
            if (ws != null && !cacheSpec.startsWith("/") && !cacheSpec.contains(":")) {
                resolvedCache = ws.child(cacheSpec).getRemote();
            }
            additions.put("UV_CACHE_DIR", resolvedCache);
        }

        if (listener != null) {
            listener.getLogger().println("[withPython] Configured Astral uv environment: uv=" + uvExeRemote + (basePythonExe != null ? " (UV_PYTHON=" + basePythonExe + ")" : ""));
        }
        
        return uvExeRemote;
    }

    /**
     * Creates the virtualenv under the workspace unless pyvenv.cfg already exists, then rewrites
     * additions so the body sees it as activated: Python home variables removed, VIRTUAL_ENV set,
     * and its bin directory first on PATH.
     */
    private void provisionVirtualenv(WithPythonStep step, FilePath ws, Node node,
                                     Launcher launcher, TaskListener listener,
                                     String basePythonExe, String uvExe,
                                     Map<String, String> additions,
                                     Set<String> deletions)
            throws IOException, InterruptedException {
        String venvSpec = step.getVenv();
        // venvSpec is resolved against the workspace, so ".venv" becomes the workspace's ".venv"
        // folder.
        FilePath venvDir = ws.child(venvSpec);
        boolean isUnix = launcher != null ? launcher.isUnix() : true;
        
        // pyvenv.cfg is the marker of an existing environment; a folder without it is recreated.
        FilePath pyvenvCfg = venvDir.child("pyvenv.cfg");

        // Deleting first makes the pyvenv.cfg check below fail, so clear: true always recreates
        // the environment.
        if (step.isClear() && venvDir.exists()) {
            if (listener != null) {
                listener.getLogger().println("[withPython] Clearing existing virtual environment at: " + venvDir.getRemote());
            }
            venvDir.deleteRecursive();
        }

        if (!pyvenvCfg.exists()) {
            if (basePythonExe == null || basePythonExe.isEmpty()) {
                // These bare names are resolved through the PATH in additions, which the creation
                // process receives below.
                basePythonExe = isUnix ? "python3" : "python.exe";
            }

            ArgumentListBuilder cmd = new ArgumentListBuilder();
            if (uvExe != null && !uvExe.isEmpty()) {
                if (listener != null) {
                    listener.getLogger().println("[withPython] Provisioning virtual environment with Astral uv at: " + venvDir.getRemote());
                }
                // For example, this builds "uv venv --seed --python /opt/py/bin/python3
                // <venvDir>", with --clear and --system-site-packages appended when set.
                cmd.add(uvExe, "venv", "--seed", "--python", basePythonExe);
                if (step.isClear()) {
                    cmd.add("--clear");
                }
                if (step.isSystemSitePackages()) {
                    cmd.add("--system-site-packages");
                }
                cmd.add(venvDir.getRemote());
            } else {
                if (listener != null) {
                    listener.getLogger().println("[withPython] Provisioning virtual environment at: " + venvDir.getRemote());
                }
                // Without uv the interpreter's own venv module is used, taking the same optional
                // flags.
                cmd.add(basePythonExe);
                cmd.add("-m", "venv");
                if (step.isClear()) {
                    cmd.add("--clear");
                }
                if (step.isSystemSitePackages()) {
                    cmd.add("--system-site-packages");
                }
                cmd.add(venvDir.getRemote());
            }

            // The creation process receives the variables gathered so far, so interpreter, CUDA
            // and uv directories are already on its PATH.
            EnvVars execEnv = new EnvVars();
            for (Map.Entry<String, String> entry : additions.entrySet()) {
                execEnv.put(entry.getKey(), entry.getValue());
            }

            Launcher.ProcStarter ps = launcher.launch().cmds(cmd).envs(execEnv).pwd(ws);
            if (listener != null) {
                ps.stdout(listener.getLogger()).stderr(listener.getLogger());
            }
            // Any non-zero exit aborts the step before the venv variables are added.
            int exitCode = ps.join();
            if (exitCode != 0) {
                throw new AbortException("[withPython] Failed to create virtual environment at " + venvDir.getRemote() + " (exit code " + exitCode + ")");
            }
            if (listener != null) {
                listener.getLogger().println("[withPython] Virtual environment created successfully.");
            }
        } else {
            if (listener != null) {
                listener.getLogger().println("[withPython] Using existing virtual environment at: " + venvDir.getRemote());
            }
        }

        // Activate the venv configuration variables
        FilePath venvBin = isUnix ? venvDir.child("bin") : venvDir.child("Scripts");
        
        // PYTHONHOME must be removed to avoid shadow binding conflicts inside venv
        additions.remove("PYTHONHOME");
        // Removing the keys from additions drops values set by the interpreter stage, while adding
        // them to deletions also strips any value inherited from the surrounding environment.
        additions.remove("PYTHON_HOME");
        deletions.add("PYTHONHOME");
        deletions.add("PYTHON_HOME");

        additions.put("VIRTUAL_ENV", venvDir.getRemote());
        // The prompt is the folder's last path segment, for example ".venv".
        additions.put("VIRTUAL_ENV_PROMPT", venvDir.getName());
        if (step.isUvEnabled()) {
            // Override UV_PYTHON to use venv's python for package resolution
            String venvPython = isUnix ? venvBin.child("python3").getRemote() : venvBin.child("python.exe").getRemote();
            // Replaces the base-interpreter UV_PYTHON set by the uv stage, so uv commands in the
            // body target the venv.
            additions.put("UV_PYTHON", venvPython);
        }

        // Prepend venv bin directory to PATH
        String existingPath = additions.get("PATH");
        String sep = isUnix ? ":" : ";";
        if (existingPath != null && !existingPath.isEmpty()) {
            // Unlike the uv stage, the venv bin is prepended without checking whether PATH already
            // contains it.
            additions.put("PATH", venvBin.getRemote() + sep + existingPath);
        } else {
            additions.put("PATH", venvBin.getRemote());
        }

        if (listener != null) {
            listener.getLogger().println("[withPython] Activated virtual environment: VIRTUAL_ENV=" + venvDir.getRemote());
        }
    }

    /**
     * Probes the agent for CUDA, using the step's cudaHome when given. On success it writes home,
     * PATH, library and include variables for the platform; otherwise it only sets CUDA_AVAILABLE
     * to "0" and lets the build continue.
     */
    private void configureCudaEnvironment(WithPythonStep step, Node node, Launcher launcher, TaskListener listener, Map<String, String> additions) {
        AgentProbeUtils.CudaInfo cudaInfo = AgentProbeUtils.probeCuda(node, launcher, listener, step.getCudaHome());
        
        boolean isUnix = launcher != null ? launcher.isUnix() : true;

        if (cudaInfo != null && cudaInfo.getCudaHome() != null && !cudaInfo.getCudaHome().isEmpty()) {
            String cudaHome = cudaInfo.getCudaHome();
            if (listener != null) {
                listener.getLogger().println("[withPython] Configured CUDA accelerator environment: CUDA_HOME=" + cudaHome);
            }
            
            // Populate environment parameters
            additions.put("CUDA_HOME", cudaHome);
            additions.put("CUDA_PATH", cudaHome);
            additions.put("CUDA_ROOT", cudaHome);
            additions.put("CUDA_TOOLKIT_ROOT_DIR", cudaHome);
            additions.put("CUDA_AVAILABLE", "1");

            // For example, cudaHome "/usr/local/cuda" on Unix prepends "/usr/local/cuda/bin" to
            // PATH and sets LD_LIBRARY_PATH to "/usr/local/cuda/lib64:/usr/local/cuda/lib".
            String sep = isUnix ? ":" : ";";
            if (isUnix) {
                // Add cuda/bin to PATH
                String cudaBin = cudaHome + "/bin";
                String existingPath = additions.get("PATH");
                additions.put("PATH", existingPath != null && !existingPath.isEmpty() ? cudaBin + sep + existingPath : cudaBin);
                
                // Add cuda/lib64 or lib to LD_LIBRARY_PATH
                String cudaLib = cudaHome + "/lib64" + sep + cudaHome + "/lib";
                // These library and include values replace rather than prepend within additions;
                // the expander later prepends them to the agent's existing values.
                additions.put("LD_LIBRARY_PATH", cudaLib);
                
                // Add cuda/include to CPATH
                String cudaInc = cudaHome + "/include";
                additions.put("CPATH", cudaInc);
                additions.put("CUDA_INC_DIR", cudaInc);
            } else {
                // Windows configuration
                String cudaBin = cudaHome + "\\bin" + sep + cudaHome + "\\libnvvp";
                // On Windows both the bin and libnvvp folders go ahead of the PATH gathered so
                // far.
                String existingPath = additions.get("PATH");
                additions.put("PATH", existingPath != null && !existingPath.isEmpty() ? cudaBin + sep + existingPath : cudaBin);
                
                // INCLUDE and LIB are path-like keys, so the expander prepends them to any
                // existing values in the body's environment.
                additions.put("INCLUDE", cudaHome + "\\include");
                additions.put("LIB", cudaHome + "\\lib\\x64");
            }
        } else {
            if (listener != null) {
                listener.getLogger().println("[withPython] Notice: CUDA requested (cuda: true) but no CUDA installation was detected on this agent. Continuing with CPU-only mode.");
            }
            additions.put("CUDA_AVAILABLE", "0");
        }
    }

    /**
     * Chooses an installation in order: an exact named tool, a registered tool matching the
     * resolved version, or a new installation with no home that downloads the version through
     * PythonInstaller.
     */
    private PythonInstallation resolveInstallation(WithPythonStep step, Node node, TaskListener listener, EnvVars env)
            throws IOException, InterruptedException {
        PythonInstallation.DescriptorImpl descriptor = Jenkins.get().getDescriptorByType(PythonInstallation.DescriptorImpl.class);

        // 1. Did the user specify a specific registered tool?
        if (step.getTool() != null && !step.getTool().isEmpty()) {
            // Names are compared case-sensitively here, and a named tool that is not found aborts
            // instead of falling through to version resolution.
            for (PythonInstallation inst : descriptor.getInstallations()) {
                if (inst.getName().equals(step.getTool())) {
                    return inst;
                }
            }
            throw new AbortException("[withPython] Configured Python tool named '" + step.getTool() + "' was not found in Jenkins Global Tool Configuration.");
        }

        // 2. Resolve the requested version specified
        String versionSpec = step.getVersion();
        // The catalog turns the requested spec into the concrete version used in the names and the
        // installer below.
        String resolvedVersion = PythonVersionCatalog.getInstance().resolveVersion(versionSpec);

        // 3. See if a matching registered tool exists to avoid double download
        for (PythonInstallation inst : descriptor.getInstallations()) {
            // A registered tool named "Python-3.12.1" or "3.12.1", ignoring case, is reused for
            // version "3.12.1" instead of downloading again.
            if (inst.getName().equalsIgnoreCase("Python-" + resolvedVersion) || inst.getName().equalsIgnoreCase(resolvedVersion)) {
                return inst;
            }
        }

        // 4. Transient downloader installation
        PythonInstaller installer = new PythonInstaller(resolvedVersion);
        // The mirror is set only when non-empty; otherwise the installer keeps its own default
        // source.
        if (step.getMirrorUrl() != null && !step.getMirrorUrl().isEmpty()) {
            installer.setMirrorUrl(step.getMirrorUrl());
        }
        // The name follows the "Python-<version>" pattern that the lookup above matches.
        return new PythonInstallation(
                "Python-" + resolvedVersion,
                null, // No pre-configured home; this triggers transient provisioning during forNode()
                Collections.singletonList(new InstallSourceProperty(Collections.singletonList(installer)))
        );
    }

    /**
     * Environment expander to safely modify paths by prepending.
     */
    private static class PythonEnvironmentExpander extends EnvironmentExpander implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Values to set, where path-like keys are prepended to existing values rather than
         * replacing them.
         */
        private final Map<String, String> additions;
        /**
         * Names removed from the environment; they take precedence over any addition with the same
         * key.
         */
        private final Set<String> deletions;

        /**
         * Copies are taken so the expander holds its own snapshot of start's collections.
         */
        public PythonEnvironmentExpander(Map<String, String> additions, Set<String> deletions) {
            this.additions = new HashMap<>(additions);
            this.deletions = new HashSet<>(deletions);
        }

        @Override
        public void expand(EnvVars env) {
            // Deletions run first, so an inherited PYTHONHOME is gone before any additions are
            // applied.
            for (String del : deletions) {
                env.remove(del);
            }
            for (Map.Entry<String, String> entry : additions.entrySet()) {
                String key = entry.getKey();
                // A key present in both collections stays deleted.
                if (deletions.contains(key)) continue;
                String val = entry.getValue();
                
                // List of directory path environment variables where values are paths
                if ("PATH".equalsIgnoreCase(key) || "LD_LIBRARY_PATH".equalsIgnoreCase(key) || 
                    "CPATH".equalsIgnoreCase(key) || "INCLUDE".equalsIgnoreCase(key) || "LIB".equalsIgnoreCase(key)) {
                    // Path-like keys extend the existing value; when no value exists, or it is
                    // empty, the new value is used as is.
                    String existing = env.get(key);
                    if (existing != null && !existing.isEmpty()) {
                        // The separator is guessed from the values: ";" if either contains one or a
                        // backslash, as single Windows paths do, otherwise ":". For example
                        // "/opt/v/bin" over "/usr/bin" gives "/opt/v/bin:/usr/bin".
                        boolean isWin = val.contains(";") || existing.contains(";") || val.contains("\\") || existing.contains("\\");
                        String sep = isWin ? ";" : ":";
                        env.put(key, val + sep + existing);
                    } else {
                        env.put(key, val);
                    }
                } else {
                    // Every other key simply overwrites whatever value the environment already
                    // had.
                    env.put(key, val);
                }
            }
        }
    }
}
