/*
 * Exercises MapRFileSystem through Hadoop's FileSystem API: creating, writing, appending and
 * reading files; listing and globbing; renames, deletes and symlinks within and across clusters;
 * attributes; block locations; and cluster configuration lookup. All tests share one FileSystem
 * obtained in connect, and most work under their own subdirectory of a base path unique to the
 * run. A path under /mapr followed by a cluster name reaches that cluster; my.cluster.local is
 * also the one the default URI reaches.
 */
package com.galvitor.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The file system on the stand-in cluster of the sample home (stubs/home), as Hadoop joins it. */
public class MapRFileSystemTest {
  static FileSystem fs;
  /**
   * The nanoTime suffix keeps one run from finding another run's files.
   */
  static Path base;

  @BeforeClass
  public static void connect() throws IOException {
    Configuration conf = new Configuration();
    // Maps the maprfs scheme to this class, so FileSystem.get returns an instance the tests may
    // cast to MapRFileSystem.
    conf.set("fs.maprfs.impl", MapRFileSystem.class.getName());
    fs = FileSystem.get(URI.create("maprfs:///"), conf);
    base = new Path("/test-" + System.nanoTime());
  }

  static byte[] write(Path p, int size) throws IOException {
    byte[] data = new byte[size];
    // Seeding with the size makes the bytes repeatable for a given length. create overwrites an
    // existing file, which readFullyOfAFileCutAfterTheOpen relies on.
    new Random(size).nextBytes(data);
    try (FSDataOutputStream out = fs.create(p)) {
      out.write(data);
    }
    return data;
  }

  static byte[] read(Path p) throws IOException {
    try (FSDataInputStream in = fs.open(p)) {
      return in.readAllBytes();
    }
  }

  @Test
  public void makeDirectories() throws IOException {
    MapRFileSystem mfs = (MapRFileSystem) fs;
    assertTrue(fs.mkdirs(new Path(base, "a/b/c")));
    assertTrue(fs.getFileStatus(new Path(base, "a/b")).isDirectory());
    // Creates the directory compressed, with a chunk size of 262144 bytes. getMapRFileStatus
    // reports these back as "Z" and as the block size.
    mfs.mkdirs(new Path(base, "z"), FsPermission.getDirDefault(), true, 65536 * 4);
    MapRFileStatus z = mfs.getMapRFileStatus(new Path(base, "z"));
    assertEquals("Z", z.getCompressString());
    assertEquals(65536 * 4, z.getBlockSize());
    write(new Path(base, "z/f"), 10);
    assertEquals("a new file takes its directory's chunk size", 65536 * 4,
        fs.getFileStatus(new Path(base, "z/f")).getBlockSize());
  }

  @Test
  public void createWriteAppendAndRead() throws IOException {
    Path p = new Path(base, "w/file");
    byte[] data = write(p, 100000);
    try {
      // With overwrite false, creating over the file just written must fail.
      fs.create(p, false);
      fail("overwrite false on an existing file");
    } catch (FileAlreadyExistsException expected) {
    }
    try (FSDataOutputStream out = fs.append(p)) {
      out.write("tail".getBytes());
    }
    byte[] back = read(p);
    // The 100000 bytes written plus the 4 appended.
    assertEquals(100004, back.length);
    assertEquals("tail", new String(back, 100000, 4));
    try (FSDataInputStream in = fs.open(p)) {
      byte[] part = new byte[3];
      // A positional readFully leaves the stream position alone, so the seek below sets it
      // explicitly. read() returns 0 to 255, hence the mask on the signed byte.
      in.readFully(50000, part);
      assertEquals(data[50000], part[0]);
      in.seek(99999);
      assertEquals(data[99999] & 0xff, in.read());
      // The byte after the last original one is the first appended byte, 't'.
      assertEquals('t', in.read());
    }
  }

