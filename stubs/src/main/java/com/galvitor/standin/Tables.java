/*
 * Stand-in for the table store behind the table natives of MapRClient (ClientNatives) and
 * MapRTableTools (TableNatives). A table is a regular file of the stand-in cluster whose inode
 * record has table=true, so listings show it as a table. The file holds the whole state of the
 * table as one serialized Standin.Table message (stubs/proto/standin.proto):
 *   uuid          16 bytes, made at creation and made again when modifytableattr is asked to;
 *   attr, aces    the TableAttr and TableAces set; a change sets the attributes it holds and
 *                 replaces (or adds) the expressions of the access types it names;
 *   families      the column families, ids from 1 (lastFamilyId); schemaVersion goes up with
 *                 each change of them; a new family takes the table's default family expression
 *                 of each access type it does not name;
 *   tablets       in key order; a tablet holds the rows from the end key of the one before it up
 *                 to its own end key (empty for the last); its fid is
 *                 <table's cid>.<table's cinum>.<uniq>, the uniq from the cluster's counter;
 *   replicas, upstreams   as added, found by cluster name and table path;
 *   rows          in key order, each with its cells (see Rows).
 * Each operation reads the message, changes it and writes it back in place, so the inode (and
 * with it the table's record and fid) stays; it holds a lock on the file meanwhile.
 */
package com.galvitor.standin;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.galvitor.fs.jni.MapRConstants.ErrorValue;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.standin.proto.Standin;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

final class Tables {
  /** The most tablets one gettablets reply holds; callers go on from the last one's end key. */
  static final int TABLETS_PER_REPLY = 16;
  private static final Object LOCK = new Object();

  /** An open table: a channel on its file, which follows the file through renames. */
  static class OpenTable extends ClientNatives.OpenFile implements AutoCloseable {
    /** The puts sent through this handle and not yet flushed. */
    final List<Rows.Mutation> buffered = new ArrayList<Rows.Mutation>();

    OpenTable(Cluster cluster, Path path, FileChannel ch) {
      super(cluster, path, ch);
    }

    @Override
    public void close() throws IOException {
      ch.close();
    }
  }

  /** What an operation does with a table's state; its result goes back to the caller. */
  interface Op<T> {
    T apply(OpenTable table, Standin.Table.Builder t) throws Cluster.Fail, IOException;
  }

  /** The table's file: ENOENT if there is none, EISDIR for a directory, EINVAL for another file. */
  static Path table(Cluster c, String path) throws Cluster.Fail, IOException {
    Path p = c.existing(path, true);
    if (Files.isDirectory(p)) {
      throw new Cluster.Fail(21);
    }
    if (!Boolean.parseBoolean(c.attrs(p).getProperty("table"))) {
      throw new Cluster.Fail(22);
    }
    return p;
  }

  static OpenTable open(Cluster c, Path p) throws IOException {
    return new OpenTable(c, p, FileChannel.open(p, StandardOpenOption.READ, StandardOpenOption.WRITE));
  }

  /** Runs op on the table's state and writes the state back if op changed it. */
  static <T> T apply(OpenTable table, Op<T> op) throws Cluster.Fail, IOException {
    synchronized (LOCK) {
      try (FileLock lock = table.ch.lock()) {
        ByteBuffer in = ByteBuffer.allocate((int) table.ch.size());
        while (in.hasRemaining() && table.ch.read(in, in.position()) >= 0) {
        }
        Standin.Table.Builder t = Standin.Table.parseFrom(in.array()).toBuilder();
        T result = op.apply(table, t);
        byte[] out = t.build().toByteArray();
        if (!Arrays.equals(in.array(), out)) {
          ByteBuffer b = ByteBuffer.wrap(out);
          while (b.hasRemaining()) {
            table.ch.write(b, b.position());
          }
          table.ch.truncate(out.length);
        }
        return result;
      }
    }
  }

  /** Runs op on the table at path; a failure sets err and gives null. */
  static <T> T at(long clientPtr, String path, ErrorValue err, Op<T> op) {
    try {
      Cluster c = ClientNatives.cluster(clientPtr);
      try (OpenTable table = open(c, table(c, path))) {
        return apply(table, op);
      }
    } catch (Cluster.Fail f) {
      ClientNatives.failed(err, f);
    } catch (IOException e) {
      ClientNatives.failed(err, e);
    }
    return null;
  }

  /** Runs op on the open table of the handle; a failure sets err (if any) and gives null. */
  static <T> T on(long tablePtr, ErrorValue err, Op<T> op) {
    try {
      Object table = ClientNatives.handles.get(tablePtr);
      if (!(table instanceof OpenTable)) {
        throw new Cluster.Fail(9);
      }
      return apply((OpenTable) table, op);
    } catch (Cluster.Fail f) {
      ClientNatives.failed(err, f);
    } catch (IOException e) {
      ClientNatives.failed(err, e);
    }
    return null;
  }

  /** What a tablet operation does; tablet is the tablet's index in t. */
  interface TabletOp<T> {
    T apply(OpenTable table, Standin.Table.Builder t, int tablet) throws Cluster.Fail, IOException;
  }

