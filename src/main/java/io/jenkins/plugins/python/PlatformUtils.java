/*
 * Maps a node's reported OS name and CPU architecture to a platform key string such as
 * "linux-x86_64" or "macos-aarch64". detectPlatformKey reads os.name and os.arch from the node's
 * Computer system properties, falls back to this JVM's own properties for any value that is
 * missing, and classifies them with parseOS and parseArch. It then checks for Alpine to choose the
 * musl variants and hands the result to toPlatformKey. An unrecognised name or an unsupported OS
 * and architecture pair ends in IllegalArgumentException rather than a default key.
 * getPythonExecutable separately picks the interpreter file under an installation home.
 */
package io.jenkins.plugins.python;

import hudson.FilePath;
import hudson.model.Computer;
import hudson.model.Node;
import hudson.model.TaskListener;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static helpers, and the private constructor keeps it from being instantiated.
 */
public final class PlatformUtils implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * UNKNOWN is what parseOS returns for null or unmatched names; detectPlatformKey rejects it,
     * and toPlatformKey's default branch throws on it.
     */
    public enum OS {
        WINDOWS,
        LINUX,
        MACOS,
        UNKNOWN
    }

    /**
     * Not every value is valid on every OS: in toPlatformKey, macOS accepts only AARCH64 and
     * X86_64, and Windows accepts only AARCH64, X86 and X86_64.
     */
    public enum Arch {
        X86_64,
        AARCH64,
        X86,
        ARMV7,
        PPC64LE,
        S390X,
        UNKNOWN
    }

    private PlatformUtils() {
    }

    /**
     * Detect the correct platform key for the given node by checking its target
     * Computer's system properties.
     *
     * @param node the target agent node (null for master)
     * @param listener task listener for logging errors
     * @return platform key
     * @throws IllegalArgumentException if the OS or Arch is unsupported or
     * unknown
     */
    public static String detectPlatformKey(Node node, TaskListener listener) {
        // Both stay null unless the Computer reports them, and a null value triggers the local
        // fallback below.
        String osName = null;
        String osArch = null;

        // Without a node or its Computer, only the local JVM properties are used.
        Computer computer = node != null ? node.toComputer() : null;
        if (computer != null) {
            try {
                // Any exception while reading the remote properties is logged and treated the same
                // as missing values, so detection still goes on with the local fallback.
                Map<?, ?> props = computer.getSystemProperties();
                if (props != null) {
                    Object nameObj = props.get("os.name");
                    Object archObj = props.get("os.arch");
                    if (nameObj != null) {
                        osName = nameObj.toString();
                    }
                    if (archObj != null) {
                        osArch = archObj.toString();
                    }
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.getLogger().println("[Python Plugin] Note: Unable to read Computer system properties: " + e.getMessage());
                }
            }
        }

        // Fallback to local JVM properties if remote computer properties are missing (e.g. on master's built-in node)
        if (osName == null) {
            osName = System.getProperty("os.name");
        }
        if (osArch == null) {
            osArch = System.getProperty("os.arch");
        }

        // Worked case: os.name "Linux" with os.arch "amd64" gives LINUX and X86_64, and with no
        // Alpine marker the key is "linux-x86_64".
        OS os = parseOS(osName);
        if (os == OS.UNKNOWN) {
            throw new IllegalArgumentException("Unsupported or unrecognized operating system: '" + osName + "' on node " + (node != null ? node.getNodeName() : "unknown") + ". Supported systems are Linux, macOS, and Windows.");
        }

        Arch arch = parseArch(osArch);
        if (arch == Arch.UNKNOWN) {
            throw new IllegalArgumentException("Unsupported CPU architecture: '" + osArch + "' on OS '" + osName + "' on node " + (node != null ? node.getNodeName() : "unknown") + ". Supported architectures: x86_64, aarch64, x86, armv7, ppc64le, s390x.");
        }

        // An os.name containing "alpine" selects the musl variants, and so does a Linux node that
        // holds /etc/alpine-release, because the JVMs on Alpine report os.name as plain "Linux".
        boolean isMusl = osName != null && osName.toLowerCase(Locale.ENGLISH).contains("alpine")
                || os == OS.LINUX && hasAlpineRelease(node);

        // Because && binds tighter than ||, hasAlpineRelease runs only for a Linux node whose name
        // lacks "alpine". toPlatformKey uses isMusl only for Linux aarch64 and x86_64, so an
        // Alpine armv7 node still gets "linux-armv7".
        return toPlatformKey(os, arch, isMusl);
    }

    /**
     * Looks for /etc/alpine-release on the node, or on this machine when no node is given. A node
     * that cannot be asked counts as not Alpine.
     */
    private static boolean hasAlpineRelease(Node node) {
        // With a node, the path is resolved on that node's side; the null check below covers a
        // node that yields no FilePath.
        FilePath release = node != null ? node.createPath("/etc/alpine-release") : new FilePath(new File("/etc/alpine-release"));
        try {
            return release != null && release.exists();
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the caller still see the interruption, even though
            // the probe answers false.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * For callers without musl information, this always yields the glibc-style Linux keys.
     */
    public static String toPlatformKey(OS os, Arch arch) {
        return toPlatformKey(os, arch, false);
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    public static String toPlatformKey(OS os, Arch arch, boolean isMusl) {
        // Every branch either returns or throws, so no case falls through to the next.
        switch (os) {
            case WINDOWS:
                if (arch == Arch.AARCH64) {
                    return "windows-aarch64";
                } else if (arch == Arch.X86) {
                    return "windows-x86";
                } else if (arch == Arch.X86_64) {
                    return "windows-x86_64";
                } else {
                    throw new IllegalArgumentException("Unsupported Windows CPU architecture: " + arch);
                }
            case LINUX:
                if (arch == Arch.AARCH64) {
                    return isMusl ? "linux-aarch64-musl" : "linux-aarch64";
                } else if (arch == Arch.X86_64) {
                    return isMusl ? "linux-x86_64-musl" : "linux-x86_64";
                } else if (arch == Arch.ARMV7) {
                    return "linux-armv7";
                } else if (arch == Arch.PPC64LE) {
                    return "linux-ppc64le";
                } else if (arch == Arch.S390X) {
                    return "linux-s390x";
                } else {
                    throw new IllegalArgumentException("Unsupported Linux CPU architecture: " + arch);
                }
            case MACOS:
                if (arch == Arch.AARCH64) {
                    return "macos-aarch64";
                } else if (arch == Arch.X86_64) {
                    return "macos-x86_64";
                } else {
                    throw new IllegalArgumentException("Unsupported macOS CPU architecture: " + arch);
                }
            default:
                throw new IllegalArgumentException("Unsupported operating system: " + os);
        }
    }

    @SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
    public static OS parseOS(String osName) {
        // A null name, as when neither the node nor the local JVM reports one, maps to UNKNOWN.
        if (osName == null) {
            return OS.UNKNOWN;
        }
        String lower = osName.toLowerCase(Locale.ENGLISH);
        if (lower.contains("darwin") || lower.contains("mac") || lower.contains("osx")) {
            return OS.MACOS;
        }
        if (lower.contains("windows") || lower.startsWith("win")) {
            return OS.WINDOWS;
        }
        // Matching is by substring and the first match wins, so a name such as "Alpine Linux" is
        // LINUX here; the musl choice is made separately in detectPlatformKey.
        if (lower.contains("linux") || lower.contains("unix") || lower.contains("ubuntu") || lower.contains("debian")
                || lower.contains("fedora") || lower.contains("centos") || lower.contains("rhel")
                || lower.contains("alpine") || lower.contains("arch")) {
            return OS.LINUX;
        }
        return OS.UNKNOWN;
    }

    @SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
    public static Arch parseArch(String archName) {
        if (archName == null) {
            return Arch.UNKNOWN;
        }
        String lower = archName.toLowerCase(Locale.ENGLISH);
        // Order matters: "x86_64" also contains "x86", so the 64-bit test must come before the
        // 32-bit one. For example, "x86_64" returns X86_64, while "i686" falls through to X86.
        if (lower.contains("aarch64") || lower.contains("arm64")) {
            return Arch.AARCH64;
        }
        if (lower.contains("amd64") || lower.contains("x86_64") || lower.contains("x64")) {
            return Arch.X86_64;
        }
        if (lower.contains("x86") || lower.contains("i386") || lower.contains("i686")) {
            return Arch.X86;
        }
        // Plain "arm" must match exactly, while "armv7" and "armhf" may appear anywhere in the
        // name.
        if (lower.contains("armv7") || lower.contains("armhf") || lower.equals("arm")) {
            return Arch.ARMV7;
        }
        if (lower.contains("ppc64le") || lower.contains("powerpc64le") || lower.contains("ppc64el")) {
            return Arch.PPC64LE;
        }
        if (lower.contains("s390x") || lower.contains("ibm390x")) {
            return Arch.S390X;
        }
        return Arch.UNKNOWN;
    }

    /**
     * Returns the first that exists of python.exe at the home root, bin/python3 and bin/python.
     * When none exists, or the check fails, bin/python3 is returned without being checked, so the
     * returned path may not exist. The home must not be null.
     */
    public static FilePath getPythonExecutable(FilePath home) {
        FilePath winExe = home.child("python.exe");
        FilePath unixBin = home.child("bin").child("python3");
        FilePath unixBinAlt = home.child("bin").child("python");

        try {
            if (winExe.exists()) {
                return winExe;
            }
            if (unixBin.exists()) {
                return unixBin;
            }
            if (unixBinAlt.exists()) {
                return unixBinAlt;
            }
        } catch (IOException e) {
            // ignore, default to unixBin
        } catch (InterruptedException e) {
            // Defaults to unixBin too, and keeps the interrupt for the caller's next blocking call.
            Thread.currentThread().interrupt();
        }
        return unixBin;
    }
}
