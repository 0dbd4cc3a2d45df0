/*
 * Stand-in for a cluster's servers: a cluster is a directory on this machine. Files, directories
 * and symlinks are real files under <root>/<cluster>; what the local file system cannot hold
 * (chunk size, replication, compression, wire security, tables, volumes, uniquifiers) is kept per
 * inode in <root>/.<cluster>/inodes. The root is the system property galvitor.standin.root, else
 * the environment variable GALVITOR_STANDIN_ROOT, else <java.io.tmpdir>/galvitor-standin.
 */
package com.galvitor.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

public class Cluster {
  public static final String ROOT_PROPERTY = "galvitor.standin.root";
  public static final String ROOT_ENV = "GALVITOR_STANDIN_ROOT";
  public static final int ROOT_CID = 1;
  public static final long DEFAULT_CHUNK_SIZE = 268435456L;
  static final int MAX_LINKS = 32;

  private static final Map<String, Cluster> clusters = new HashMap<String, Cluster>();

  final String name;
  final Path root;   // the cluster's namespace
  final Path meta;   // what the local file system cannot hold

  /** An errno, and for 136 (the path is on another cluster) the path to go on with. */
  public static class Fail extends Exception {
    private static final long serialVersionUID = 1L;
    final int errno;
    final String trailpath;

    Fail(int errno) {
      this(errno, null);
    }

    Fail(int errno, String trailpath) {
      super("errno " + errno);
      this.errno = errno;
      this.trailpath = trailpath;
    }
  }

  static Path rootDir() {
    String dir = System.getProperty(ROOT_PROPERTY);
    if (dir == null || dir.isEmpty()) {
      dir = System.getenv(ROOT_ENV);
    }
    if (dir == null || dir.isEmpty()) {
      dir = Paths.get(System.getProperty("java.io.tmpdir"), "galvitor-standin").toString();
    }
    return Paths.get(dir).toAbsolutePath();
  }

  public static synchronized Cluster get(String name) throws IOException {
    Path base = rootDir();
    Cluster c = clusters.get(base + "/" + name);
    if (c == null) {
      c = new Cluster(name, base.resolve(name), base.resolve("." + name));
      clusters.put(base + "/" + name, c);
    }
    return c;
  }

  private Cluster(String name, Path root, Path meta) throws IOException {
    this.name = name;
    this.root = root;
    this.meta = meta;
    Files.createDirectories(root);
    Files.createDirectories(meta.resolve("inodes"));
  }

  /** The local file of a cluster path; links are followed, the last one only if followLast. */
  Path resolve(String path, boolean followLast) throws Fail {
    Deque<String> todo = new ArrayDeque<String>();
    push(todo, path);
    Path cur = root;
    int links = 0;
    while (!todo.isEmpty()) {
      String part = todo.pop();
      if (part.isEmpty() || part.equals(".")) {
        continue;
      }
      if (part.equals("..")) {
        cur = cur.equals(root) ? root : cur.getParent();
        continue;
      }
      Path next = cur.resolve(part);
      if (Files.isSymbolicLink(next) && (followLast || !todo.isEmpty())) {
        if (++links > MAX_LINKS) {
          throw new Fail(40);
        }
        String target = linkTarget(next);
        String onCluster = clusterPath(target);
        if (onCluster == null) {
          // the link leads to another cluster: the caller goes on there
          StringBuilder trail = new StringBuilder(target);
          for (String rest : todo) {
            trail.append('/').append(rest);
          }
          throw new Fail(136, trail.toString());
        }
        if (onCluster.startsWith("/")) {
          cur = root;
        }
        push(todo, onCluster);
        continue;
      }
      cur = next;
    }
    return cur;
  }

  private static void push(Deque<String> todo, String path) {
    String[] parts = path.split("/");
    for (int i = parts.length - 1; i >= 0; i--) {
      todo.push(parts[i]);
    }
  }

  /**
   * A link target as a path on this cluster: maprfs URIs and /mapr/<this cluster> lose their
   * prefix; null for a target on another cluster.
   */
  String clusterPath(String target) {
    String path = target;
    if (target.startsWith("maprfs:")) {
      path = URI.create(target).getPath();
    }
    if (path.equals("/mapr/" + name) || path.startsWith("/mapr/" + name + "/")) {
      return path.substring(("/mapr/" + name).length()) + "/";
    }
    if (path.startsWith("/mapr/")) {
      return null;
    }
    return path;
  }

  static String linkTarget(Path link) throws Fail {
    try {
      return Files.readSymbolicLink(link).toString();
    } catch (IOException e) {
      throw fail(e);
    }
  }

  /** The cluster path of a local file. */
  String clusterPathOf(Path local) {
    String rel = root.relativize(local).toString();
    return "/" + rel;
  }

