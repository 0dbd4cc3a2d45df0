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
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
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
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.jni.GatewaySource;
import com.galvitor.fs.jni.IPPort;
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
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.security.UnixUserGroupHelper;
import com.galvitor.standin.proto.Standin;
import com.google.protobuf.ByteString;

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
    if (SecurityNatives.IsSecurityEnabled(clusterName)
        && !SecurityNatives.hasUsableTicket(ServerKeyType.ServerKey_VALUE, clusterName)) {
      throw new IOException("Permission denied: no valid ticket for secure cluster " + clusterName);
    }
    // ipPorts, auth, disableNameCache and params are not used. The handle only binds the named
    // cluster's local directory, unlike the real client, which connects to that cluster's servers.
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
        // The file gets the JVM's user as owner, and userInfo is never read, so the caller's
        // permissions are not checked. A cluster file server, by contrast, acts for the calling
        // user.
        Files.setPosixFilePermissions(p, permissions(mode));
        Properties attrs = c.newAttrs(p);
        // Replication is only recorded, for status to report. The data is stored once on local
        // disk, unlike a cluster, which keeps that many copies.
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
    // a directory can be entered wherever the new entry can be read
    makeDirs(c, parent, mode | ((mode & 0444) >> 2) | 0700);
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
   * bytes. Returns the bytes read, or -(bytes + 1) when the file ended first. With a fid, the file
   * is first opened as the entry path of directory fid: its handle goes to err.fileptr, its
   * attributes to attrs.
   */
  public static int readRPC(long clientPtr, long filePtr, Page[] pages, long readTill, SFid sfid,
      String fid, long[] ips, String path, ErrorValue err, InodeAttributes attrs) {
    try {
      if (fid != null) {
        InodeAttributes opened = openFid(null, clientPtr, fid, path, ips, err, null);
        if (opened == null) {
          return MapRClient.ERROR_VALUE;
        }
        filePtr = err.fileptr = opened.filePtr;
        getAttrs(clientPtr, filePtr, attrs);
      }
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
    // a table handle's buffered puts go in before it closes
    int flushed = handles.get(filePtr) instanceof Tables.OpenTable ? TableNatives.FlushPuts(clientPtr, filePtr) : 0;
    Object f = handles.remove(filePtr);
    if (f instanceof OpenFile) {
      try {
        ((OpenFile) f).ch.close();
      } catch (IOException e) {
        return Cluster.fail(e).errno;
      }
    }
    return flushed;
  }

  /** The file server holding the container: this host. */
  public static long[] getFidServers(long clientPtr, int cid) {
    byte[] ip = InetAddress.getLoopbackAddress().getAddress();
    // cid is ignored: every container is reported on the loopback address at port 5660, packed as
    // address << 32 | port. The real lookup gives the servers holding that container.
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

  /** A fid, cid.cinum.uniq, where readdirplus takes a path. */
  static final Pattern FID = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");

  public static JNIFileStatus[] readdirplus(MapRClient self, long clientPtr, String path, boolean showVols,
      boolean needSlashMapr, boolean showHidden, String authority, ErrorValue err, MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      if (FID.matcher(path).matches()) {
        path = c.clusterPathOf(c.byFid(path));
      }
      Path dir = c.existing(path, true);
      if (!Files.isDirectory(dir)) {
        throw new Cluster.Fail(20);
      }
      String prefix = path.endsWith("/") ? path : path + "/";
      List<JNIFileStatus> result = new ArrayList<JNIFileStatus>();
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
        for (Path child : ds) {
          String name = child.getFileName().toString();
          if (showHidden || !(name.equals(".snapshot") || Volumes.hidden(c, child))) {
            JNIFileStatus st = status(c, child, prefix + name, needSlashMapr, authority);
            st.volumeInfo = showVols ? Volumes.info(c, child) : null;
            result.add(st);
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
        // Every chunk lists only this host, unlike a cluster, which names the servers holding that
        // chunk's replicas.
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

  // Volumes, operations by fid, containers, gateways and KV stores (see Volumes).

  /** The port of a gateway found through DNS. */
  public static final int GATEWAY_PORT = 7660;

  interface VolumeOp {
    void run(Cluster c) throws IOException, Cluster.Fail;
  }

  /** Runs the operation on the client's cluster: 0, or the errno it failed with. */
  static int volumeOp(long clientPtr, VolumeOp op) {
    try {
      op.run(cluster(clientPtr));
      return 0;
    } catch (Cluster.Fail f) {
      return f.errno;
    } catch (IOException e) {
      return Cluster.fail(e).errno;
    }
  }

  public static int mountVolume(MapRClient self, long clientPtr, String volName, String mountPath,
      String username, MapRUserInfo userInfo, int mode) {
    return volumeOp(clientPtr, c -> Volumes.mount(c, volName, mountPath, mode));
  }

  /** pCid.pCinum.pUniq is the fid of the directory the mount path is in. */
  public static int unmountVolume(MapRClient self, long clientPtr, String volName, String mountPath,
      String username, int pCid, int pCinum, int pUniq, MapRUserInfo userInfo) {
    return volumeOp(clientPtr, c -> Volumes.unmount(c, volName, mountPath,
        pCid + "." + Integer.toUnsignedString(pCinum) + "." + pUniq));
  }

  /** The path of the file with fid cid.cinum.uniq; null when there is none. */
  public static String getPathFromFid(MapRClient self, long clientPtr, String username, int cid, int cinum,
      int uniq, MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      return c.clusterPathOf(c.byFid(cid + "." + Integer.toUnsignedString(cinum) + "." + uniq));
    } catch (Cluster.Fail f) {
      return null;
    }
  }

  /** There are no mirrors: a mirror snapshot is made as any other. */
  public static int createSnapshot(MapRClient self, long clientPtr, String volName, int volId, int rootCid,
      String snapshotName, boolean mirrorSnapshot, String username, MapRUserInfo userInfo) {
    return volumeOp(clientPtr, c -> Volumes.snapshot(c, volName, volId, rootCid, snapshotName));
  }

  public static int createVolLink(MapRClient self, long clientPtr, String volName, String volLink,
      boolean writeable, boolean hidden, MapRUserInfo userInfo) {
    return volumeOp(clientPtr, c -> Volumes.link(c, volName, volLink, writeable, hidden));
  }

  public static int deleteVolLink(MapRClient self, long clientPtr, String volLink, MapRUserInfo userInfo) {
    return volumeOp(clientPtr, c -> Volumes.unlink(c, volLink));
  }

  /** The path of entry name in the directory of fid pfid (the directory itself for a null name). */
  static String childPath(Cluster c, String pfid, String name) throws Cluster.Fail {
    String dir = c.clusterPathOf(c.byFid(pfid));
    return name == null ? dir : dir.endsWith("/") ? dir + name : dir + "/" + name;
  }

  /** The size and chunk size the caller knows are not needed: the file has them. */
  public static InodeAttributes openFidWithParams(MapRClient self, long clientPtr, String fid, long[] ips,
      long chunkSize, long fileSize, ErrorValue err, MapRUserInfo userInfo) {
    try {
      return open(self, clientPtr, childPath(cluster(clientPtr), fid, null), 0, err, userInfo);
    } catch (Cluster.Fail f) {
      failed(err, f);
    }
    return null;
  }

  public static InodeAttributes openFid(MapRClient self, long clientPtr, String pfid, String name, long[] ips,
      ErrorValue err, MapRUserInfo userInfo) {
    try {
      return open(self, clientPtr, childPath(cluster(clientPtr), pfid, name), 0, err, userInfo);
    } catch (Cluster.Fail f) {
      failed(err, f);
    }
    return null;
  }

  /** Creates (or empties) the file, as create does with overwrite. */
  public static long createFid(MapRClient self, long clientPtr, String pfid, String name, int mask, int mode,
      long chunkSize, ErrorValue err, MapRUserInfo userInfo) {
    try {
      String path = childPath(cluster(clientPtr), pfid, name);
      return create(self, clientPtr, path, mask, mode, true, false, true, (short) 3, chunkSize, false, err,
          userInfo);
    } catch (Cluster.Fail f) {
      failed(err, f);
    }
    return 0;
  }

  /** Removes a file or an empty directory. */
  public static int removeFid(MapRClient self, long clientPtr, String pfid, String name, ErrorValue err,
      MapRUserInfo userInfo) {
    try {
      return remove(self, clientPtr, childPath(cluster(clientPtr), pfid, name), false, err, userInfo);
    } catch (Cluster.Fail f) {
      return failed(err, f);
    }
  }

  /** Makes the directory and the missing ones above it; returns its fid, null on failure. */
  public static String mkdirsFid(MapRClient self, long clientPtr, String pfid, String name, int mask, int mode,
      boolean compress, long chunkSize, ErrorValue err, MapRUserInfo userInfo) {
    try {
      String path = childPath(cluster(clientPtr), pfid, name);
      return mkdirs(self, clientPtr, path, mask, mode, compress, chunkSize, err, true, true, userInfo) == 0
          ? err.fid : null;
    } catch (Cluster.Fail f) {
      failed(err, f);
    }
    return null;
  }

  /** The file server of every container: this host. */
  static Common.Server fileServer(long clientPtr) throws IOException {
    long packed = getFidServers(clientPtr, Cluster.ROOT_CID)[0];
    String host = InetAddress.getLocalHost().getHostName();
    return Common.Server.newBuilder().setServerId(packed).setHostname(host)
        .addIps(Common.IPAddress.newBuilder().setHost((int) (packed >>> 32)).setPort(FILESERVER_PORT)
            .setHostname(host))
        .build();
  }

  /** A ContainerLookupResponse: one entry per cid that is there, status ENOENT if any is not. */
  public static byte[] getContainerInfo(MapRClient self, long clientPtr, int[] cids, ErrorValue err,
      MapRUserInfo userInfo) {
    try {
      return containers(cluster(clientPtr), cids).toByteArray();
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return null;
  }

  /** The CLDB's answer to a container lookup (getContainerInfo, RpcNatives). */
  static CLDBProto.ContainerLookupResponse containers(Cluster c, int[] cids) throws IOException {
    Common.Server server = fileServer(0);
    CLDBProto.ContainerLookupResponse.Builder resp = CLDBProto.ContainerLookupResponse.newBuilder().setStatus(0);
    for (int cid : cids) {
      if (Volumes.hasContainer(c, cid)) {
        resp.addContainers(CLDBProto.ContainerInfo.newBuilder().setContainerId(cid).setMServer(server)
            .addAServers(server));
      } else {
        resp.setStatus(2);
      }
    }
    return resp.build();
  }

  /** The master file server of the container, ip:port. */
  public static String getServerForCid(MapRClient self, long clientPtr, int cid, ErrorValue err) {
    try {
      if (!Volumes.hasContainer(cluster(clientPtr), cid)) {
        throw new Cluster.Fail(2);
      }
      return InetAddress.getLoopbackAddress().getHostAddress() + ":" + FILESERVER_PORT;
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return null;
  }

  /**
   * The gateways of dstCluster (null: the file's cluster), from the first source that names any:
   * its option gateways=host:port,... in mapr-clusters.conf; those registered with the file's
   * cluster (lines host:port in its file /var/gateways/<dstCluster>); the addresses DNS gives for
   * its name, at port 7660. source.source tells the last one tried; none gives error 104.
   * Nothing is cached, so skipCache changes nothing.
   */
  public static IPPort[] getGatewayIps(long clientPtr, String file, String dstCluster, boolean skipCache,
      GatewaySource source, ErrorValue err, MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      c.existing(file, true);
      String dst = dstCluster == null || dstCluster.isEmpty() ? c.name : dstCluster;
      List<String> found = new ArrayList<String>();
      int from = Dbserver.GatewayLookupSource.GW_SOURCE_CONF.getNumber();
      String conf = SecurityNatives.GetClusterOption(dst, "gateways");
      if (conf != null) {
        found.addAll(Arrays.asList(conf.split(",")));
      }
      Path registered = c.resolve("/var/gateways/" + dst, true);
      if (found.isEmpty()) {
        from = Dbserver.GatewayLookupSource.GW_SOURCE_CLDB.getNumber();
        if (Files.exists(registered)) {
          found.addAll(Files.readAllLines(registered));
        }
      }
      if (found.isEmpty()) {
        from = Dbserver.GatewayLookupSource.GW_SOURCE_DNS.getNumber();
        try {
          for (InetAddress a : InetAddress.getAllByName(dst)) {
            found.add(a.getHostAddress() + ":" + GATEWAY_PORT);
          }
        } catch (UnknownHostException e) {
        }
      }
      if (source != null) {
        source.source = from;
      }
      if (found.isEmpty()) {
        throw new Cluster.Fail(104);
      }
      IPPort[] result = new IPPort[found.size()];
      for (int i = 0; i < result.length; i++) {
        String gw = found.get(i).trim();
        int colon = gw.lastIndexOf(':');
        result[i] = new IPPort(gw.substring(0, colon), Integer.parseInt(gw.substring(colon + 1)));
      }
      return result;
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return null;
  }

  /**
   * The KV store of a directory: key an entry's name, value its fid. The entries with keys from
   * start (null or empty: the first) to before end (null or empty: past the last), in byte order,
   * at most max of them (0 or less: all).
   */
  static Fileserver.KvstoreScanResponse kvScan(Cluster c, Path dir, byte[] start, byte[] end, int max)
      throws IOException, Cluster.Fail {
    if (!Files.isDirectory(dir)) {
      throw new Cluster.Fail(20);
    }
    List<byte[]> keys = new ArrayList<byte[]>();
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
      for (Path child : ds) {
        byte[] key = child.getFileName().toString().getBytes(StandardCharsets.UTF_8);
        if ((start == null || Arrays.compareUnsigned(key, start) >= 0)
            && (end == null || end.length == 0 || Arrays.compareUnsigned(key, end) < 0)) {
          keys.add(key);
        }
      }
    }
    keys.sort(Arrays::compareUnsigned);
    Fileserver.KvstoreScanResponse.Builder resp = Fileserver.KvstoreScanResponse.newBuilder();
    for (byte[] key : keys.subList(0, max > 0 ? Math.min(max, keys.size()) : keys.size())) {
      Path child = dir.resolve(new String(key, StandardCharsets.UTF_8));
      resp.addEntries(Fileserver.KvStoreEntry.newBuilder()
          .setKey(Fileserver.KvStoreKey.newBuilder().setKey(ByteString.copyFrom(key)))
          .setValue(Common.FidMsg.newBuilder().setCid(c.cid(child)).setCinum(Cluster.cinum(child))
              .setUniq(c.uniq(child))));
    }
    return resp.build();
  }

  /** A KvstoreScanResponse of the KV store of the directory of fid. */
  public static byte[] scanKV(MapRClient self, long clientPtr, String fid, byte[] start, byte[] end, int maxKeys,
      ErrorValue err) {
    try {
      Cluster c = cluster(clientPtr);
      return kvScan(c, c.byFid(fid), start, end, maxKeys).toByteArray();
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return null;
  }

  /** start and end are KvStoreKey messages, fid a FidMsg. */
  public static byte[] scankvgivenfid(MapRClient self, long clientPtr, byte[] fid, byte[] start, byte[] end,
      ErrorValue err) {
    try {
      Cluster c = cluster(clientPtr);
      Common.FidMsg f = Common.FidMsg.parseFrom(fid);
      Path dir = c.byFid(f.getCid() + "." + Integer.toUnsignedString(f.getCinum()) + "." + f.getUniq());
      byte[] to = end == null ? null : Fileserver.KvStoreKey.parseFrom(end).getKey().toByteArray();
      return kvScan(c, dir, Fileserver.KvStoreKey.parseFrom(start).getKey().toByteArray(), to, 0).toByteArray();
    } catch (Cluster.Fail e) {
      failed(err, e);
    } catch (IOException e) {
      failed(err, e);
    }
    return null;
  }

  /** A KvstoreLookupResponse with the value of the key (a KvStoreKey) in the directory's KV store. */
  public static byte[] lookupkv(MapRClient self, long clientPtr, String path, byte[] key, ErrorValue err) {
    try {
      Cluster c = cluster(clientPtr);
      ByteString k = Fileserver.KvStoreKey.parseFrom(key).getKey();
      List<Fileserver.KvStoreEntry> found = kvScan(c, c.existing(path, true), k.toByteArray(), null, 1)
          .getEntriesList();
      if (found.isEmpty() || !found.get(0).getKey().getKey().equals(k)) {
        throw new Cluster.Fail(2);
      }
      return Fileserver.KvstoreLookupResponse.newBuilder().setValue(found.get(0).getValue()).build().toByteArray();
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return null;
  }

  // Tables (see Tables for how a table is kept). The natives replying with a message reply with
  // an empty one when they fail, so the caller reads err (a redirect, an errno).

  public static long opentable(MapRClient self, long clientPtr, String path, ErrorValue err, MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      return add(Tables.open(c, Tables.table(c, path)));
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return 0;
  }

  /**
   * A table with a tablet per split key and one more; gives the server of its first tablet
   * (host:port) when needServerInfo. The caller passes the table's ACEs, its mode and
   * needServerInfo where the declaration names cfAttrs, numSplits and bulkLoad.
   */
  public static String createtable(MapRClient self, long clientPtr, String path, String user, byte[] tableAttrs,
      byte[] tableAces, int mode, byte[][] splitKeys, boolean needServerInfo, ErrorValue err,
      MapRUserInfo userInfo) {
    try {
      Cluster c = cluster(clientPtr);
      Path p = c.resolve(path, true);
      if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
        throw new Cluster.Fail(17);
      }
      parentFor(c, p, false, mode);
      byte[][] keys = splitKeys == null ? new byte[0][] : splitKeys.clone();
      Arrays.sort(keys, Arrays::compareUnsigned);
      for (int i = 0; i < keys.length; i++) {
        if (keys[i].length == 0 || (i > 0 && Arrays.equals(keys[i - 1], keys[i]))) {
          throw new Cluster.Fail(22);
        }
      }
      UserPrincipal owner = user == null ? null
          : p.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(user);
      Standin.Table.Builder t = Standin.Table.newBuilder().setUuid(Tables.newUuid())
          .setAttr(Dbserver.TableAttr.parseFrom(tableAttrs)).setAces(Dbserver.TableAces.parseFrom(tableAces))
          .setSchemaVersion(1);
      for (byte[] key : keys) {
        t.addTablets(Standin.Tablet.newBuilder().setUniq((int) c.nextUniq()).setEndKey(ByteString.copyFrom(key)));
      }
      t.addTablets(Standin.Tablet.newBuilder().setUniq((int) c.nextUniq()));
      Files.write(p, t.build().toByteArray(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
      Files.setPosixFilePermissions(p, permissions(mode));
      Properties attrs = c.newAttrs(p);
      attrs.setProperty("table", "true");
      c.saveAttrs(p, attrs);
      if (owner != null) {
        Files.setOwner(p, owner);
      }
      return needServerInfo ? InetAddress.getLocalHost().getHostName() + ":" + FILESERVER_PORT : null;
    } catch (UserPrincipalNotFoundException e) {
      failed(err, new Cluster.Fail(22));
    } catch (Cluster.Fail f) {
      failed(err, f);
    } catch (IOException e) {
      failed(err, e);
    }
    return null;
  }

  /** The tablets from the one holding startKey on, at most Tables.TABLETS_PER_REPLY of them. */
  public static byte[] gettablets(MapRClient self, long clientPtr, String path, byte[] startKey, ErrorValue err,
      MapRUserInfo userInfo) {
    return Tables.reply(Tables.at(clientPtr, path, err, (table, t) -> {
      byte[] key = startKey == null ? new byte[0] : startKey;
      int first = Tables.find(t.getTabletsList(), x -> x.getEndKey().isEmpty()
          || Arrays.compareUnsigned(key, x.getEndKey().toByteArray()) < 0);
      Dbserver.TabletLookupResponse.Builder r = Dbserver.TabletLookupResponse.newBuilder()
          .setNumTotalTablets(t.getTabletsCount());
      for (int i = first; i < t.getTabletsCount() && i < first + Tables.TABLETS_PER_REPLY; i++) {
        r.addDesc(Dbserver.TabletDesc.newBuilder().setFid(Tables.fid(table, t.getTablets(i).getUniq()))
            .setEndKey(t.getTablets(i).getEndKey()));
      }
      return r.build();
    }));
  }

  public static void createcolumnfamily(MapRClient self, long clientPtr, String path, String cfName, byte[] cfAttrs,
      ErrorValue err, MapRUserInfo userInfo) {
    Tables.at(clientPtr, path, err, (table, t) -> {
      if (cfName == null || cfName.isEmpty()) {
        throw new Cluster.Fail(22);
      }
      if (Tables.family(t, cfName) >= 0) {
        throw new Cluster.Fail(17);
      }
      Dbserver.ColumnFamilyAttr a = Dbserver.ColumnFamilyAttr.parseFrom(cfAttrs);
      int id = t.getLastFamilyId() + 1;
      t.addFamilies(a.toBuilder().setSchFamily(Dbserver.SchemaFamily.newBuilder().setId(id).setName(cfName))
          .clearAces().addAllAces(Tables.merge(t.getAces().getDefaultColumnFamilyAcesList(), a.getAcesList())));
      return t.setLastFamilyId(id).setSchemaVersion(t.getSchemaVersion() + 1);
    });
  }

  /** Replaces the expressions the attributes name; a name in them renames the family. */
  public static void modifycolumnfamily(MapRClient self, long clientPtr, String path, String cfName,
      byte[] cfAttrs, ErrorValue err, MapRUserInfo userInfo) {
    Tables.at(clientPtr, path, err, (table, t) -> {
      int i = Tables.found(Tables.family(t, cfName));
      Dbserver.ColumnFamilyAttr a = Dbserver.ColumnFamilyAttr.parseFrom(cfAttrs);
      Dbserver.ColumnFamilyAttr cur = t.getFamilies(i);
      String name = a.getSchFamily().hasName() ? a.getSchFamily().getName() : cfName;
      if (!name.equals(cfName) && Tables.family(t, name) >= 0) {
        throw new Cluster.Fail(17);
      }
      t.setFamilies(i, cur.toBuilder().setSchFamily(cur.getSchFamily().toBuilder().setName(name))
          .clearAces().addAllAces(Tables.merge(cur.getAcesList(), a.getAcesList())));
      return t.setSchemaVersion(t.getSchemaVersion() + 1);
    });
  }

  public static void deletecolumnfamily(MapRClient self, long clientPtr, String path, String cfName, ErrorValue err,
      MapRUserInfo userInfo) {
    Tables.at(clientPtr, path, err, (table, t) -> {
      int i = Tables.found(Tables.family(t, cfName));
      Rows.dropFamily(t, t.getFamilies(i).getSchFamily().getId());
      return t.removeFamilies(i).setSchemaVersion(t.getSchemaVersion() + 1);
    });
  }

  public static byte[] listcolumnfamily(MapRClient self, long clientPtr, String path, boolean wantAccessControls,
      ErrorValue err, MapRUserInfo userInfo) {
    return Tables.reply(Tables.at(clientPtr, path, err, (table, t) -> Tables.families(t, wantAccessControls)));
  }

  /** The caller passes genUuid where the declaration names hasAces: a new uuid when it is true. */
  public static void modifytableattr(MapRClient self, long clientPtr, String path, byte[] tableAttrs, byte[] aces,
      boolean genUuid, ErrorValue err, MapRUserInfo userInfo) {
    Tables.at(clientPtr, path, err, (table, t) -> {
      Dbserver.TableAces a = Dbserver.TableAces.parseFrom(aces);
      t.setAttr(t.getAttr().toBuilder().mergeFrom(Dbserver.TableAttr.parseFrom(tableAttrs)));
      t.setAces(Dbserver.TableAces.newBuilder().addAllAces(Tables.merge(t.getAces().getAcesList(), a.getAcesList()))
          .addAllDefaultColumnFamilyAces(Tables.merge(t.getAces().getDefaultColumnFamilyAcesList(),
              a.getDefaultColumnFamilyAcesList())));
      return genUuid ? t.setUuid(Tables.newUuid()) : t;
    });
  }

  public static byte[] gettableattr(MapRClient self, long clientPtr, String path, ErrorValue err,
      MapRUserInfo userInfo) {
    return Tables.reply(Tables.at(clientPtr, path, err, (table, t) -> Dbserver.GetTableSchemaResponse.newBuilder()
        .setUuid(t.getUuid()).setAttr(t.getAttr()).setTableAces(t.getAces()).build()));
  }

  public static byte[] tabletstat(MapRClient self, long clientPtr, String fid, ErrorValue err) {
    return Tables.reply(Tables.atTablet(clientPtr, fid, err, (table, t, i) -> Dbserver.TabletStatResponse.newBuilder()
        .setStartKey(ByteString.copyFrom(Tables.startKey(t, i))).setEndKey(t.getTablets(i).getEndKey()).build()));
  }

  /**
   * Splits the tablet at the key halfway through its key range: the tablet keeps the lower half,
   * a new one takes the upper. With no key between, EINVAL, unless ignoreRegionTooSmall.
   */
  public static void splittableregion(MapRClient self, long clientPtr, String fid, boolean ignoreRegionTooSmall,
      ErrorValue err) {
    Tables.atTablet(clientPtr, fid, err, (table, t, i) -> {
      Standin.Tablet tablet = t.getTablets(i);
      byte[] key = Tables.splitKey(Tables.startKey(t, i), tablet.getEndKey().toByteArray());
      if (key == null && !ignoreRegionTooSmall) {
        throw new Cluster.Fail(22);
      }
      if (key != null) {
        t.setTablets(i, tablet.toBuilder().setEndKey(ByteString.copyFrom(key)));
        t.addTablets(i + 1, Standin.Tablet.newBuilder().setUniq((int) table.cluster.nextUniq())
            .setEndKey(tablet.getEndKey()));
      }
      return null;
    });
  }

  /** A pack compacts the tablet's rows, which the stand-in keeps compact: it finds the tablet. */
  public static void packtableregion(MapRClient self, long clientPtr, String fid, int packType, ErrorValue err) {
    Tables.atTablet(clientPtr, fid, err, (table, t, i) -> null);
  }

  /** Joins the tablet with the next one (the last with the one before); the lower one stays. */
  public static void mergetableregion(MapRClient self, long clientPtr, String fid, ErrorValue err) {
    Tables.atTablet(clientPtr, fid, err, (table, t, i) -> {
      if (t.getTabletsCount() == 1) {
        throw new Cluster.Fail(22);
      }
      int lower = i + 1 < t.getTabletsCount() ? i : i - 1;
      t.setTablets(lower, t.getTablets(lower).toBuilder().setEndKey(t.getTablets(lower + 1).getEndKey()));
      return t.removeTablets(lower + 1);
    });
  }

  /**
   * The caller passes wantStats and refreshNow where the declaration names refreshNow and
   * getCompact; the stand-in copies no rows to replicas, so it has no statistics to give.
   */
  public static byte[] listtablereplicas(MapRClient self, long clientPtr, String path, boolean wantStats,
      boolean refreshNow, ErrorValue err, MapRUserInfo userInfo) {
    return Tables.reply(Tables.at(clientPtr, path, err, (table, t) ->
        Dbserver.TableReplicaListResponse.newBuilder().addAllReplicas(t.getReplicasList()).build()));
  }

  public static void addtablereplica(MapRClient self, long clientPtr, String path, byte[] replicaInfo,
      ErrorValue err, MapRUserInfo userInfo) {
    Tables.at(clientPtr, path, err, (table, t) -> {
      Dbserver.TableReplicaDesc r = Dbserver.TableReplicaDesc.parseFrom(replicaInfo);
      Tables.mayAdd(r.hasClusterName() && r.hasTablePath(), replica(t, r.getClusterName(), r.getTablePath()));
      return t.addReplicas(r);
    });
  }

  /** The replica of the cluster and path takes what replicaInfo sets, and allowAllCfs. */
  public static void edittablereplica(MapRClient self, long clientPtr, String path, String clusterName,
      String replicaPath, boolean allowAllCfs, byte[] replicaInfo, ErrorValue err, MapRUserInfo userInfo) {
    Tables.at(clientPtr, path, err, (table, t) -> {
      int i = Tables.found(replica(t, clusterName, replicaPath));
      return t.setReplicas(i, t.getReplicas(i).toBuilder()
          .mergeFrom(Dbserver.TableReplicaDesc.parseFrom(replicaInfo)).setAllowAllCfs(allowAllCfs));
    });
  }

  public static void removetablereplica(MapRClient self, long clientPtr, String path, byte[] replicaInfo,
      ErrorValue err, MapRUserInfo userInfo) {
    Tables.at(clientPtr, path, err, (table, t) -> {
      Dbserver.TableReplicaDesc r = Dbserver.TableReplicaDesc.parseFrom(replicaInfo);
      return t.removeReplicas(Tables.found(replica(t, r.getClusterName(), r.getTablePath())));
    });
  }

  static int replica(Standin.Table.Builder t, String clusterName, String tablePath) {
    return Tables.find(t.getReplicasList(),
        r -> r.getClusterName().equals(clusterName) && r.getTablePath().equals(tablePath));
  }

  public static byte[] listtableupstreams(MapRClient self, long clientPtr, String path, ErrorValue err,
      MapRUserInfo userInfo) {
    return Tables.reply(Tables.at(clientPtr, path, err, (table, t) ->
        Dbserver.TableUpstreamListResponse.newBuilder().addAllUpstreams(t.getUpstreamsList()).build()));
  }

  public static void addtableupstream(MapRClient self, long clientPtr, String path, byte[] upstreamInfo,
      ErrorValue err, MapRUserInfo userInfo) {
    Tables.at(clientPtr, path, err, (table, t) -> {
      Dbserver.TableUpstreamDesc u = Dbserver.TableUpstreamDesc.parseFrom(upstreamInfo);
      Tables.mayAdd(u.hasClusterName() && u.hasTablePath(), upstream(t, u));
      return t.addUpstreams(u);
    });
  }

  public static void removetableupstream(MapRClient self, long clientPtr, String path, byte[] upstreamInfo,
      ErrorValue err, MapRUserInfo userInfo) {
    Tables.at(clientPtr, path, err, (table, t) ->
        t.removeUpstreams(Tables.found(upstream(t, Dbserver.TableUpstreamDesc.parseFrom(upstreamInfo)))));
  }

  static int upstream(Standin.Table.Builder t, Dbserver.TableUpstreamDesc u) {
    return Tables.find(t.getUpstreamsList(),
        x -> x.getClusterName().equals(u.getClusterName()) && x.getTablePath().equals(u.getTablePath()));
  }
}
