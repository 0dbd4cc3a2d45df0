package com.galvitor.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathId;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galvitor.fs.cldb.proto.CLDBProto.ContainerLookupResponse;
import com.galvitor.fs.jni.GatewaySource;
import com.galvitor.fs.jni.JNIFileStatus.VolumeInfo;
import com.galvitor.fs.proto.Common.FidMsg;
import com.galvitor.fs.proto.Fileserver.KvStoreKey;
import com.galvitor.fs.proto.Fileserver.KvstoreScanResponse;
import com.google.protobuf.ByteString;

/** Volumes, operations by fid, containers, gateways and KV stores on the stand-in cluster. */
public class VolumeFidTest {
  static MapRFileSystem fs;
  static Path base;
  static String user = System.getProperty("user.name");

  @BeforeClass
  public static void connect() throws IOException {
    Configuration conf = new Configuration();
    conf.set("fs.maprfs.impl", MapRFileSystem.class.getName());
    fs = (MapRFileSystem) FileSystem.get(URI.create("maprfs:///"), conf);
    base = new Path("/vf-" + System.nanoTime());
    fs.mkdirs(base);
  }

  /**
   * fs.create replaces an existing file, which the snapshot test relies on when it rewrites f.
   */
  static void write(Path p, String text) throws IOException {
    try (FSDataOutputStream out = fs.create(p)) {
      out.write(text.getBytes());
    }
  }

  /**
   * Closes the stream after reading, including streams opened by fid.
   */
  static String read(InputStream in) throws IOException {
    try (InputStream i = in) {
      return new String(i.readAllBytes());
    }
  }

  /** The volume of entry name of base, as a listing that shows volumes tells of it. */
  static VolumeInfo volume(String name) throws IOException {
    // Returns the first entry with the given name and asserts that it is a volume. If nothing
    // matches, an AssertionError is thrown so a caller never gets null.
    for (MapRFileStatus st : fs.listMapRStatus(base, true, false)) {
      if (st.getPath().getName().equals(name)) {
        assertTrue(st.isVol());
        return st.getVolumeInfo();
      }
    }
    throw new AssertionError("not listed: " + name);
  }

  /** Mounts a new volume at base/dir. */
  static VolumeInfo mount(String dir) throws IOException {
    // The volume name joins dir with base's name, so names differ between runs. The mount point is
    // base/dir.
    assertEquals(0, fs.mountVolume(null, dir + base.getName(), base + "/" + dir, user));
    return volume(dir);
  }

  /**
   * Turns "1.2.3" into {1, 2, 3}; a part that is not a number throws NumberFormatException.
   */
  static int[] parts(String fid) {
    return Arrays.stream(fid.split("\\.")).mapToInt(Integer::parseInt).toArray();
  }

  static KvStoreKey key(String k) {
    return KvStoreKey.newBuilder().setKey(ByteString.copyFromUtf8(k)).build();
  }

  @Test
  public void mountFindAndUnmountVolume() throws IOException {
    VolumeInfo vol = mount("m");
    write(new Path(base, "m/f"), "data");
    assertEquals(base + "/m", fs.getMountPath(null, user, vol.getCid(), vol.getCinum(), vol.getUniq()));
    String fid = fs.mkdirsFid(new Path(base, "m/d"));
    // d lies inside volume m, so the first part of its fid is the volume's cid.
    assertEquals(vol.getCid(), parts(fid)[0]);
    assertEquals(base + "/m/d", fs.getMountPathFid(fid));
    // mkdirsFid on the existing base still returns its fid, needed as the parent for unmounting.
    int[] parent = parts(fs.mkdirsFid(base));
    // Unmounting needs the fid of the directory holding the mount point. A fid of 1, 1, 1 is
    // refused with 22, and base's own fid succeeds.
    assertEquals("not the directory it is in", 22, fs.unmountVolume(null, vol.getName(), base + "/m", user, 1, 1, 1));
    assertEquals(0, fs.unmountVolume(null, vol.getName(), base + "/m", user, parent[0], parent[1], parent[2]));
    assertFalse(fs.exists(new Path(base, "m")));
    assertEquals(0, fs.mountVolume(null, vol.getName(), base + "/m2", user));
    // The volume keeps its data across unmount and remount at a new path.
    assertEquals("data", read(fs.open(new Path(base, "m2/f"))));
  }

