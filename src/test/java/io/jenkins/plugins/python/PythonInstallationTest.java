/*
 * Checks the variables a PythonInstallation adds for a given home and the interpreter path it
 * reports for Unix and Windows launchers.
 */
package io.jenkins.plugins.python;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hudson.EnvVars;
import hudson.Launcher;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PythonInstallationTest {

    private static EnvVars build(String home) {
        EnvVars env = new EnvVars();
        env.put("PATH", "old");
        new PythonInstallation("py", home, List.of()).buildEnvVars(env);
        return env;
    }

    @Test
    void buildsEnvVarsForUnixAndWindowsHomes() {
        assertEquals(Map.of("PATH", "/opt/py/bin:old", "PYTHONHOME", "/opt/py", "PYTHON_HOME", "/opt/py",
                "PYTHONUNBUFFERED", "1"), build("/opt/py"));
        // A home that looks like a Windows path gets itself and its Scripts folder joined with
        // semicolons, instead of home/bin with a colon.
        assertEquals("C:\\Py;C:\\Py\\Scripts;old", build("C:\\Py").get("PATH"));
        // A blank home adds nothing and leaves PATH untouched.
        assertEquals(Map.of("PATH", "old"), build(" "));
    }

    @Test
    void executableFollowsTheLaunchersPlatform() throws Exception {
        Launcher windows = new Launcher() {
            @Override
            public boolean isUnix() {
                return false;
            }
        };
        assertEquals("/opt/py/bin/python3", new PythonInstallation("py", "/opt/py", List.of()).getExecutable(new Launcher()));
        assertEquals("C:\\Py\\python.exe", new PythonInstallation("py", "C:\\Py", List.of()).getExecutable(windows));
        // Without a home only the bare file name is given.
        assertEquals("python3", new PythonInstallation("py", null, List.of()).getExecutable(new Launcher()));
        assertEquals("python.exe", new PythonInstallation("py", null, List.of()).getExecutable(windows));
    }
}
