package io.jenkins.plugins.python;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.Launcher;
import hudson.model.Node;
import hudson.model.TaskListener;
import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import jenkins.security.MasterToSlaveCallable;

/**
 * Utility to probe system environment configurations (like standard Python paths
 * or CUDA installations) directly on the target agent node.
 */
public final class AgentProbeUtils implements Serializable {
    private static final long serialVersionUID = 1L;

    private AgentProbeUtils() {
    }

    /**
     * Probes the target node for a standard system Python installation location.
     *
     * @param node the agent node on which the build is running (null for master)
     * @param launcher the launcher used to execute processes on the agent
     * @param listener the task listener for logging
     * @return info containing the home directory and executable path, or null
     * if none found
     */
    @SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
    public static SystemPythonInfo probeSystemPython(Node node, Launcher launcher, TaskListener listener) {
        // The channel is null when no node is given or the agent is offline; either way the probe
        // below runs in this JVM.
        VirtualChannel channel = node != null ? node.getChannel() : null;
        if (channel != null) {
            try {
                // The callable is serialized and run in the agent's JVM, so its environment
                // variable and file checks see the agent's filesystem, not this one.
                return channel.call(new ProbeSystemPythonCallable());
            } catch (Exception e) {
                if (listener != null) {
                    listener.getLogger().println("[Python Plugin] Remote system Python probe failed: " + e.getMessage());
                }
                // This JVM's paths are not the agent's, so nothing is found.
                return null;
            }
        }
        // Fallback to local execution if running on master or channel unavailable
        return new ProbeSystemPythonCallable().call();
    }

    /**
     * Probes the target node for CUDA installations.
     *
     * @param node the agent node on which the build is running (null for master)
     * @param launcher the launcher used to execute processes on the agent
     * @param listener the task listener for logging
     * @param customCudaHome user-specified CUDA home string (if any)
     * @return info containing the CUDA root path, or null if none found
     */
    @SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
    public static CudaInfo probeCuda(Node node, Launcher launcher, TaskListener listener, String customCudaHome) {
        // If the user explicitly provided a CUDA home, use it directly without probing
        if (customCudaHome != null && !customCudaHome.trim().isEmpty()) {
            // The trimmed value is returned as given; it is not checked for existence or contents.
            return new CudaInfo(customCudaHome.trim());
        }

        // Same channel rule as the Python probe: a null channel means the probe runs in this JVM.
        VirtualChannel channel = node != null ? node.getChannel() : null;
        if (channel != null) {
            try {
                return channel.call(new ProbeCudaCallable());
            } catch (Exception e) {
                if (listener != null) {
                    listener.getLogger().println("[Python Plugin] Remote CUDA probe failed: " + e.getMessage());
                }
                // This JVM's paths are not the agent's, so nothing is found.
                return null;
            }
        }
        // Fallback to local execution
        return new ProbeCudaCallable().call();
    }

    /**
     * Represents information about a standard system Python installation.
     */
    public static class SystemPythonInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String home;
        private final String executable;

        public SystemPythonInfo(String home, String executable) {
            this.home = home;
            this.executable = executable;
        }

        public String getHome() {
            return home;
        }

