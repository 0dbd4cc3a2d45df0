package com.galvitor.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galvitor.fs.proto.Dbserver;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

/** Tables on the stand-in cluster, administered through MapRFileSystem and MapRHTable. */
public class TableAdminTest {
  /**
   * Shared with TableRowsTest, and passed to the table's init in both classes along with fs.
   */
  static Configuration conf = new Configuration();
  static MapRFileSystem fs;
  static Path base;

  @BeforeClass
  public static void connect() throws IOException {
    conf.set("fs.maprfs.impl", MapRFileSystem.class.getName());
    fs = (MapRFileSystem) FileSystem.get(URI.create("maprfs:///"), conf);
    // A new root on every call of connect means paths made by earlier runs cannot collide with the
    // paths the tests create.
    base = new Path("/tables-" + System.nanoTime());
    fs.mkdirs(base);
  }

  /**
   * Converts each string with the platform default charset and keeps the order given; keys("m",
   * "d") yields two split keys, m first.
   */
  static byte[][] keys(String... k) {
    byte[][] b = new byte[k.length][];
    for (int i = 0; i < k.length; i++) {
      b[i] = k[i].getBytes();
    }
    return b;
  }

  /**
   * Split, merge and pack take a tablet as a fid string, so descriptors from scanners go through
   * fidToString first.
   */
  static String fid(Dbserver.TabletDesc d) {
    return MapRFileSystem.fidToString(d.getFid());
  }

  static Dbserver.AccessControlExpression ace(Dbserver.DBAccessType type, String postfix) {
    return Dbserver.AccessControlExpression.newBuilder().setAccessType(type)
        .setBooleanExpression(ByteString.copyFromUtf8(postfix)).build();
  }

  /**
   * Compares the serialized bytes, so two distinct message instances whose fields serialize alike
   * count as equal.
   */
  static void same(MessageLite expected, MessageLite actual) {
    assertEquals(expected.toByteString(), actual.toByteString());
  }

  @Test
  public void createTablesOfEachKind() throws IOException {
    Path t = new Path(base, "c/split");
    fs.mkdirs(t.getParent());
    // The split keys are given out of order here ("m" before "d"), and creation still succeeds.
    fs.createTable(t, System.getProperty("user.name"), keys("m", "d"));
    // The parent directory was just made, so the new table is its only entry, at index 0.
    assertTrue(((MapRFileStatus) fs.listStatus(t.getParent())[0]).isTable());
    // Two split keys cut the key space into three tablets: below d, from d to m, and from m on.
    assertEquals(3, fs.getTabletScanner(t).getTotal());
    fs.createSymlink(t, new Path(base, "c/link"), false);
    // Only the path parts are compared, so a scheme or authority on the resolved path does not
    // matter.
    assertEquals(t.toUri().getPath(), fs.resolveTablePath(new Path(base, "c/link")).toUri().getPath());
    // The callback is asked for permission names, and only packperm gets an expression. The stored
    // ForcePack access expression reads "u:0", so the user name root is kept as its id.
    fs.createTable(new Path(base, "c/perm"), null, Dbserver.TableAttr.getDefaultInstance(),
        name -> name.equals("packperm") ? "u:root" : null);
    same(ace(Dbserver.DBAccessType.ForcePack, "u:0"), fs.getTableAttr(new Path(base, "c/perm")).getAces().getAces(0));
    // The third argument here is the bulk-load flag that the next line reads back.
    fs.createTable(new Path(base, "c/bulk"), null, true);
    assertTrue(fs.getTableAttr(new Path(base, "c/bulk")).getAttr().getBulkLoad());
    // The six-argument form must return a non-null value; nothing more is checked about it.
    assertNotNull(fs.createTable(new Path(base, "c/server"), null, Dbserver.TableAttr.getDefaultInstance(),
        Dbserver.TableAces.getDefaultInstance(), null, true));
    fs.create(new Path(base, "c/file")).close();
    // A plain file answers false to isTable.
    assertFalse(fs.isTable(new Path(base, "c/file")));
  }

