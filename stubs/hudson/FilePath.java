// Stand-in for the Jenkins API (the host that loads this plugin), written from the plugin's calls.
package hudson;

import hudson.model.Computer;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jenkins.model.Jenkins;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;

/** A file or folder; in the stand-in always on this machine. */
public final class FilePath implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Compression of a tar archive. */
    public enum TarCompression {
        GZIP
    }

    private final File file;

    public FilePath(File file) {
        this.file = file;
    }

    public FilePath child(String relative) {
        return new FilePath(new File(file, relative));
    }

    public String getRemote() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    /** The computer that holds this file: the controller's, once Jenkins runs. */
    public Computer toComputer() {
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        return jenkins != null ? jenkins.toComputer() : null;
    }

    public boolean exists() throws IOException, InterruptedException {
        return file.exists();
    }

    public void mkdirs() throws IOException, InterruptedException {
        Files.createDirectories(file.toPath());
    }

    public boolean delete() throws IOException, InterruptedException {
        return Files.deleteIfExists(file.toPath());
    }

    public void deleteRecursive() throws IOException, InterruptedException {
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
    }

    public String readToString() throws IOException, InterruptedException {
        return Files.readString(file.toPath());
    }

    public void write(String content, String encoding) throws IOException, InterruptedException {
        Files.write(file.toPath(), content.getBytes(encoding));
    }

    public void copyFrom(InputStream in) throws IOException, InterruptedException {
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void copyTo(FilePath target) throws IOException, InterruptedException {
        Files.copy(file.toPath(), target.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public List<FilePath> list() throws IOException, InterruptedException {
        return list(f -> true);
    }

    public List<FilePath> listDirectories() throws IOException, InterruptedException {
        return list(File::isDirectory);
    }

    private List<FilePath> list(FileFilter filter) throws IOException {
        File[] children = file.listFiles(filter);
        if (children == null) {
            throw new IOException("Cannot list " + file);
        }
        List<FilePath> result = new ArrayList<>();
        for (File child : children) {
            result.add(new FilePath(child));
        }
        return result;
    }

    public void chmod(int mode) throws IOException, InterruptedException {
        setMode(file.toPath(), mode);
    }

    /** Unpacks this tar archive into the target folder, keeping file modes and symbolic links. */
    public void untar(FilePath target, TarCompression compression) throws IOException, InterruptedException {
        // Always reads the archive as gzip and ignores the compression argument, whereas Jenkins
        // also accepts TarCompression.NONE for a plain tar.
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(Files.newInputStream(file.toPath())))) {
            for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                Path dest = target.file.toPath().resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(dest);
                } else {
                    Files.createDirectories(dest.getParent());
                    if (entry.isSymbolicLink()) {
                        Files.deleteIfExists(dest);
                        Files.createSymbolicLink(dest, Paths.get(entry.getLinkName()));
                        continue;
                    }
                    Files.copy(tar, dest, StandardCopyOption.REPLACE_EXISTING);
                }
                setMode(dest, entry.getMode());
            }
        }
    }

    /** Unpacks this zip archive into the target folder. */
    public void unzip(FilePath target) throws IOException, InterruptedException {
        // Unlike Jenkins, which restores Unix modes stored in zip entries, this stub leaves every
        // unpacked file with default permissions.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.toPath()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path dest = target.file.toPath().resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(dest);
                } else {
                    Files.createDirectories(dest.getParent());
                    Files.copy(zip, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void setMode(Path path, int mode) throws IOException {
        // PosixFilePermission lists owner, group and others' read, write and execute, from 0400 down to 0001.
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (PosixFilePermission permission : PosixFilePermission.values()) {
            if ((mode & (0400 >> permission.ordinal())) != 0) {
                permissions.add(permission);
            }
        }
        // Always applies POSIX permissions, so it throws on file systems without them, whereas
        // Jenkins skips chmod on Windows.
        Files.setPosixFilePermissions(path, permissions);
    }
}
