// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson;

import hudson.util.ArgumentListBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts processes; in the stand-in always on this machine. */
public class Launcher {

    public boolean isUnix() {
        return File.pathSeparatorChar == ':';
    }

    public ProcStarter launch() {
        return new ProcStarter();
    }

    /** One process to start: its command, environment, folder and output streams. */
    public static final class ProcStarter {
        private final List<String> commands = new ArrayList<>();
        private final Map<String, String> overrides = new HashMap<>();
        private File pwd;
        private OutputStream stdout;
        private OutputStream stderr;

        public ProcStarter cmds(ArgumentListBuilder args) {
            return cmds(args.toList().toArray(new String[0]));
        }

        public ProcStarter cmds(String... args) {
            commands.clear();
            commands.addAll(Arrays.asList(args));
            return this;
        }

        /** Variables laid over the environment that the process inherits. */
        public ProcStarter envs(Map<String, String> vars) {
            overrides.putAll(vars);
            return this;
        }

        public ProcStarter pwd(FilePath dir) {
            pwd = new File(dir.getRemote());
            return this;
        }

        public ProcStarter stdout(OutputStream out) {
            stdout = out;
            return this;
        }

        public ProcStarter stderr(OutputStream err) {
            stderr = err;
            return this;
        }

        /** Runs the process to its end and gives its exit code. */
        public int join() throws IOException, InterruptedException {
            ProcessBuilder builder = new ProcessBuilder(commands).directory(pwd);
            builder.environment().putAll(overrides);
            builder.redirectErrorStream(stderr == null || stderr == stdout);
            Process process = builder.start();
            Thread err = pump(process.getErrorStream(), stderr);
            pump(process.getInputStream(), stdout).join();
            err.join();
            return process.waitFor();
        }

        private static Thread pump(InputStream in, OutputStream out) {
            Thread thread = new Thread(() -> {
                try {
                    in.transferTo(out != null ? out : OutputStream.nullOutputStream());
                } catch (IOException e) {
                    // the process ended or the stream was closed
                }
            });
            thread.start();
            return thread;
        }
    }
}