  Path existing(String path, boolean followLast) throws Fail {
    Path p = resolve(path, followLast);
    if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
      throw new Fail(2);
    }
    return p;
  }

  /** The errno an I/O failure stands for. */
  static Fail fail(IOException e) {
    if (e instanceof NoSuchFileException) {
      return new Fail(2);
    }
    if (e instanceof FileAlreadyExistsException) {
      return new Fail(17);
    }
    if (e instanceof java.nio.file.DirectoryNotEmptyException) {
      return new Fail(39);
    }
    if (e instanceof java.nio.file.AccessDeniedException) {
      return new Fail(13);
    }
    if (e instanceof java.nio.file.NotDirectoryException) {
      return new Fail(20);
    }
    return new Fail(5);
  }

  static long inode(Path p) throws IOException {
    return ((Number) Files.getAttribute(p, "unix:ino", LinkOption.NOFOLLOW_LINKS)).longValue();
  }

  /**
   * The inode's record. A file seen for the first time gets one: the compression, chunk size and
   * wire security of its directory, and a new uniquifier.
   */
  synchronized Properties attrs(Path p) throws IOException {
    Path file = meta.resolve("inodes").resolve(Long.toString(inode(p)));
    Properties props = new Properties();
    if (Files.exists(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        props.load(in);
      }
      return props;
    }
    Path parent = p.getParent();
    if (parent != null && parent.startsWith(root) && !p.equals(root)) {
      Properties dir = attrs(parent);
      for (String key : new String[] { "compressed", "compressor", "chunksize", "wire" }) {
        if (dir.getProperty(key) != null) {
          props.setProperty(key, dir.getProperty(key));
        }
      }
    }
    props.setProperty("uniq", Long.toString(next("uniq", 2)));
    saveAttrs(p, props);
    return props;
  }

  synchronized void saveAttrs(Path p, Properties props) throws IOException {
    Path file = meta.resolve("inodes").resolve(Long.toString(inode(p)));
    try (OutputStream out = Files.newOutputStream(file)) {
      props.store(out, null);
    }
  }

  /** A new file takes a fresh record, whatever an earlier file of the same inode left. */
  synchronized Properties newAttrs(Path p) throws IOException {
    Files.deleteIfExists(meta.resolve("inodes").resolve(Long.toString(inode(p))));
    return attrs(p);
  }

  synchronized void dropAttrs(long ino) throws IOException {
    Files.deleteIfExists(meta.resolve("inodes").resolve(Long.toString(ino)));
  }

  /** A new uniquifier. */
  long nextUniq() throws IOException {
    return next("uniq", 2);
  }

  /** The next number of a counter kept in the metadata directory; first when it has none yet. */
  synchronized long next(String counter, long first) throws IOException {
    Path file = meta.resolve(counter);
    long next = Files.exists(file) ? Long.parseLong(Files.readString(file).trim()) + 1 : first;
    Files.writeString(file, Long.toString(next));
    return next;
  }

  /** The container of a file: that of the nearest volume mount point above it. */
  int cid(Path p) throws IOException {
    for (Path d = p; d != null && d.startsWith(root); d = d.getParent()) {
      if (Files.isDirectory(d, LinkOption.NOFOLLOW_LINKS)) {
        String cid = attrs(d).getProperty("volumecid");
        if (cid != null) {
          return Integer.parseInt(cid);
        }
      }
    }
    return ROOT_CID;
  }

  /** The inode number as a fid holds it (32 bits). */
  static int cinum(Path p) throws IOException {
    return (int) inode(p);
  }

  int uniq(Path p) throws IOException {
    return Integer.parseInt(attrs(p).getProperty("uniq"));
  }

  /** The fid of a file, cid.cinum.uniq. */
  String fid(Path p) throws IOException {
    return cid(p) + "." + Integer.toUnsignedString(cinum(p)) + "." + uniq(p);
  }

  /** The file a fid (cid.cinum.uniq) names; ENOENT when none has it. */
  Path byFid(String fid) throws Fail {
    String[] parts = fid.split("\\.");
    if (parts.length != 3) {
      throw new Fail(22);
    }
    try (Stream<Path> files = Files.walk(root)) {
      int cid = Integer.parseInt(parts[0]);
      int cinum = (int) Long.parseLong(parts[1]);
      int uniq = Integer.parseInt(parts[2]);
      for (Path p : (Iterable<Path>) files::iterator) {
        if (cinum(p) == cinum && uniq(p) == uniq && cid(p) == cid) {
          return p;
        }
      }
    } catch (NumberFormatException e) {
      throw new Fail(22);
    } catch (IOException e) {
      throw fail(e);
    }
    throw new Fail(2);
  }

  long chunkSize(Path p) throws IOException {
    return Long.parseLong(attrs(p).getProperty("chunksize", Long.toString(DEFAULT_CHUNK_SIZE)));
  }
}