  @Test
  public void largeFileReadsBackWholeThroughReadAhead() throws IOException {
    Path p = new Path(base, "big");
    // 9 MiB plus 123 is 9437307 bytes, so the last buffer filled is a partial one; after it,
    // read() must report end of stream.
    byte[] data = write(p, 9 * 1024 * 1024 + 123);
    byte[] back = new byte[data.length];
    try (FSDataInputStream in = fs.open(p)) {
      IOUtils.readFully(in, back, 0, back.length);
      assertEquals(-1, in.read());
    }
    assertArrayEquals(data, back);
  }

  /** read(ByteBuffer) fills at most remaining() bytes, from the position: heap, direct, sliced and full buffers. */
  @Test
  public void readIntoByteBuffers() throws IOException {
    Path p = new Path(base, "bb");
    byte[] data = write(p, 20);
    for (ByteBuffer b : new ByteBuffer[] { ByteBuffer.allocate(64), ByteBuffer.allocateDirect(64),
        ByteBuffer.allocate(64).position(10).slice() }) {
      // Each buffer gets a window from position 2 to limit 7, which is five bytes. In the slice,
      // those indices start 10 bytes into the backing array.
      b.position(2).limit(7);
      try (FSDataInputStream in = fs.open(p)) {
        // A duplicate at position 2 with limit 2 has nothing remaining, so read returns 0. The
        // duplicate has its own position, so b's position does not move.
        assertEquals(0, in.read(b.duplicate().limit(2)));
        assertEquals(5, in.read(b));
      }
      // read(b) moved the position past the five bytes it read, so the first five bytes of the
      // file sit at indices 2 to 6.
      assertEquals(7, b.position());
      byte[] got = new byte[5];
      b.position(2).get(got);
      assertArrayEquals(Arrays.copyOf(data, 5), got);
    }
  }

  /** readFully fails, rather than fill part of the buffer, on a file cut short after the open. */
  @Test
  public void readFullyOfAFileCutAfterTheOpen() throws IOException {
    Path p = new Path(base, "cut");
    write(p, 100);
    try (FSDataInputStream in = fs.open(p)) {
      // Rewrites the file with 10 bytes while the stream is open, so asking for 50 bytes at offset
      // 0 must throw EOFException.
      write(p, 10);
      in.readFully(0, new byte[50]);
      fail("buffer filled in part");
    } catch (EOFException expected) {
    }
  }

  @Test
  public void statusListingAndGlob() throws IOException {
    write(new Path(base, "g/one.txt"), 1);
    write(new Path(base, "g/two.txt"), 2);
    write(new Path(base, "g/three.log"), 3);
    FileStatus[] list = fs.listStatus(new Path(base, "g"));
    assertEquals(3, list.length);
    // one.txt is expected first because it is the lowest of the three names in sort order.
    assertEquals("one.txt", list[0].getPath().getName());
    // The glob matches the two .txt names and skips three.log.
    assertEquals(2, fs.globStatus(new Path(base, "g/*.txt")).length);
    // The same file, addressed through the cluster's /mapr name, keeps that form in the returned
    // path.
    FileStatus viaMapr = fs.getFileStatus(new Path("/mapr/my.cluster.local" + base + "/g/two.txt"));
    assertEquals(2, viaMapr.getLen());
    assertEquals("/mapr/my.cluster.local" + base + "/g/two.txt", viaMapr.getPath().toUri().getPath());
    assertEquals("my.cluster.local", fs.listStatus(new Path("/mapr"))[0].getPath().getName());
    try {
      fs.getFileStatus(new Path(base, "g/none"));
      fail();
    } catch (FileNotFoundException expected) {
    }
  }

  /** A glob that fails pins no cluster: a later call still reaches another cluster. */
  @Test
  public void failedGlobLeavesNoCluster() throws IOException {
    Path there = new Path("/mapr/other.cluster.local" + base + "/glob/f");
    write(there, 1);
    // The unclosed brace makes the pattern invalid, so globStatus throws.
    assertThrows(IOException.class, () -> fs.globStatus(new Path(base, "glob/{f"), p -> true));
    assertEquals(1, fs.getFileStatus(there).getLen());
  }

