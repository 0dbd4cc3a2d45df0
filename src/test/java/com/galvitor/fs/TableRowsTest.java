/*
 * Writes rows through the table handle, reads them back with gets and with MapRResultScanner, and
 * reuses the file system, configuration and base directory from TableAdminTest.connect. Most tests
 * create a fresh table with families a and b through table. Rows are compared as text made by
 * show, so an expected string lists family id, qualifier, value and timestamp for every version in
 * result order. Tests cover buffered and immediate puts, deletes, increments, appends,
 * check-and-mutate, scans by range, column and version window, bulk loading, closing, and puts
 * refused for an unknown family.
 */
package com.galvitor.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.galvitor.fs.TableAdminTest.base;
import static com.galvitor.fs.TableAdminTest.conf;
import static com.galvitor.fs.TableAdminTest.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galvitor.fs.jni.MapRConstants.PutConstants;
import com.galvitor.fs.jni.MapRConstants.RowConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRRowConstraint;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbserver;

/** Rows of tables on the stand-in cluster, written and read through MapRHTable and MapRResultScanner. */
public class TableRowsTest {
  /** The ids a new table gives its first two families, a and b. */
  static final int A = 1, B = 2;

  @BeforeClass
  public static void connect() throws IOException {
    // JUnit runs the other class's setup only for its own tests, so it is called here. When both
    // classes run, base moves to a new directory.
    TableAdminTest.connect();
  }

  /**
   * Families are created a then b before init, which gives them the ids A and B.
   */
  static MapRHTable table(String name) throws IOException {
    Path p = new Path(base, name);
    fs.createTable(p);
    fs.createColumnFamily(p, "a", Dbserver.ColumnFamilyAttr.getDefaultInstance());
    fs.createColumnFamily(p, "b", Dbserver.ColumnFamilyAttr.getDefaultInstance());
    MapRHTable t = new MapRHTable();
    t.init(conf, p);
    return t;
  }

  static byte[] b(String s) {
    return s.getBytes();
  }

  /**
   * Builds a one-cell put; the family, qualifier, value and timestamp arrays are parallel, one
   * entry per cell.
   */
  static MapRPut put(String row, int family, String q, String value, long ts) {
    return new MapRPut(b(row), PutConstants.TYPE_PUT_ROW, new int[] { family }, new byte[][] { b(q) },
        new byte[][] { b(value) }, new long[] { ts });
  }

  static MapRPut delete(String row, int family, String q) {
    // Values and timestamps are null, so the delete covers the cell's versions. A caller can set
    // timestamps afterwards to narrow it, as putGetAndDelete does.
    return new MapRPut(b(row), PutConstants.TYPE_DELETE_CELLS, new int[] { family }, new byte[][] { b(q) }, null, null);
  }

  /**
   * Only the version count and stamp window are set; families and columns keep the constraint's
   * defaults.
   */
  static MapRRowConstraint versions(int maxVersions, long minStamp, long maxStamp) {
    MapRRowConstraint rc = new MapRRowConstraint();
    rc.maxVersions = maxVersions;
    rc.minStamp = minStamp;
    rc.maxStamp = maxStamp;
    return rc;
  }

  static MapRGet get(String row, int maxVersions) {
    return new MapRGet(b(row), versions(maxVersions, RowConstants.DEFAULT_MIN_STAMP, RowConstants.DEFAULT_MAX_STAMP));
  }

  /** The row as "key family:qualifier=value@timestamp ..." from the decoded result; "" when empty. */
  static String show(MapRResult r) {
    if (r.isEmpty()) {
      return "";
    }
    // The row key sits at the start of bufBytes for keyLength bytes, and every other piece is an
    // offset into the same buffer.
    StringBuilder s = new StringBuilder(new String(r.bufBytes, 0, r.keyLength));
    // Three counters walk the result: f over families, c over cells across all families, and v
    // over versions across all cells. cellsPerFamily[f] and versions[c] say how far each inner
    // loop runs. For example, one family holding one cell with two versions yields "r1 1:q=v2@20
    // 1:q=v1@10".
    for (int f = 0, c = 0, v = 0; f < r.cfIds.length; f++) {
      for (int n = 0; n < r.cellsPerFamily[f]; n++, c++) {
        for (int k = 0; k < r.versions[c]; k++, v++) {
          s.append(' ').append(r.cfIds[f]).append(':')
              .append(new String(r.bufBytes, r.columnOffsets[c], r.columnLengths[c])).append('=')
              .append(new String(r.bufBytes, r.valueOffsets[v], r.valueLengths[v])).append('@').append(r.timestamps[v]);
        }
      }
    }
    return s.toString();
  }