  @Test
  public void snapshotKeepsFilesAsTheyWere() throws IOException {
    VolumeInfo vol = mount("s");
    write(new Path(base, "s/f"), "before");
    assertEquals(0, fs.createSnapshot(null, vol.getName(), vol.getCid(), vol.getCid(), "one", false, user));
    write(new Path(base, "s/f"), "after");
    assertEquals("before", read(fs.open(new Path(base, "s/.snapshot/one/f"))));
    // The snapshot reads under .snapshot/one, yet listing s shows one entry, so .snapshot is left
    // out of listings.
    assertEquals(1, fs.listStatus(new Path(base, "s")).length);
    assertEquals(17, fs.createSnapshot(null, vol.getName(), vol.getCid(), vol.getCid(), "one", false, user));
  }

  @Test
  public void volumeLinkLeadsToItsVolume() throws IOException {
    VolumeInfo vol = mount("l");
    write(new Path(base, "l/f"), "x");
    assertEquals(0, fs.createVolLink(null, vol.getName(), new Path(base, "link"), false, false));
    // The link lists as a volume with the same cid as the volume it points to.
    assertEquals(vol.getCid(), volume("link").getCid());
    assertEquals("not writeable", 2, volume("link").getVolLinkAttrType());
    assertEquals("x", read(fs.open(new Path(base, "link/f"))));
    // A mount point that is not a volume link is refused with 22.
    assertEquals("not a volume link", 22, fs.deleteVolLink(null, base + "/l"));
    assertEquals(0, fs.deleteVolLink(null, base + "/link"));
    assertFalse(fs.exists(new Path(base, "link")));
  }

  @Test
  public void renameAcrossVolumesCopiesAndDeletes() throws IOException {
    mount("r");
    write(new Path(base, "r/f"), "moved");
    assertTrue(fs.rename(new Path(base, "r/f"), new Path(base, "moved")));
    assertFalse(fs.exists(new Path(base, "r/f")));
    assertEquals("moved", read(fs.open(new Path(base, "moved"))));
  }

  @Test
  public void readWriteAndListByFid() throws IOException {
    Path d = new Path(base, "fid");
    // The directory's fid serves as parent for creating and opening f by name.
    String pfid = fs.mkdirsFid(d);
    try (FSDataOutputStream out = fs.createFid(pfid, "f")) {
      out.write("by fid".getBytes());
    }
    FSDataInputStream in = fs.openFid(pfid, "f", null);
    // The stream reports f's own fid, which the next open uses directly with a null name.
    String fid = ((MapRFsInStream) in.getWrappedStream()).getFidStr();
    assertEquals("by fid", read(in));
    assertEquals("by fid", read(fs.openFid(fid, null, 0, 0)));
    // PathId supplies the parent fid; getIPs returning null gives no addresses.
    PathId pathId = new PathId() {
      public String getFid() {
        return pfid;
      }

      public long[] getIPs() {
        return null;
      }
    };
    assertEquals("by fid", read(fs.openFid2(pathId, "f", 100)));
    String sub = fs.mkdirsFid(pfid, "sub");
    assertEquals(d + "/sub", fs.getMountPathFid(sub));
    fs.setOwnerFid(sub, "daemon", "daemon");
    assertEquals("daemon", fs.getFileStatus(new Path(d, "sub")).getOwner());
    MapRFileStatus[] list = fs.scanDir(null, pfid);
    // The listing puts f first and sub at index 1, and compares paths without scheme or authority.
    assertEquals(new Path(d, "sub").toString(), list[1].getPath().toUri().getPath());
    assertTrue(fs.deleteFid(pfid, "sub"));
    assertFalse(fs.exists(new Path(d, "sub")));
  }

  /** Equal fids are one key of a hash set. */
  @Test
  public void equalFidsAreOneKey() {
    long[] ips = { 1L };
    // Both fids share one ips array instance, so the set holds one key whether FidInfo compares
    // that array by reference or by content.
    assertEquals(1, new HashSet<>(Arrays.asList(new FidInfo(1, 2, 3, ips), new FidInfo(1, 2, 3, ips))).size());
  }