  @Test
  public void renameDeleteAndSymlinks() throws IOException {
    Path f = new Path(base, "r/f");
    byte[] data = write(f, 10);
    fs.mkdirs(new Path(base, "r/d"));
    // Renaming onto an existing directory moves the file into it, giving r/d/f.
    assertTrue(fs.rename(f, new Path(base, "r/d")));
    Path moved = new Path(base, "r/d/f");
    assertArrayEquals(data, read(moved));
    // createParent is false because r already exists; reading the link returns the moved file's
    // data.
    fs.createSymlink(moved, new Path(base, "r/link"), false);
    FileStatus link = fs.getFileLinkStatus(new Path(base, "r/link"));
    assertTrue(link.isSymlink());
    assertEquals(moved.toUri().getPath(), link.getSymlink().toUri().getPath());
    assertArrayEquals(data, read(new Path(base, "r/link")));
    // Deleting a missing path returns false rather than throwing.
    assertFalse(fs.delete(new Path(base, "r/none"), true));
    try {
      fs.delete(new Path(base, "r/d"), false);
      fail("a directory that is not empty needs recursive");
    } catch (IOException expected) {
    }
    assertTrue(fs.delete(new Path(base, "r"), true));
    assertFalse(fs.exists(new Path(base, "r")));
  }

  /** A symlink to a directory of another cluster: statuses and listings name the path there. */
  @Test
  public void linkToAnotherCluster() throws IOException {
    String other = "/mapr/other.cluster.local" + base + "/o";
    byte[] data = write(new Path(other, "sub/x"), 12);
    // createParent is true here because links does not exist yet.
    fs.createSymlink(new Path(other), new Path(base, "links/o"), true);
    Path x = new Path(base, "links/o/sub/x");
    assertEquals(other + "/sub/x", fs.getFileStatus(x).getPath().toUri().getPath());
    assertEquals(other + "/sub/x", fs.listStatus(new Path(base, "links/o/sub"))[0].getPath().toUri().getPath());
    assertArrayEquals(data, read(x));
    // A FileStatus built by hand for the 12-byte file behind the link is expected to yield a
    // single block location.
    assertEquals(1, fs.getFileBlockLocations(new FileStatus(12, false, 1, 0, 0, x), 0, 12).length);
  }

  /** A symlink cycle, in one cluster or across two, ends in an error instead of a hang. */
  @Test(timeout = 60000)
  public void symlinkCyclesFail() throws IOException {
    Path a = new Path(base, "cycle/a");
    // a points at b and b points back at a; this first call also creates the cycle directory.
    fs.createSymlink(new Path(base, "cycle/b"), a, true);
    fs.createSymlink(a, new Path(base, "cycle/b"), false);
    assertThrows(IOException.class, () -> fs.getLinkTarget(a));
    String there = "/mapr/other.cluster.local" + base + "/cycle/y";
    fs.createSymlink(new Path(there), new Path(base, "cycle/x"), false);
    // x points at y on the other cluster, and y points back at x through this cluster's /mapr
    // name, so the cycle spans both clusters.
    fs.createSymlink(new Path("/mapr/my.cluster.local" + base + "/cycle/x"), new Path(there), true);
    Path in = new Path(base, "cycle/x/f");
    // Through the cycle, a recursive delete reports false, while the other calls throw.
    assertFalse(fs.delete(in, true));
    assertThrows(IOException.class, () -> fs.mkdirs(in));
    assertThrows(IOException.class, () -> fs.createSymlink(a, in, false));
    assertThrows(IOException.class, () -> fs.setPermission(in, FsPermission.getDefault()));
  }