  @Test
  public void putGetAndDelete() throws IOException {
    MapRHTable t = table("rows");
    // put only buffers the row, so the get just after sees an empty result until flushCommits
    // sends it.
    t.put(put("r1", A, "q", "v1", 10));
    assertEquals("a buffered put waits for the flush", "", show(t.get(get("r1", 1), false)));
    t.flushCommits();
    t.syncPut(new MapRPut[] { put("r1", A, "q", "v2", 20), put("r2", B, "x", "w", 5) });
    // Versions come newest first: v2 at 20, then v1 at 10.
    assertEquals("r1 1:q=v2@20 1:q=v1@10", show(t.get(get("r1", 5))));
    // A get with a null constraint returns just the newest version, as the single-version
    // expectation for r1 shows.
    MapRResult[] both = t.get(new MapRGet[] { new MapRGet(b("r1"), null), get("r2", 1) });
    assertEquals("r1 1:q=v2@20", show(both[0]));
    assertEquals("r2 2:x=w@5", show(both[1]));
    MapRPut olderV1 = delete("r1", A, "q");
    // Narrowing the delete to timestamp 10 removes only v1, so v2 at 20 survives next to the new
    // b:y cell.
    olderV1.timestamps = new long[] { 10 };
    t.syncPut(new MapRPut[] { put("r1", B, "y", "z", 30), olderV1 }, true, true);
    assertEquals("r1 1:q=v2@20 2:y=z@30", show(t.get(get("r1", 5))));
    // The row delete empties r1 entirely. The cell delete removes r2's only cell, so both shows
    // return "" and their concatenation is "" only if both rows are empty.
    t.delete(new MapRPut(b("r1"), PutConstants.TYPE_DELETE_ROW));
    t.delete(delete("r2", B, "x"));
    assertEquals("", show(t.get(get("r1", 5))) + show(t.get(get("r2", 5))));
    t.close();
  }

  @Test
  public void tableThroughLinkToAnotherCluster() throws IOException {
    // The path under /mapr names another cluster. The symlink lets init reach a table there
    // through a path in this cluster.
    Path other = new Path("/mapr/other.cluster.local" + base);
    fs.mkdirs(other);
    fs.createTable(new Path(other, "t1"));
    fs.createColumnFamily(new Path(other, "t1"), "a", Dbserver.ColumnFamilyAttr.getDefaultInstance());
    fs.createSymlink(other, new Path(base, "linked"), false);
    MapRHTable t = new MapRHTable();
    t.init(conf, new Path(base, "linked/t1"));
    t.syncPut(new MapRPut[] { put("r", A, "q", "v", 5) });
    assertEquals("r 1:q=v@5", show(t.get(get("r", 1))));
    t.close();
  }