  @Test
  public void columnFamilies() throws IOException {
    Path t = new Path(base, "cf");
    fs.createTable(t);
    // Only family a gets an access expression, for readperm; b is made with none.
    fs.createColumnFamily(t, "a", Dbserver.ColumnFamilyAttr.getDefaultInstance(),
        name -> name.equals("readperm") ? "g:root" : null);
    fs.createColumnFamily(t, "b", Dbserver.ColumnFamilyAttr.getDefaultInstance());
    // Setting the schema family name in the new attributes renames b to c, as the listing below
    // shows at index 1 with its FamilyWriteData expression.
    fs.modifyColumnFamily(t, "b", Dbserver.ColumnFamilyAttr.newBuilder()
        .setSchFamily(Dbserver.SchemaFamily.newBuilder().setName("c")).build(),
        name -> name.equals("writeperm") ? "u:root" : null);
    List<Dbserver.ColumnFamilyAttr> list = fs.listColumnFamily(t, true);
    assertEquals("c", list.get(1).getSchFamily().getName());
    same(ace(Dbserver.DBAccessType.FamilyWriteData, "u:0"), list.get(1).getAces(0));
    // Listing with false leaves access expressions out, so family a shows none even though it was
    // given one.
    assertEquals(0, fs.listColumnFamily(t, false).get(0).getAcesCount());
    MapRHTable table = new MapRHTable();
    table.init(conf, t);
    // Family ids follow creation order: a is 1, the renamed c is 2, and late becomes 3.
    assertEquals("a", table.getFamilyName(1));
    fs.createColumnFamily(t, "late", Dbserver.ColumnFamilyAttr.getDefaultInstance());
    assertEquals("a family made after init is found through the table", 3, table.getFamilyId("late"));
    table.close();
    // The families left afterwards are c and late, hence the count of two.
    fs.deleteColumnFamily(t, "a");
    assertEquals(2, fs.listColumnFamily(t, false).size());
  }

  @Test
  public void tableAttributesAndAces() throws IOException {
    Path t = new Path(base, "attr");
    fs.createTable(t);
    // The uuid is kept to show that later edits preserve it until a new one is asked for.
    byte[] uuid = fs.getTableAttr(t).getUuid();
    // Infix "u:root | g:root" is stored as postfix "u:0 g:0 |": operands first, then the operator,
    // with names turned into ids.
    fs.modifyTableAttr(t, Dbserver.TableAttr.newBuilder().setBulkLoad(true).build(),
        name -> name.equals("replperm") ? "u:root | g:root" : null);
    // Passing a default TableAttr here leaves bulkLoad as the previous call set it. The new
    // SplitMerge expression lands second, after the earlier Repl one.
    fs.modifyTableAttr(t, Dbserver.TableAttr.getDefaultInstance(), Dbserver.TableAces.newBuilder()
        .addAces(ace(Dbserver.DBAccessType.SplitMerge, "u:0")).build());
    MapRFileSystem.TableProperties p = fs.getTableAttr(t);
    assertTrue(p.getAttr().getBulkLoad());
    same(ace(Dbserver.DBAccessType.Repl, "u:0 g:0 |"), p.getAces().getAces(0));
    same(ace(Dbserver.DBAccessType.SplitMerge, "u:0"), p.getAces().getAces(1));
    assertArrayEquals(uuid, p.getUuid());
    // With the last argument true the table receives a new uuid, which the next assertion expects
    // to differ.
    fs.modifyTableAttr(t, Dbserver.TableAttr.getDefaultInstance(), Dbserver.TableAces.getDefaultInstance(), true);
    assertFalse(java.util.Arrays.equals(uuid, fs.getTableAttr(t).getUuid()));
  }

  @Test
  public void tabletsSplitMergePack() throws IOException {
    Path t = new Path(base, "tablets");
    // Keys k01 through k39 are 39 split points, which gives 40 tablets.
    byte[][] split = new byte[39][];
    for (int i = 0; i < split.length; i++) {
      split[i] = String.format("k%02d", i + 1).getBytes();
    }
    fs.createTable(t, null, split);
    MapRTabletScanner scanner = fs.getTabletScanner(t);
    List<Dbserver.TabletDesc> all = new ArrayList<Dbserver.TabletDesc>();
    // next returns null once every tablet has been handed out.
    for (Dbserver.TabletDesc d = scanner.next(); d != null; d = scanner.next()) {
      all.add(d);
    }
    assertEquals(40, all.size());
    assertEquals("k01", all.get(0).getEndKey().toStringUtf8());
    // The last tablet has no upper bound, so its end key is empty.
    assertTrue(all.get(39).getEndKey().isEmpty());
    // Tablet i ends at k(i+1) and starts at k(i). k05x falls in the tablet from k05 to k06, index
    // 5, so the scan sees indices 5 to 39: 35 tablets.
    scanner = fs.getTabletScanner(t, "k05x".getBytes());
    int n = 0;
    for (List<Dbserver.TabletDesc> set = scanner.nextSet(); set != null; set = scanner.nextSet()) {
      n += set.size();
    }
    assertEquals("from the tablet holding k05x on, page by page", 35, n);
    // getTotal counts the whole table, not only the tablets from the start key on.
    assertEquals(40, scanner.getTotal());
    // Tablet index 1 runs from k01 to k02.
    Dbserver.TabletStatResponse stat = fs.getTabletStat(t, all.get(1).getFid());
    assertEquals("k01", stat.getStartKey().toStringUtf8());
    assertEquals("k02", stat.getEndKey().toStringUtf8());
    // Splitting the open-ended last tablet gives 41 tablets. Looking up from k39 returns the two
    // halves, and the first half now ends past k39.
    fs.splitTableRegion(t, fid(all.get(39)), false);
    List<Dbserver.TabletDesc> last = fs.getTablets(t, "k39".getBytes()).getDescList();
    assertEquals(2, last.size());
    assertTrue(last.get(0).getEndKey().toStringUtf8().compareTo("k39") > 0);
    // Merging tablet 0 brings the count from 41 back to 40. The first tablet then ends at k02.
    fs.mergeTableRegion(t, fid(all.get(0)));
    assertEquals(40, fs.getTabletScanner(t).getTotal());
    assertEquals("k02", fs.getTablets(t, new byte[0]).getDesc(0).getEndKey().toStringUtf8());
    // Only the absence of an exception is checked for pack.
    fs.packTableRegion(t, fid(all.get(5)), 1);
  }

