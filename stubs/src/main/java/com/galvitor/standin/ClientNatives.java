/*
 * Stand-in for the native file system client (the natives of com.galvitor.fs.jni.MapRClient,
 * reached through stubs/native/client.c): each method does the operation for real on the
 * stand-in cluster's directory (see Cluster). Where a native's declared parameter names disagree
 * with what its callers pass, the parameters here are named after what the callers pass.
 * Failures set err.error to the errno (and return it, where the native returns an int).
 */
package com.galvitor.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.galvitor.fs.jni.InodeAttributes;
import com.galvitor.fs.jni.JNIBlockLocation;
import com.galvitor.fs.jni.JNIFileStatus;
import com.galvitor.fs.jni.JNIFsStatus;
import com.galvitor.fs.jni.MapRClient;
import com.galvitor.fs.jni.MapRClientInitParams;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRConstants.ErrorValue;
import com.galvitor.fs.jni.MapRUserInfo;
import com.galvitor.fs.jni.Page;
import com.galvitor.fs.jni.SFid;
import com.galvitor.security.UnixUserGroupHelper;

public class ClientNatives {
  /** The port the stand-in's file server is reported at. */
  public static final int FILESERVER_PORT = 5660;
  static final int PAGE = 8192;

  private static final AtomicLong nextHandle = new AtomicLong(1);
  static final Map<Long, Object> handles = new ConcurrentHashMap<Long, Object>();

  /** An open client: the cluster it works on. */
  static class Client {
    final Cluster cluster;

    Client(Cluster cluster) {
      this.cluster = cluster;
    }
  }

  /** An open file. */
  static class OpenFile {
    final Cluster cluster;
    final Path path;
    final FileChannel ch;

    OpenFile(Cluster cluster, Path path, FileChannel ch) {
      this.cluster = cluster;
      this.path = path;
      this.ch = ch;
    }
  }

  static long add(Object o) {
    long h = nextHandle.getAndIncrement();
    handles.put(h, o);
    return h;
  }

  static Cluster cluster(long clientPtr) throws Cluster.Fail {
    Object c = handles.get(clientPtr);
    if (!(c instanceof Client)) {
      throw new Cluster.Fail(9);
    }
    return ((Client) c).cluster;
  }

  static OpenFile file(long filePtr) throws Cluster.Fail {
    Object f = handles.get(filePtr);
    if (!(f instanceof OpenFile)) {
      throw new Cluster.Fail(9);
    }
    return (OpenFile) f;
  }

  static int failed(ErrorValue err, Cluster.Fail f) {
    if (err != null) {
      err.error = f.errno;
      err.trailpath = f.trailpath;
    }
    return f.errno;
  }

  static int failed(ErrorValue err, IOException e) {
    return failed(err, Cluster.fail(e));
  }

  public static long OpenClient(MapRClient self, String clusterName, long[] ipPorts, String auth,
      boolean disableNameCache, MapRClientInitParams params) throws IOException {
    // a secure cluster's servers take only a ticket they issued that has not expired
    if (SecurityNatives.IsSecurityEnabled(clusterName) && !SecurityNatives.hasUsableTicket(clusterName)) {
      throw new IOException("Permission denied: no valid ticket for secure cluster " + clusterName);
    }
    return add(new Client(Cluster.get(clusterName)));
  }

  public static void CloseClient(MapRClient self, long clientPtr) {
    handles.remove(clientPtr);
  }

  public static int GetUserInfo(MapRClient self, long clientPtr, MapRUserInfo userInfo) {
    try {
      UnixUserGroupHelper users = new UnixUserGroupHelper();
      userInfo.SetUserID(users.getUserId(userInfo.userName));
      userInfo.SetGroupIDList(users.getGroups(userInfo.userName));
      return 0;
    } catch (SecurityException e) {
      return 2;
    }
  }

  public static int initSpoofedUser(String user, int uid, String group, int gid) {
    return 0;
  }

  /** The cluster's option zookeeper=host:port,... from mapr-clusters.conf, or null. */
  public static String getZkConnectString(long clientPtr, boolean useHostnames) {
    Object c = handles.get(clientPtr);
    return c instanceof Client ? SecurityNatives.GetClusterOption(((Client) c).cluster.name, "zookeeper") : null;
  }