  @Test
  public void incrementAndAppend() throws IOException {
    MapRHTable t = table("counters");
    // One increment can touch several families. After +5 and then -2, family a holds 3 and family
    // b holds 1.
    t.increment(new MapRIncrement(b("c"), new int[] { A, B }, new byte[][] { b("n"), b("n") }, new long[] { 5, 1 }));
    t.increment(new MapRIncrement(b("c"), new int[] { A }, new byte[][] { b("n") }, new long[] { -2 }));
    MapRResult r = t.get(new MapRGet(b("c"), null));
    // Counters are 8-byte values read with ByteBuffer's default big-endian order. Offset 0 belongs
    // to family a because results list families in id order.
    assertEquals(3, ByteBuffer.wrap(r.bufBytes, r.valueOffsets[0], 8).getLong());
    assertEquals(1, ByteBuffer.wrap(r.bufBytes, r.valueOffsets[1], 8).getLong());
    t.put(put("t", A, "s", "text", 1));
    try {
      t.increment(new MapRIncrement(b("t"), new int[] { A }, new byte[][] { b("s") }, new long[] { 1 }));
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith("(22). Possible attempt to increment a non-integer cell."));
    }
    // The appended bytes follow the existing value, and the cell takes the append's timestamp, 2.
    t.append(put("t", A, "s", "+more", 2), false);
    assertEquals("t 1:s=text+more@2", show(t.get(get("t", 1))));
    t.close();
  }

  @Test
  public void checkAndPutOrDelete() throws IOException {
    MapRHTable t = table("check");
    // With the first flag false, the put applies while the cell is missing; family 0 and a null
    // value stand for no comparison.
    assertTrue("no value: applied while the cell is missing", t.checkAndPut(b("k"), false, 0, b("s"), null,
        put("k", A, "s", "old", 1)));
    // With the flag true, the put applies only when the stored value equals the given one: "other"
    // fails, "old" succeeds.
    assertFalse(t.checkAndPut(b("k"), true, A, b("s"), b("other"), put("k", A, "s", "new", 2)));
    assertTrue(t.checkAndPut(b("k"), true, A, b("s"), b("old"), put("k", A, "s", "new", 2)));
    assertEquals("k 1:s=new@2", show(t.get(get("k", 1))));
    // Deletes follow the same rule: the value is already "new", so comparing with "old" leaves the
    // cell in place.
    assertFalse(t.checkAndDelete(b("k"), true, A, b("s"), b("old"), delete("k", A, "s")));
    assertTrue(t.checkAndDelete(b("k"), true, A, b("s"), b("new"), delete("k", A, "s")));
    assertEquals("", show(t.get(get("k", 1))));
    t.close();
  }

  @Test
  public void scans() throws IOException {
    MapRHTable t = table("scan");
    // Each of five rows, s1 to s5, gets three versions of a:q at 10, 20 and 30, plus b:x and b:y
    // at 10.
    for (int i = 1; i <= 5; i++) {
      String k = "s" + i;
      t.put(new MapRPut[] { put(k, A, "q", "v10", 10), put(k, A, "q", "v20", 20), put(k, A, "q", "v30", 30),
          put(k, B, "x", "x", 10), put(k, B, "y", "y", 10) });
    }
    MapRScan range = new MapRScan();
    range.startRow = b("s2");
    range.stopRow = b("s4");
    // The puts above were only buffered, so this scan flushes them before reading. The later
    // scans, which leave the flag unset, run after this flush.
    range.shouldFlush = true;
    MapRResultScanner s = new MapRResultScanner(range, t);
    // With no constraint, only the newest version of q appears.
    assertEquals("s2 1:q=v30@30 2:x=x@10 2:y=y@10", show(s.nextRow()));
    assertEquals("s3 1:q=v30@30 2:x=x@10 2:y=y@10", show(s.nextRow()));
    // The stop row is excluded: s2 and s3 come back, and the next call gives an empty result
    // instead of s4.
    assertTrue(s.nextRow().isEmpty());
    s.close();
    MapRScan column = new MapRScan();
    column.rowConstraint = versions(1, RowConstants.DEFAULT_MIN_STAMP, RowConstants.DEFAULT_MAX_STAMP);
    column.rowConstraint.families = new int[] { B };
    column.rowConstraint.columnsPerFamily = new int[] { 1 };
    column.rowConstraint.columns = new byte[][] { b("y") };
    // Both counts are set to the lengths of the arrays above, one family holding one column.
    column.rowConstraint.numFamilies = column.rowConstraint.numColumns = 1;
    s = new MapRResultScanner(column, t);
    // Asking for six rows over five matching rows returns s1 to s5 at indices 0 to 4 and an empty
    // result at index 5.
    MapRResult[] rows = s.nextRows(6);
    assertEquals("s5 2:y=y@10", show(rows[4]));
    assertTrue(rows[5].isEmpty());
    s.close();
    MapRScan versions = new MapRScan();
    // The window keeps stamps from 15 up to but excluding 30. Of 10, 20 and 30, only v20 at 20 is
    // kept, even though two versions are allowed.
    versions.rowConstraint = versions(2, 15, 30);
    versions.rowConstraint.families = new int[] { A };
    versions.rowConstraint.numFamilies = 1;
    s = new MapRResultScanner(versions, t);
    assertEquals("s1 1:q=v20@20", show(s.nextRow()));
    s.close();
    t.close();
  }

  /**
   * nextRows over more rows than the scan cache holds gives every row once, on a table closed under it:
   * a first batch larger than the cache, then small ones.
   */
  @Test
  public void longScan() throws IOException {
    MapRHTable t = table("long");
    // Keys k0000 to k1299, zero-padded, so key order matches numeric order.
    MapRPut[] puts = new MapRPut[1300];
    for (int i = 0; i < puts.length; i++) {
      puts[i] = put(String.format("k%04d", i), A, "q", "v", 1);
    }
    t.syncPut(puts);
    // The scanner is made before the table closes, and the scan still has to see every row.
    MapRResultScanner s = new MapRResultScanner(new MapRScan(), t);
    t.close();
    int n = 0;
    for (boolean more = true; more;) {
      // The first batch asks for 1100 rows, then 30 at a time. After 1100, the remaining 200 come
      // as six full batches (180) plus 20 rows and an empty result.
      for (MapRResult r : s.nextRows(n == 0 ? 1100 : 30)) {
        // Assigning more inside the test ends both loops at the first empty result, and break
        // skips the rest of that batch.
        if (!(more = !r.isEmpty())) {
          break;
        }
        assertEquals(String.format("k%04d 1:q=v@1", n++), show(r));
      }
    }
    assertEquals("the first empty result ends the scan", 1300, n);
    s.close();
    // With the table closed and its last scanner closed too, flushCommits must throw.
    try {
      t.flushCommits();
      fail("closed with its last scanner");
    } catch (IOException expected) {
    }
  }

  @Test
  public void bulkLoad() throws IOException {
    MapRHTable t = table("bulk");
    // The loader is tied to the table's uuid. Rows appended through it stay invisible until
    // bulkLoaderClose.
    long loader = t.getBulkLoader(fs.getTableAttr(t.getTablePath()).getUuid());
    t.bulkLoaderAppend(loader, new MapRPut[] { put("b1", A, "q", "one", 1), put("b2", B, "q", "two", 1) });
    assertTrue("not before the loader closes", t.get(get("b1", 1)).isEmpty());
    t.bulkLoaderClose(loader);
    assertEquals("b2 2:q=two@1", show(t.get(get("b2", 1))));
    try {
      t.getBulkLoader(new byte[16]);
      fail("another table's uuid");
    } catch (IOException e) {
      assertEquals("Failed to create a BulkLoader", e.getMessage());
    }
    t.close();
  }

  @Test
  public void closeClosesTheTablesFileSystem() throws Exception {
    MapRHTable t = table("fsclosed");
    // maprfs_ is private, so it is read by reflection after setAccessible; checkOpen on it must
    // throw once the table is closed.
    java.lang.reflect.Field maprfs = MapRHTable.class.getDeclaredField("maprfs_");
    maprfs.setAccessible(true);
    t.close();
    try {
      ((MapRFileSystem) maprfs.get(t)).checkOpen();
      fail("open after the table closed");
    } catch (IOException expected) {
    }
  }

  /** Refusals: a put to a family the table does not have, sent at once or buffered. */
  @Test
  public void refusals() throws IOException {
    MapRHTable t = table("refused");
    try {
      // The table's families have ids 1 and 2, so family 9 is refused with errno 2. syncPut fails
      // at once, while a buffered put fails only at flushCommits.
      t.syncPut(put("r", 9, "q", "v", 1));
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith("No such file or directory (2)."));
    }
    t.put(put("r", 9, "q", "v", 1));
    try {
      t.flushCommits();
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith("No such file or directory (2)."));
    }
    t.close();
  }
}