  /** Runs op on the tablet of the fid (cid.cinum.uniq) in the table holding it. */
  static <T> T atTablet(long clientPtr, String fid, ErrorValue err, TabletOp<T> op) {
    try {
      Cluster c = ClientNatives.cluster(clientPtr);
      String[] parts = fid.split("\\.");
      if (parts.length != 3) {
        throw new Cluster.Fail(22);
      }
      int uniq = (int) Long.parseLong(parts[2]);
      try (OpenTable table = open(c, tableOf(c, Integer.parseInt(parts[0]), (int) Long.parseLong(parts[1])))) {
        return apply(table, (tbl, t) -> {
          return op.apply(tbl, t, found(find(t.getTabletsList(), x -> x.getUniq() == uniq)));
        });
      }
    } catch (NumberFormatException e) {
      ClientNatives.failed(err, new Cluster.Fail(22));
    } catch (Cluster.Fail f) {
      ClientNatives.failed(err, f);
    } catch (IOException e) {
      ClientNatives.failed(err, e);
    }
    return null;
  }

  /** The table whose file has the inode number cinum in the container cid. */
  private static Path tableOf(Cluster c, int cid, int cinum) throws Cluster.Fail, IOException {
    try (Stream<Path> files = Files.walk(c.root)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) && Cluster.cinum(p) == cinum
            && Boolean.parseBoolean(c.attrs(p).getProperty("table")) && c.cid(p) == cid) {
          return p;
        }
      }
    }
    throw new Cluster.Fail(2);
  }

  /** The reply's bytes; empty when the operation failed, so the caller sees err, not a null reply. */
  static byte[] reply(MessageLite m) {
    return m == null ? new byte[0] : m.toByteArray();
  }

  static <T> int find(List<T> list, Predicate<T> p) {
    for (int i = 0; i < list.size(); i++) {
      if (p.test(list.get(i))) {
        return i;
      }
    }
    return -1;
  }

  /** The index found; ENOENT for none. */
  static int found(int i) throws Cluster.Fail {
    if (i < 0) {
      throw new Cluster.Fail(2);
    }
    return i;
  }

  /** EINVAL for a description without a cluster or table, EEXIST for one there already. */
  static void mayAdd(boolean complete, int found) throws Cluster.Fail {
    if (!complete) {
      throw new Cluster.Fail(22);
    }
    if (found >= 0) {
      throw new Cluster.Fail(17);
    }
  }

  static Common.FidMsg fid(OpenTable table, int uniq) throws IOException {
    return Common.FidMsg.newBuilder().setCid(table.cluster.cid(table.path))
        .setCinum(Cluster.cinum(table.path)).setUniq(uniq).build();
  }

  static ByteString newUuid() {
    UUID u = UUID.randomUUID();
    return ByteString.copyFrom(ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
        .putLong(u.getLeastSignificantBits()).array());
  }

  /** The expressions with those of the access types in changes replaced or added. */
  static List<Dbserver.AccessControlExpression> merge(List<Dbserver.AccessControlExpression> aces,
      List<Dbserver.AccessControlExpression> changes) {
    Map<Dbserver.DBAccessType, Dbserver.AccessControlExpression> byType =
        new LinkedHashMap<Dbserver.DBAccessType, Dbserver.AccessControlExpression>();
    for (Dbserver.AccessControlExpression a : aces) {
      byType.put(a.getAccessType(), a);
    }
    for (Dbserver.AccessControlExpression a : changes) {
      byType.put(a.getAccessType(), a);
    }
    return new ArrayList<Dbserver.AccessControlExpression>(byType.values());
  }

  static Dbserver.ColumnFamilyScanResponse families(Standin.Table.Builder t, boolean withAces) {
    Dbserver.ColumnFamilyScanResponse.Builder r =
        Dbserver.ColumnFamilyScanResponse.newBuilder().setVersion(t.getSchemaVersion());
    for (Dbserver.ColumnFamilyAttr f : t.getFamiliesList()) {
      r.addCfAttrList(withAces ? f : f.toBuilder().clearAces().build());
    }
    return r.build();
  }

  static int family(Standin.Table.Builder t, String name) {
    return find(t.getFamiliesList(), f -> f.getSchFamily().getName().equals(name));
  }

  /** The first key of the tablet: the end key of the one before it. */
  static byte[] startKey(Standin.Table.Builder t, int tablet) {
    return tablet == 0 ? new byte[0] : t.getTablets(tablet - 1).getEndKey().toByteArray();
  }

  /**
   * The key halfway between start and end (an empty end is the end of the key space), keys read
   * as fractions of base 256; null when no key lies between them.
   */
  static byte[] splitKey(byte[] start, byte[] end) {
    int n = Math.max(start.length, end.length) + 1;
    BigInteger s = new BigInteger(1, Arrays.copyOf(start, n));
    BigInteger e = end.length == 0 ? BigInteger.ONE.shiftLeft(8 * n) : new BigInteger(1, Arrays.copyOf(end, n));
    BigInteger mid = s.add(e).shiftRight(1);
    if (mid.equals(s)) {
      return null;
    }
    byte[] b = mid.toByteArray();
    byte[] key = new byte[n];
    int len = Math.min(n, b.length);
    System.arraycopy(b, b.length - len, key, n - len, len);
    for (len = n; key[len - 1] == 0; len--) {
    }
    return Arrays.copyOf(key, len);
  }
}
