/*
 * Stand-in for a cluster's volume database (what its CLDB keeps): a volume is a directory, at its
 * mount path while mounted, in <root>/.<cluster>/unmounted/<name> while not. Its record
 * <root>/.<cluster>/volumes/<name> holds its container id (which is also the volume's id), the
 * fid parts of its root and its mount path; the root's inode record names the volume (volume,
 * volumecid), so the files under it take its container id (Cluster.cid). A snapshot is a copy of
 * the volume's files in its .snapshot/<name>. A volume link is a symlink to the volume's mount
 * path whose inode record names the volume (vollink, writeable, hidden).
 */
package com.galvitor.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Properties;

import com.galvitor.fs.jni.JNIFileStatus;

class Volumes {
  /** The volume's record; null when there is no such volume. */
  static Properties record(Cluster c, String name) throws IOException {
    Path file = c.meta.resolve("volumes").resolve(name);
    if (!Files.exists(file)) {
      return null;
    }
    Properties r = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      r.load(in);
    }
    return r;
  }

  static void save(Cluster c, String name, Properties r) throws IOException {
    Files.createDirectories(c.meta.resolve("volumes"));
    try (OutputStream out = Files.newOutputStream(c.meta.resolve("volumes").resolve(name))) {
      r.store(out, null);
    }
  }

  static Path unmounted(Cluster c, String name) {
    return c.meta.resolve("unmounted").resolve(name);
  }

  /** Mounts the volume at path; a volume not seen before is made there, its root with the mode. */
  static void mount(Cluster c, String name, String path, int mode) throws IOException, Cluster.Fail {
    Path p = c.resolve(path, false);
    if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
      throw new Cluster.Fail(17);
    }
    if (!Files.isDirectory(p.getParent())) {
      throw new Cluster.Fail(2);
    }
    Properties r = record(c, name);
    if (r == null) {
      Files.createDirectory(p);
      Files.setPosixFilePermissions(p, ClientNatives.permissions(mode));
      Properties a = c.newAttrs(p);
      r = new Properties();
      r.setProperty("cid", Long.toString(c.next("cid", Cluster.ROOT_CID + 1)));
      r.setProperty("cinum", Integer.toString(Cluster.cinum(p)));
      r.setProperty("uniq", a.getProperty("uniq"));
      a.setProperty("volume", name);
      a.setProperty("volumecid", r.getProperty("cid"));
      c.saveAttrs(p, a);
    } else if (r.getProperty("mountpath") != null) {
      throw new Cluster.Fail(16);
    } else {
      Files.move(unmounted(c, name), p, StandardCopyOption.ATOMIC_MOVE);
    }
    r.setProperty("mountpath", c.clusterPathOf(p));
    save(c, name, r);
  }

  /** Unmounts the volume mounted at path, in the directory of fid parentFid. */
  static void unmount(Cluster c, String name, String path, String parentFid) throws IOException, Cluster.Fail {
    Properties r = record(c, name);
    if (r == null) {
      throw new Cluster.Fail(2);
    }
    Path p = c.resolve(path, false);
    if (!c.clusterPathOf(p).equals(r.getProperty("mountpath")) || !c.fid(p.getParent()).equals(parentFid)) {
      throw new Cluster.Fail(22);
    }
    Files.createDirectories(unmounted(c, name).getParent());
    Files.move(p, unmounted(c, name), StandardCopyOption.ATOMIC_MOVE);
    r.remove("mountpath");
    save(c, name, r);
  }

  /** Copies the volume's files (not its snapshots nor volumes mounted in it) to .snapshot/<snapshot>. */
  static void snapshot(Cluster c, String name, int volId, int rootCid, String snapshot)
      throws IOException, Cluster.Fail {
    Properties r = record(c, name);
    if (r == null) {
      throw new Cluster.Fail(2);
    }
    String cid = r.getProperty("cid");
    if (!cid.equals(Integer.toString(volId)) || !cid.equals(Integer.toString(rootCid))) {
      throw new Cluster.Fail(22);
    }
    String mountPath = r.getProperty("mountpath");
    Path root = mountPath != null ? c.resolve(mountPath, false) : unmounted(c, name);
    Path snaps = root.resolve(".snapshot");
    Path to = snaps.resolve(snapshot);
    if (Files.exists(to, LinkOption.NOFOLLOW_LINKS)) {
      throw new Cluster.Fail(17);
    }
    if (!Files.isDirectory(snaps)) {
      Files.createDirectory(snaps);
      c.newAttrs(snaps);
    }
    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) throws IOException {
        if (dir.equals(snaps) || (!dir.equals(root) && c.attrs(dir).getProperty("volume") != null)) {
          return FileVisitResult.SKIP_SUBTREE;
        }
        copy(c, dir, to.resolve(root.relativize(dir).toString()));
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes a) throws IOException {
        copy(c, file, to.resolve(root.relativize(file).toString()));
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /** Copies an entry and its record, but not its uniquifier nor the volume it is the root of. */
  private static void copy(Cluster c, Path from, Path to) throws IOException {
    Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
    Properties old = c.attrs(from);
    Properties a = c.newAttrs(to);
    for (String key : old.stringPropertyNames()) {
      if (!key.equals("uniq") && !key.startsWith("volume")) {
        a.setProperty(key, old.getProperty(key));
      }
    }
    c.saveAttrs(to, a);
  }

  static void link(Cluster c, String name, String path, boolean writeable, boolean hidden)
      throws IOException, Cluster.Fail {
    Properties r = record(c, name);
    if (r == null || r.getProperty("mountpath") == null) {
      throw new Cluster.Fail(2);
    }
    Path p = c.resolve(path, false);
    if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
      throw new Cluster.Fail(17);
    }
    if (!Files.isDirectory(p.getParent())) {
      throw new Cluster.Fail(2);
    }
    Files.createSymbolicLink(p, Paths.get(r.getProperty("mountpath")));
    Properties a = c.newAttrs(p);
    a.setProperty("vollink", name);
    a.setProperty("writeable", Boolean.toString(writeable));
    a.setProperty("hidden", Boolean.toString(hidden));
    c.saveAttrs(p, a);
  }

  static void unlink(Cluster c, String path) throws IOException, Cluster.Fail {
    Path p = c.existing(path, false);
    if (c.attrs(p).getProperty("vollink") == null) {
      throw new Cluster.Fail(22);
    }
    ClientNatives.drop(c, p);
  }

  /** The volume whose root or link the entry is (link type 1 writeable, 2 not); null for others. */
  static JNIFileStatus.VolumeInfo info(Cluster c, Path p) throws IOException {
    Properties a = c.attrs(p);
    String name = a.getProperty("volume", a.getProperty("vollink"));
    Properties r = name == null ? null : record(c, name);
    if (r == null) {
      return null;
    }
    int type = a.getProperty("vollink") == null ? 0 : Boolean.parseBoolean(a.getProperty("writeable")) ? 1 : 2;
    return new JNIFileStatus.VolumeInfo(Integer.parseInt(r.getProperty("cid")),
        Integer.parseInt(r.getProperty("cinum")), Integer.parseInt(r.getProperty("uniq")), name, type);
  }

  static boolean hidden(Cluster c, Path p) throws IOException {
    return Boolean.parseBoolean(c.attrs(p).getProperty("hidden"));
  }

  /** Whether the container is there: the root volume's, or a volume's. */
  static boolean hasContainer(Cluster c, int cid) throws IOException {
    if (cid == Cluster.ROOT_CID) {
      return true;
    }
    Path dir = c.meta.resolve("volumes");
    if (Files.isDirectory(dir)) {
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
        for (Path f : ds) {
          if (Integer.toString(cid).equals(record(c, f.getFileName().toString()).getProperty("cid"))) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