  @Test
  public void containersAndTheirServer() throws IOException {
    int cid = mount("c").getCid();
    // Containers come back in the order asked: index 1 holds the volume's container, after
    // container 1.
    ContainerLookupResponse resp = ContainerLookupResponse.parseFrom(fs.getContainerInfo(base, Arrays.asList(1, cid)));
    assertEquals(0, resp.getStatus());
    assertEquals(cid, resp.getContainers(1).getContainerId());
    assertEquals("127.0.0.1:" + resp.getContainers(1).getMServer().getIps(0).getPort(), fs.getServerForCid(cid));
    int none = Integer.MAX_VALUE;
    // Integer.MAX_VALUE names no container, so the lookup status is 2 and getServerForCid throws.
    assertEquals(2, ContainerLookupResponse.parseFrom(fs.getContainerInfo(base, Arrays.asList(none))).getStatus());
    try {
      fs.getServerForCid(none);
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void gatewaysFromEachSource() throws IOException {
    // src is an out-parameter; each lookup overwrites its source, so every check reads the source
    // of the call just before it.
    GatewaySource src = new GatewaySource();
    assertEquals("127.0.0.1:7660", fs.getGatewayIps(base.toString(), null, false, src)[0].toString());
    assertEquals("mapr-clusters.conf", fs.GatewaySourceToString(src.source));
    // A file under /var/gateways named for a cluster gives that cluster's gateways, and the lookup
    // reports the source that follows.
    write(new Path("/var/gateways/dr.cluster"), "10.0.0.5:7661\n");
    assertEquals("10.0.0.5:7661", fs.getGatewayIps(base.toString(), "dr.cluster", false, src)[0].toString());
    assertEquals("CLDB", fs.GatewaySourceToString(src.source));
    assertEquals("127.0.0.1:7660", fs.getGatewayIps(base.toString(), "localhost", false, src)[0].toString());
    assertEquals("DNS", fs.GatewaySourceToString(src.source));
    try {
      fs.getGatewayIps(base.toString(), "no.such.invalid", false, src);
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage().endsWith("Source tried: DNS"));
    }
    try {
      // The one-argument form takes the cluster name from the /mapr path.
      fs.getGatewayIps("/mapr/other.cluster.local/");
      fail("a cluster with no gateways, named by the file");
    } catch (IOException e) {
      assertTrue(e.getMessage().endsWith("Source tried: DNS"));
    }
  }

  @Test
  public void kvStoreOfADirectory() throws IOException {
    Path d = new Path(base, "kv");
    int[] dfid = parts(fs.mkdirsFid(d));
    String a = fs.mkdirsFid(new Path(d, "a"));
    String b = fs.mkdirsFid(new Path(d, "b"));
    write(new Path(d, "c"), "c");
    // d holds a, b and c. A limit of 2 returns a and b, and the values are fids.
    KvstoreScanResponse two = KvstoreScanResponse.parseFrom(fs.scanKV(null, fs.mkdirsFid(d), null, null, 2));
    assertEquals(2, two.getEntriesCount());
    assertEquals(b, MapRFileSystem.fidToString(two.getEntries(1).getValue()));
    assertEquals(a, MapRFileSystem.fidToString(fs.lookupKV(d, key("a")).getValue()));
    FidMsg fid = FidMsg.newBuilder().setCid(dfid[0]).setCinum(dfid[1]).setUniq(dfid[2]).build();
    // The scan starts at key b inclusive, so it returns b and c, with c second.
    KvstoreScanResponse fromB = fs.scanKVGivenFid(d, fid, key("b"), null);
    assertEquals("c", fromB.getEntries(1).getKey().getKey().toStringUtf8());
    assertEquals(2, fromB.getEntriesCount());
    // A fid of 1.1.1 with limit 0 returns null rather than throwing.
    assertNull(fs.scanKV(null, "1.1.1", null, null, 0));
    try {
      // A uniq of 0 fails with an exception, and so does looking up a missing key.
      fs.scanKVGivenFid(d, fid.toBuilder().setUniq(0).build(), key(""), null);
      fail();
    } catch (IOException expected) {
    }
    try {
      fs.lookupKV(d, key("none"));
      fail();
    } catch (IOException expected) {
    }
  }
}
