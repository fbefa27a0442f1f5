/*
 * Checks how PlatformUtils turns OS and architecture names into enum values, how it builds
 * platform keys from them and rejects pairs with no key, and how detection on an agent combines
 * the agent's JVM properties with a file on the agent's disk.
 */
package io.jenkins.plugins.python;

import static io.jenkins.plugins.python.PlatformUtils.Arch;
import static io.jenkins.plugins.python.PlatformUtils.OS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hudson.FilePath;
import hudson.model.Computer;
import hudson.model.Node;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformUtilsTest {

    @Test
    void parsesOsAndArchNames() {
        assertEquals(OS.MACOS, PlatformUtils.parseOS("Darwin"));
        // Windows names with a suffix still count as Windows, while an unlisted OS such as SunOS
        // gives UNKNOWN.
        assertEquals(OS.WINDOWS, PlatformUtils.parseOS("Windows Server 2022"));
        assertEquals(OS.LINUX, PlatformUtils.parseOS("Linux"));
        assertEquals(OS.UNKNOWN, PlatformUtils.parseOS("SunOS"));
        assertEquals(Arch.AARCH64, PlatformUtils.parseArch("arm64"));
        assertEquals(Arch.X86_64, PlatformUtils.parseArch("amd64"));
        assertEquals(Arch.X86, PlatformUtils.parseArch("i686"));
        // A bare arm means ARMV7, yet armv6 maps to UNKNOWN.
        assertEquals(Arch.ARMV7, PlatformUtils.parseArch("arm"));
        assertEquals(Arch.UNKNOWN, PlatformUtils.parseArch("armv6"));
    }

    @Test
    void makesPlatformKeysAndRejectsUnsupportedPairs() {
        assertEquals("linux-x86_64", PlatformUtils.toPlatformKey(OS.LINUX, Arch.X86_64));
        // The three-argument form with true appends -musl to the ordinary key.
        assertEquals("linux-aarch64-musl", PlatformUtils.toPlatformKey(OS.LINUX, Arch.AARCH64, true));
        assertEquals("macos-aarch64", PlatformUtils.toPlatformKey(OS.MACOS, Arch.AARCH64));
        assertEquals("windows-x86", PlatformUtils.toPlatformKey(OS.WINDOWS, Arch.X86));
        // macOS has no 32-bit x86 key, Windows has none for ARMV7 and an unknown OS has none even
        // for x86_64; each throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PlatformUtils.toPlatformKey(OS.MACOS, Arch.X86));
        assertThrows(IllegalArgumentException.class, () -> PlatformUtils.toPlatformKey(OS.WINDOWS, Arch.ARMV7));
        assertThrows(IllegalArgumentException.class, () -> PlatformUtils.toPlatformKey(OS.UNKNOWN, Arch.X86_64));
    }

    @Test
    void anAgentHoldingAlpineReleaseGetsTheMuslKeyThoughItsJvmSaysLinux(@TempDir Path agentRoot) throws Exception {
        Node agent = new Node() {
            @Override
            public String getNodeName() {
                return "alpine-agent";
            }

            @Override
            public FilePath getRootPath() {
                return new FilePath(agentRoot.toFile());
            }

            @Override
            public Computer toComputer() {
                return new Computer(this) {
                    @Override
                    public Map<Object, Object> getSystemProperties() {
                        // The JVM properties alone report Linux on amd64, so they cannot reveal a
                        // musl system.
                        return Map.of("os.name", "Linux", "os.arch", "amd64");
                    }
                };
            }

            @Override
            public FilePath createPath(String absolutePath) {
                // Maps an absolute agent path under the temporary root by dropping its leading
                // slash, so /etc/alpine-release resolves to agentRoot/etc/alpine-release.
                return new FilePath(agentRoot.resolve(absolutePath.substring(1)).toFile());
            }
        };
        assertEquals("linux-x86_64", PlatformUtils.detectPlatformKey(agent, null));
        Files.writeString(Files.createDirectories(agentRoot.resolve("etc")).resolve("alpine-release"), "3.20.3\n");
        // Only the new file differs between the two calls, so the -musl suffix comes from it.
        assertEquals("linux-x86_64-musl", PlatformUtils.detectPlatformKey(agent, null));
    }
}