  public static long create(MapRClient self, long clientPtr, String path, int mask, int mode,
      boolean createIfNonExistant, boolean append, boolean overwrite, short replication, long chunkSize,
      boolean createParent, ErrorValue err, MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      Path p = c.resolve(path, true);
      boolean exists = Files.exists(p, LinkOption.NOFOLLOW_LINKS);
      if (exists && Files.isDirectory(p)) {
        throw new Cluster.Fail(21);
      }
      if (exists && createIfNonExistant && !append && !overwrite) {
        throw new Cluster.Fail(17);
      }
      if (!exists && !createIfNonExistant) {
        throw new Cluster.Fail(2);
      }
      parentFor(c, p, createParent, mode);
      FileChannel ch = FileChannel.open(p, overwrite
          ? EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.READ,
              StandardOpenOption.TRUNCATE_EXISTING)
          : EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.READ));
      if (!exists) {
        Files.setPosixFilePermissions(p, permissions(mode));
        Properties attrs = c.newAttrs(p);
        attrs.setProperty("replication", Short.toString(replication));
        if ((mask & MapRConstants.ChunkSizeBit) != 0) {
          attrs.setProperty("chunksize", Long.toString(chunkSize));
        }
        c.saveAttrs(p, attrs);
      }
      return add(new OpenFile(c, p, ch));
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return 0;
  }

  /** Makes sure the parent directory is there: created with its parents when asked to. */
  static void parentFor(Cluster c, Path p, boolean createParent, int mode) throws IOException, Cluster.Fail {
    Path parent = p.getParent();
    if (Files.isDirectory(parent)) {
      return;
    }
    if (Files.exists(parent, LinkOption.NOFOLLOW_LINKS)) {
      throw new Cluster.Fail(20);
    }
    if (!createParent) {
      throw new Cluster.Fail(2);
    }
    makeDirs(c, parent, mode | 0700);
  }

  /** Creates the directory and the missing ones above it, each with the mode. */
  static void makeDirs(Cluster c, Path dir, int mode) throws IOException, Cluster.Fail {
    if (Files.isDirectory(dir)) {
      return;
    }
    if (Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
      throw new Cluster.Fail(20);
    }
    makeDirs(c, dir.getParent(), mode);
    Files.createDirectory(dir);
    Files.setPosixFilePermissions(dir, permissions(mode));
    c.newAttrs(dir);
  }

  static Set<PosixFilePermission> permissions(int mode) {
    Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
    PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ first, OTHERS_EXECUTE last
    for (int i = 0; i < all.length; i++) {
      if ((mode & (0400 >> i)) != 0) {
        set.add(all[i]);
      }
    }
    return set;
  }

  static int mode(Set<PosixFilePermission> set) {
    int mode = 0;
    PosixFilePermission[] all = PosixFilePermission.values();
    for (int i = 0; i < all.length; i++) {
      if (set.contains(all[i])) {
        mode |= 0400 >> i;
      }
    }
    return mode;
  }

  /** flags 0 opens for reading, 1 for appending. */
  public static InodeAttributes open(MapRClient self, long clientPtr, String path, int flags, ErrorValue err,
      MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      Path p = c.existing(path, true);
      if (Files.isDirectory(p)) {
        throw new Cluster.Fail(21);
      }
      FileChannel ch = flags == 1
          ? FileChannel.open(p, StandardOpenOption.READ, StandardOpenOption.WRITE)
          : FileChannel.open(p, StandardOpenOption.READ);
      InodeAttributes attrs = new InodeAttributes();
      attrs.filePtr = add(new OpenFile(c, p, ch));
      getAttrs(clientPtr, attrs.filePtr, attrs);
      return attrs;
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return null;
  }

  /** Fills the open file's attributes and returns its size. */
  public static long getAttrs(long clientPtr, long filePtr, InodeAttributes attrs) {
    try {
      OpenFile f = file(filePtr);
      Properties a = f.cluster.attrs(f.path);
      attrs.filePtr = filePtr;
      attrs.filesize = f.ch.size();
      attrs.chunksize = f.cluster.chunkSize(f.path);
      attrs.compress = Boolean.parseBoolean(a.getProperty("compressed"));
      attrs.cid = f.cluster.cid(f.path);
      attrs.cinum = Cluster.cinum(f.path);
      attrs.uniq = f.cluster.uniq(f.path);
      return attrs.filesize;
    } catch (Cluster.Fail f) {
      return -f.errno;
    } catch (IOException e) {
      return -Cluster.fail(e).errno;
    }
  }

  /**
   * Fills each page (up to the first null) from the file at pageId * 8192 + validStart, validLen
   * bytes. Returns the bytes read, or -(bytes + 1) when the file ended first.
   */
  public static int readRPC(long clientPtr, long filePtr, Page[] pages, long readTill, SFid sfid,
      String fid, long[] ips, String path, ErrorValue err, InodeAttributes attrs) {
    try {
      FileChannel ch = file(filePtr).ch;
      int total = 0;
      for (Page p : pages) {
        if (p == null) {
          break;
        }
        ByteBuffer b = p.bbuf.duplicate();
        b.limit(p.validStart + p.validLen).position(p.validStart);
        long pos = p.pageId * PAGE + p.validStart;
        while (b.hasRemaining()) {
          int n = ch.read(b, pos);
          if (n < 0) {
            return -(total + 1);
          }
          pos += n;
          total += n;
        }
      }
      return total;
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return MapRClient.ERROR_VALUE;
  }

  /** Writes each page's valid bytes at its place in the file, in array order. */
  public static int writeRPC(long clientPtr, long filePtr, Page[] pages, long flushToPos, boolean sync,
      MapRUserInfo userInfo) {
    try {
      FileChannel ch = file(filePtr).ch;
      for (Page p : pages) {
        ByteBuffer b = p.bbuf.duplicate();
        b.limit(p.validStart + p.validLen).position(p.validStart);
        long pos = p.pageId * PAGE + p.validStart;
        while (b.hasRemaining()) {
          pos += ch.write(b, pos);
        }
      }
      if (sync) {
        ch.force(true);
      }
      return 0;
    } catch (Cluster.Fail f) {
      return -f.errno;
    } catch (IOException e) {
      return -Cluster.fail(e).errno;
    }
  }

  public static int flushJniBuffers(long clientPtr, long filePtr, long offset) {
    try {
      file(filePtr).ch.force(true);
      return 0;
    } catch (Cluster.Fail f) {
      return -f.errno;
    } catch (IOException e) {
      return -Cluster.fail(e).errno;
    }
  }

  /** Nothing is cached on this side, so advice needs no action. */
  public static int adviseFile(long clientPtr, long filePtr, int advice, long offset, long count) {
    return handles.get(filePtr) instanceof OpenFile ? 0 : -9;
  }

  public static int closeFile(long clientPtr, long filePtr) {
    Object f = handles.remove(filePtr);
    if (f instanceof OpenFile) {
      try {
        ((OpenFile) f).ch.close();
      } catch (IOException e) {
        return Cluster.fail(e).errno;
      }
    }
    return 0;
  }

  /** The file server holding the container: this host. */
  public static long[] getFidServers(long clientPtr, int cid) {
    byte[] ip = InetAddress.getLoopbackAddress().getAddress();
    long addr = ((ip[0] & 0xffL) << 24) | ((ip[1] & 0xffL) << 16) | ((ip[2] & 0xffL) << 8) | (ip[3] & 0xffL);
    return new long[] { (addr << 32) | FILESERVER_PORT };
  }

  /** There is no shared-memory read-ahead pool. */
  public static int getNumRAPages() {
    return 0;
  }

  public static int getNumAvailRAPages() {
    return 0;
  }

  public static int remove(MapRClient self, long clientPtr, String path, boolean recursive, ErrorValue err,
      MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      Path p = c.existing(path, false);
      if (p.equals(c.root)) {
        throw new Cluster.Fail(1);
      }
      if (!recursive && Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(p)) {
          if (ds.iterator().hasNext()) {
            throw new Cluster.Fail(39);
          }
        }
      }
      Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes a) throws IOException {
          drop(c, file);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
          drop(c, dir);
          return FileVisitResult.CONTINUE;
        }
      });
      return 0;
    } catch (Cluster.Fail f) {
      return failed(err, f);
    } catch (IOException e) {
      return failed(err, e);
    }
  }

  static void drop(Cluster c, Path p) throws IOException {
    long ino = Cluster.inode(p);
    Files.delete(p);
    c.dropAttrs(ino);
  }

  /** The status of the entry at the local path, named path (as the caller wants it) in the result. */
  static JNIFileStatus status(Cluster c, Path p, String path, boolean needSlashMapr, String authority)
      throws IOException, Cluster.Fail {
    PosixFileAttributes a = Files.readAttributes(p, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    Properties m = c.attrs(p);
    JNIFileStatus st = new JNIFileStatus();
    st.path = needSlashMapr ? "/mapr/" + c.name + path : path;
    st.authority = authority;
    st.isDir = a.isDirectory();
    st.isTable = Boolean.parseBoolean(m.getProperty("table"));
    st.length = a.isRegularFile() && !st.isTable ? a.size() : 0;
    st.symlink = a.isSymbolicLink() ? Cluster.linkTarget(p) : null;
    st.replication = Short.parseShort(m.getProperty("replication", "3"));
    st.blockSize = c.chunkSize(p);
    st.modificationTime = a.lastModifiedTime().toMillis();
    st.accessTime = a.lastAccessTime().toMillis();
    st.mode = mode(a.permissions());
    st.owner = a.owner().getName();
    st.group = a.group().getName();
    st.compressed = Boolean.parseBoolean(m.getProperty("compressed"));
    st.wireSecurity = Boolean.parseBoolean(m.getProperty("wire"));
    return st;
  }

  public static JNIFileStatus getattr(MapRClient self, long clientPtr, String path, boolean needSlashMapr,
      String authority, ErrorValue err, MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      return status(c, c.existing(path, false), path, needSlashMapr, authority);
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return null;
  }

  public static JNIFileStatus[] readdirplus(MapRClient self, long clientPtr, String path, boolean showVols,
      boolean needSlashMapr, boolean showHidden, String authority, ErrorValue err, MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      Path dir = c.existing(path, true);
      if (!Files.isDirectory(dir)) {
        throw new Cluster.Fail(20);
      }
      String prefix = path.endsWith("/") ? path : path + "/";
      List<JNIFileStatus> result = new ArrayList<JNIFileStatus>();
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
        for (Path child : ds) {
          String name = child.getFileName().toString();
          if (showHidden || !name.equals(".snapshot")) {
            result.add(status(c, child, prefix + name, needSlashMapr, authority));
          }
        }
      }
      result.sort((x, y) -> x.path.compareTo(y.path));
      return result.toArray(new JNIFileStatus[0]);
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return null;
  }

  public static int mkdirs(MapRClient self, long clientPtr, String path, int mask, int mode, boolean compress,
      long chunkSize, ErrorValue err, boolean needFid, boolean createParent, MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      Path p = c.resolve(path, true);
      if (Files.exists(p, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(p)) {
        throw new Cluster.Fail(17);
      }
      if (!Files.isDirectory(p)) {
        parentFor(c, p, createParent, mode);
        makeDirs(c, p, mode);
        Properties attrs = c.attrs(p);
        if ((mask & MapRConstants.CompressBit) != 0) {
          attrs.setProperty("compressed", Boolean.toString(compress));
        }
        if ((mask & MapRConstants.ChunkSizeBit) != 0) {
          attrs.setProperty("chunksize", Long.toString(chunkSize));
        }
        c.saveAttrs(p, attrs);
      }
      if (needFid) {
        err.fid = c.fid(p);
      }
      return 0;
    } catch (Cluster.Fail f) {
      return failed(err, f);
    } catch (IOException e) {
      return failed(err, e);
    }
  }

  /** A rename into an existing directory puts the source inside it. */
  public static int rename(MapRClient self, long clientPtr, String src, String dst, ErrorValue err,
      MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      Path from = c.existing(src, false);
      Path to = c.resolve(dst, false);
      if (Files.isDirectory(to)) {
        to = to.resolve(from.getFileName());
      }
      if (Files.exists(to, LinkOption.NOFOLLOW_LINKS)) {
        throw new Cluster.Fail(17);
      }
      if (!Files.isDirectory(to.getParent())) {
        throw new Cluster.Fail(2);
      }
      if (to.startsWith(from)) {
        throw new Cluster.Fail(22);
      }
      if (c.cid(from) != c.cid(to.getParent())) {
        throw new Cluster.Fail(18);
      }
      Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
      return 0;
    } catch (Cluster.Fail f) {
      return failed(err, f);
    } catch (IOException e) {
      return failed(err, e);
    }
  }

  /** Applies the attributes whose bit is set in mask (MapRConstants' bits). */
  public static int setattr(MapRClient self, long clientPtr, String path, int mask, String user, String group,
      long mtime, long atime, int mode, short replication, boolean compress, String compressorName,
      long chunkSize, boolean wireSecure, ErrorValue err, MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      Path p = (mask & MapRConstants.FidNameBit) != 0 ? c.byFid(path) : c.existing(path, true);
      PosixFileAttributeView view = Files.getFileAttributeView(p, PosixFileAttributeView.class);
      UserPrincipalLookupService users = p.getFileSystem().getUserPrincipalLookupService();
      try {
        if ((mask & MapRConstants.UserBit) != 0) {
          view.setOwner(users.lookupPrincipalByName(user));
        }
        if ((mask & MapRConstants.GroupBit) != 0) {
          view.setGroup(users.lookupPrincipalByGroupName(group));
        }
      } catch (UserPrincipalNotFoundException e) {
        throw new Cluster.Fail(22);
      }
      if ((mask & (MapRConstants.MtimeBit | MapRConstants.AtimeBit)) != 0) {
        view.setTimes((mask & MapRConstants.MtimeBit) != 0 ? FileTime.fromMillis(mtime) : null,
            (mask & MapRConstants.AtimeBit) != 0 ? FileTime.fromMillis(atime) : null, null);
      }
      if ((mask & MapRConstants.ModeBit) != 0) {
        view.setPermissions(permissions(mode));
      }
      Properties attrs = c.attrs(p);
      if ((mask & MapRConstants.ReplBit) != 0) {
        attrs.setProperty("replication", Short.toString(replication));
      }
      if ((mask & MapRConstants.CompressBit) != 0) {
        attrs.setProperty("compressed", Boolean.toString(compress));
      }
      if ((mask & MapRConstants.CompressorTypeBit) != 0) {
        attrs.setProperty("compressor", compressorName);
      }
      if ((mask & MapRConstants.ChunkSizeBit) != 0) {
        attrs.setProperty("chunksize", Long.toString(chunkSize));
      }
      if ((mask & MapRConstants.WireSecureBit) != 0) {
        attrs.setProperty("wire", Boolean.toString(wireSecure));
      }
      c.saveAttrs(p, attrs);
      return 0;
    } catch (Cluster.Fail f) {
      return failed(err, f);
    } catch (IOException e) {
      return failed(err, e);
    }
  }

  public static void createSymlink(MapRClient self, long clientPtr, String target, String link,
      boolean createParent, int mask, int mode, long chunkSize, ErrorValue err, MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      Path p = c.resolve(link, false);
      if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
        throw new Cluster.Fail(17);
      }
      parentFor(c, p, createParent, mode);
      Files.createSymbolicLink(p, Paths.get(target));
      c.newAttrs(p);
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
  }

  public static String readlink(MapRClient self, long clientPtr, String path, ErrorValue err) {
    try {
      Path p = cluster(clientPtr).existing(path, false);
      if (!Files.isSymbolicLink(p)) {
        throw new Cluster.Fail(22);
      }
      return Cluster.linkTarget(p);
    } catch (Cluster.Fail f) {
      failed(err, f);
    }
    return null;
  }

  /** The space of the file store the cluster's directory is on. */
  public static JNIFsStatus getStatus(MapRClient self, long clientPtr) throws IOException, Cluster.Fail {
    FileStore store = Files.getFileStore(cluster(clientPtr).root);
    long total = store.getTotalSpace();
    return new JNIFsStatus(total, total - store.getUnallocatedSpace(), store.getUsableSpace());
  }

  /** One location per chunk in the range, each on this host, with the file's fid. */
  public static JNIBlockLocation[] getBlockInfo(MapRClient self, long clientPtr, String path, long start,
      long len, boolean usePrimaryFid, boolean needDiskBlocks, ErrorValue err) {
    try {
      Cluster c = cluster(clientPtr);
      Path p = c.existing(path, true);
      long size = Files.isRegularFile(p) ? Files.size(p) : 0;
      long chunk = c.chunkSize(p);
      String host = InetAddress.getLocalHost().getHostName();
      List<JNIBlockLocation> result = new ArrayList<JNIBlockLocation>();
      long end = Math.min(size, start + len);
      long first = start / chunk;
      if (usePrimaryFid && size == 0) {
        end = 1;  // the primary fid alone
      }
      for (long i = first; i * chunk < end; i++) {
        JNIBlockLocation b = new JNIBlockLocation();
        b.offset = i * chunk;
        b.length = Math.min(chunk, size - b.offset);
        b.hosts = new String[] { host };
        b.names = new String[] { host + ":" + FILESERVER_PORT };
        b.master = host;
        b.cid = c.cid(p);
        b.cinum = Cluster.cinum(p);
        b.uniq = c.uniq(p);
        b.numDiskBlocks = needDiskBlocks ? (b.length + PAGE - 1) / PAGE : 0;
        result.add(b);
      }
      return result.toArray(new JNIBlockLocation[0]);
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return null;
  }
}