  @Test
  public void attributesAreSeenBack() throws IOException {
    MapRFileSystem mfs = (MapRFileSystem) fs;
    Path d = new Path(base, "attr");
    Path f = new Path(d, "f");
    write(f, 5);
    // 0640 is octal: read and write for the owner, read for the group.
    fs.setPermission(f, new FsPermission((short) 0640));
    fs.setOwner(f, "daemon", "daemon");
    // Sets the modification time to 1000000 and the access time to 2000000, both in milliseconds.
    fs.setTimes(f, 1000000L, 2000000L);
    FileStatus st = fs.getFileStatus(f);
    assertEquals(0640, st.getPermission().toShort());
    assertEquals("daemon", st.getOwner());
    assertEquals("daemon", st.getGroup());
    assertEquals(1000000L, st.getModificationTime());
    // These setters return 0 on success.
    assertEquals(0, mfs.setCompression(d, true, "lz4"));
    assertEquals(0, mfs.setWireSecurity(f, true));
    assertEquals(0, mfs.setChunkSize(d, 65536 * 2));
    assertEquals("a chunk size is set on directories only", 1, mfs.setChunkSize(f, 65536));
    MapRFileStatus dir = mfs.getMapRFileStatus(d);
    // Compression set with lz4 still reads back as "Z".
    assertEquals("Z", dir.getCompressString());
    assertEquals(65536 * 2, dir.getBlockSize());
    assertEquals("W", mfs.getMapRFileStatus(f).getWireSecurity());
  }

  @Test
  public void capacityBlocksAndDirectories() throws IOException {
    FsStatus df = fs.getStatus();
    assertTrue(df.getCapacity() > 0 && df.getRemaining() <= df.getCapacity());
    Path d = new Path(base, "blocks");
    ((MapRFileSystem) fs).mkdirs(d, FsPermission.getDirDefault(), 65536L);
    // With 65536-byte chunks, a file of 131073 bytes spans three blocks at offsets 0, 65536 and
    // 131072, and the last one holds 1 byte.
    write(new Path(d, "f"), 65536 * 2 + 1);
    BlockLocation[] blocks = fs.getFileBlockLocations(fs.getFileStatus(new Path(d, "f")), 0, 65536 * 3);
    assertEquals(3, blocks.length);
    assertEquals(65536 * 2, blocks[2].getOffset());
    assertEquals(1, blocks[2].getLength());
    // The first block is expected on the local host.
    assertEquals(InetAddress.getLocalHost().getHostName(), blocks[0].getHosts()[0]);
    String user = System.getProperty("user.name");
    assertEquals("/user/" + user, fs.getHomeDirectory().toUri().getPath());
    assertEquals("/user/" + user, fs.getWorkingDirectory().toUri().getPath());
  }

  /** Closing an instance twice leaves the streams of the other instances open. */
  @Test
  public void closingTwiceLeavesOtherStreamsOpen() throws IOException {
    Path p = new Path(base, "twice");
    FSDataOutputStream out = fs.create(p);
    // newInstance bypasses Hadoop's cache, so other is a separate instance. Closing it twice must
    // not close out, which belongs to fs.
    FileSystem other = FileSystem.newInstance(fs.getUri(), fs.getConf());
    other.close();
    other.close();
    out.write(1);
    out.close();
    assertEquals(1, fs.getFileStatus(p).getLen());
  }

  @Test
  public void clusterConstructorResolvesRelativePaths() throws IOException {
    MapRFileSystem other = new MapRFileSystem("ctor.cluster", new String[] { "127.0.0.1:7222" });
    Path rel = new Path("rel-" + System.nanoTime());
    // A relative path resolves against /user plus the user name, for this instance too.
    assertTrue(other.mkdirs(rel, FsPermission.getDirDefault()));
    assertEquals("/user/" + System.getProperty("user.name") + "/" + rel,
        other.getFileStatus(rel).getPath().toUri().getPath());
  }

  /** After the refresh period an entry of the conf file is reread, and one it does not list kept. */
  @Test
  public void clusterEntriesAfterTheRefreshPeriod() throws IOException {
    ClusterConf conf = new ClusterConf();
    // A refresh period of 0 puts every lookup past the period, so entries are reread at once.
    conf.cldbInfoRefreshPeriod = 0;
    conf.updateClusterEntry("given.cluster", new String[] { "127.0.0.1:7222" });
    assertEquals(1, conf.getClusterEntryByName("my.cluster.local").getIPs().length);
    assertEquals(1, conf.getClusterEntryByName("given.cluster").getIPs().length);
    // A lookup by address and port is expected to find an entry as well.
    assertEquals(1, conf.getClusterEntryByAddr("127.0.0.1", 7223).getIPs().length);
  }
}