        public String getExecutable() {
            return executable;
        }
    }

    /**
     * Represents CUDA installation information.
     */
    public static class CudaInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String cudaHome;

        public CudaInfo(String cudaHome) {
            this.cudaHome = cudaHome;
        }

        public String getCudaHome() {
            return cudaHome;
        }
    }

    /**
     * Returns null when no PATH entry and no standard location holds an interpreter.
     */
    private static class ProbeSystemPythonCallable extends MasterToSlaveCallable<SystemPythonInfo, RuntimeException> {
        private static final long serialVersionUID = 1L;

        @SuppressWarnings({"PMD.AvoidLiteralsInIfCondition", "PMD.DataflowAnomalyAnalysis", "PMD.CognitiveComplexity", "PMD.CyclomaticComplexity"})
        @Override
        public SystemPythonInfo call() {
            // A substring match on os.name, so "Windows 10" and "Windows Server 2022" both count
            // as Windows.
            boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");
            
            // 1. Check PATH for python executables
            String pathEnv = System.getenv("PATH");
            if (pathEnv != null) {
                // File.pathSeparator is ";" or ":", so it is quoted to split literally. Empty
                // entries from "a::b" become new File(""), which fails isDirectory and is skipped.
                String[] dirs = pathEnv.split(Pattern.quote(File.pathSeparator));
                // PATH order is kept, so the first directory holding an interpreter wins, as a
                // shell lookup would.
                for (String dir : dirs) {
                    File d = new File(dir);
                    if (d.isDirectory()) {
                        // On Windows only python.exe is looked for, and canExecute is not checked.
                        if (isWindows) {
                            File py = new File(d, "python.exe");
                            if (py.isFile()) {
                                return new SystemPythonInfo(d.getAbsolutePath(), py.getAbsolutePath());
                            }
                        } else {
                            // Unix: python3 first
                            File py3 = new File(d, "python3");
                            if (py3.isFile() && py3.canExecute()) {
                                // Usually bin directory is in PATH, so home is parent
                                File parent = d.getParentFile();
                                // Home is the directory above the one on PATH, e.g. /usr/bin gives
                                // /usr. A root directory has no parent, so the directory itself is
                                // used.
                                String home = parent != null ? parent.getAbsolutePath() : d.getAbsolutePath();
                                return new SystemPythonInfo(home, py3.getAbsolutePath());
                            }
                            // fallback to python
                            File py = new File(d, "python");
                            if (py.isFile() && py.canExecute()) {
                                File parent = d.getParentFile();
                                String home = parent != null ? parent.getAbsolutePath() : d.getAbsolutePath();
                                return new SystemPythonInfo(home, py.getAbsolutePath());
                            }
                        }
                    }
                }
            }

            // 2. Check standard directory layouts
            if (isWindows) {
                // Tried in this order, newest version first, and the first hit wins. Here home is
                // the install directory itself, with no parent step.
                String[] standardWinPaths = {
                    "C:\\Python313", "C:\\Python312", "C:\\Python311", "C:\\Python310",
                    "C:\\Python39", "C:\\Program Files\\Python313", "C:\\Program Files\\Python312",
                    "C:\\Program Files\\Python311", "C:\\Program Files\\Python310"
                };
                for (String p : standardWinPaths) {
                    File py = new File(p, "python.exe");
                    if (py.isFile()) {
                        return new SystemPythonInfo(p, py.getAbsolutePath());
                    }
                }
                // check per-user installs under LOCALAPPDATA
                String localAppData = System.getenv("LOCALAPPDATA");
                if (localAppData != null) {
                    File userInstallsDir = new File(localAppData, "Programs\\Python");
                    if (userInstallsDir.isDirectory()) {
                        // listFiles returns null on an I/O error and has no defined order, so
                        // among several per-user installs the one picked is not fixed.
                        File[] subs = userInstallsDir.listFiles();
                        if (subs != null) {
                            for (File sub : subs) {
                                File py = new File(sub, "python.exe");
                                if (py.isFile()) {
                                    return new SystemPythonInfo(sub.getAbsolutePath(), py.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            } else {
                String[] standardUnixPaths = {
                    "/usr/bin/python3", "/usr/local/bin/python3", "/usr/bin/python", "/usr/local/bin/python"
                };
                for (String p : standardUnixPaths) {
                    File py = new File(p);
                    if (py.isFile() && py.canExecute()) {
                        // Home is the grandparent of the executable, e.g. /usr/local/bin/python3
                        // gives /usr/local.
                        File parent = py.getParentFile() != null ? py.getParentFile().getParentFile() : null;
                        String home = parent != null ? parent.getAbsolutePath() : "/usr";
                        return new SystemPythonInfo(home, py.getAbsolutePath());
                    }
                }
            }

            return null;
        }
    }

    @SuppressFBWarnings(value = "DMI_HARDCODED_ABSOLUTE_FILENAME", justification = "Probing standard platform paths for CUDA toolchain")
    private static class ProbeCudaCallable extends MasterToSlaveCallable<CudaInfo, RuntimeException> {
        private static final long serialVersionUID = 1L;

        @SuppressWarnings({"PMD.AvoidLiteralsInIfCondition", "PMD.DataflowAnomalyAnalysis", "PMD.CognitiveComplexity", "PMD.CyclomaticComplexity"})
        @Override
        public CudaInfo call() {
            // 1. Check standard environment variables
            String cudaHome = System.getenv("CUDA_HOME");
            // CUDA_HOME takes precedence over CUDA_PATH, and a value naming no existing directory
            // is passed over.
            if (cudaHome != null && !cudaHome.trim().isEmpty() && new File(cudaHome).isDirectory()) {
                return new CudaInfo(cudaHome.trim());
            }
            String cudaPath = System.getenv("CUDA_PATH");
            if (cudaPath != null && !cudaPath.trim().isEmpty() && new File(cudaPath).isDirectory()) {
                return new CudaInfo(cudaPath.trim());
            }

            boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");

            if (isWindows) {
                File nvidiaDir = new File("C:\\Program Files\\NVIDIA GPU Computing Toolkit\\CUDA");
                if (nvidiaDir.isDirectory()) {
                    // Only entries starting with "v" are taken as version folders.
                    File[] versions = nvidiaDir.listFiles((dir, name) -> name.startsWith("v"));
                    if (versions != null && versions.length > 0) {
                        // Sort versions descending (e.g. v12.4 > v11.8)
                        Arrays.sort(versions, Collections.reverseOrder());
                        // Prefer those that contain bin\nvcc.exe or a bin directory
                        for (File v : versions) {
                            // A version folder counts if it has nvcc.exe or at least a bin
                            // directory.
                            if (new File(v, "bin\\nvcc.exe").isFile() || new File(v, "bin").isDirectory()) {
                                return new CudaInfo(v.getAbsolutePath());
                            }
                        }
                        // If no folder qualifies, the first in sorted order is returned anyway.
                        return new CudaInfo(versions[0].getAbsolutePath());
                    }
                }
                File cCuda = new File("C:\\CUDA");
                if (cCuda.isDirectory()) {
                    return new CudaInfo(cCuda.getAbsolutePath());
                }
            } else {
                // Unix
                File symlinkCuda = new File("/usr/local/cuda");
                // exists() follows the link, so a dangling /usr/local/cuda symlink is skipped.
                if (symlinkCuda.exists()) {
                    return new CudaInfo("/usr/local/cuda");
                }
                File usrLocal = new File("/usr/local");
                if (usrLocal.isDirectory()) {
                    File[] cudaDirs = usrLocal.listFiles((dir, name) -> name.startsWith("cuda-"));
                    if (cudaDirs != null && cudaDirs.length > 0) {
                        // Highest name first, e.g. cuda-12.4 is chosen over cuda-11.8.
                        Arrays.sort(cudaDirs, Collections.reverseOrder());
                        return new CudaInfo(cudaDirs[0].getAbsolutePath());
                    }
                }
                File usrLibCuda = new File("/usr/lib/cuda");
                if (usrLibCuda.isDirectory()) {
                    return new CudaInfo("/usr/lib/cuda");
                }
                File optCuda = new File("/opt/cuda");
                if (optCuda.isDirectory()) {
                    return new CudaInfo("/opt/cuda");
                }
            }

            // Null means nothing was found. probeCuda passes it on to its caller.
            return null;
        }
    }
}