  @Test
  public void replicasAndUpstreams() throws IOException {
    Path t = new Path(base, "repl");
    fs.createTable(t);
    Dbserver.TableReplicaDesc r = Dbserver.TableReplicaDesc.newBuilder().setClusterName("other")
        .setTablePath("/r1").build();
    fs.addTableReplica(t, r);
    same(r, fs.listTableReplicas(t, false, false).getReplicas(0));
    // The edit picks the replica by cluster and path and moves it to /r2. The listing afterwards
    // reports allowAllCfs set.
    fs.editTableReplica(t, "other", "/r1", true, Dbserver.TableReplicaDesc.newBuilder().setTablePath("/r2").build());
    Dbserver.TableReplicaDesc edited = fs.listTableReplicas(t, true, false).getReplicas(0);
    assertEquals("/r2", edited.getTablePath());
    assertTrue(edited.getAllowAllCfs());
    fs.removeTableReplica(t, edited);
    assertEquals(0, fs.listTableReplicas(t, false, false).getReplicasCount());
    Dbserver.TableUpstreamDesc u = Dbserver.TableUpstreamDesc.newBuilder().setClusterName("up")
        .setTablePath("/u").build();
    fs.addTableUpstream(t, u);
    same(u, fs.listTableUpstreams(t).getUpstreams(0));
    fs.removeTableUpstream(t, u);
    assertEquals(0, fs.listTableUpstreams(t).getUpstreamsCount());
  }

  /** Refusals: each reaches the caller with its errno. */
  @Test
  public void refusals() throws IOException {
    Path t = new Path(base, "refused");
    fs.createTable(t);
    fs.create(new Path(base, "plain")).close();
    // A table made without split keys has a single tablet, whose fid is kept for the merge refusal
    // below.
    String only = fid(fs.getTablets(t, new byte[0]).getDesc(0));
    refused(() -> fs.createTable(t), "File exists (17)");
    // A duplicated split key is refused as an invalid argument.
    refused(() -> fs.createTable(new Path(base, "x"), null, keys("a", "a")), "Invalid argument (22)");
    refused(() -> fs.getTableAttr(new Path(base, "plain")), "Invalid argument (22)");
    refused(() -> fs.getTablets(new Path(base, "plain"), null), "Invalid argument (22)");
    refused(() -> fs.deleteColumnFamily(t, "none"), "No such file or directory (2)");
    refused(() -> fs.mergeTableRegion(t, only), "Invalid argument (22)");
    // 1.2.3 is well formed but names no tablet of this table, so the refusal is No such file
    // rather than Invalid argument.
    refused(() -> fs.mergeTableRegion(t, "1.2.3"), "No such file or directory (2)");
    refused(() -> fs.removeTableUpstream(t, Dbserver.TableUpstreamDesc.newBuilder().setClusterName("c")
        .setTablePath("/p").build()), "No such file or directory (2)");
    // init on a missing path throws FileNotFoundException, a subtype of IOException, and no other
    // failure is caught here.
    try {
      new MapRHTable().init(conf, new Path(base, "none"));
      fail();
    } catch (FileNotFoundException expected) {
    }
  }

  /**
   * Lets lambdas throw IOException, which Runnable would not allow.
   */
  interface Call {
    void run() throws IOException;
  }

  /**
   * Passes only if the call throws an IOException whose message ends with the given errno text.
   * The AssertionError from fail is not an IOException, so it escapes the catch and fails the
   * test.
   */
  static void refused(Call call, String error) {
    try {
      call.run();
      fail("expected " + error);
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith(error));
    }
  }
}
