/*
 * Stand-in for the native table library (the natives of com.galvitor.fs.jni.MapRTableTools,
 * reached through stubs/native/tabletools.c): each method works on the table of a handle that
 * ClientNatives.opentable gave, through Tables, and on its rows through Rows. A table handle
 * buffers the puts sent without sync until a flush (FlushPuts, a flushing call, or its close).
 * Scanners and bulk loaders are handles too. Where a native's declared parameter names disagree
 * with what its callers pass, the parameters here are named after what the callers pass. The
 * natives returning an int return 0, or the errno they failed with.
 */
package com.galvitor.standin;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.galvitor.fs.jni.MapRConstants.ErrorValue;
import com.galvitor.fs.jni.MapRConstants.PutConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRRowConstraint;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.standin.proto.Standin;
import com.google.protobuf.ByteString;

public class TableNatives {
  /** An open scanner: the rows it may give and the key of the last row it went past. */
  static class Scanner {
    final ByteString stop;
    final MapRRowConstraint rc;
    ByteString from;
    boolean started;

    Scanner(MapRScan scan) {
      from = scan.startRow == null ? ByteString.EMPTY : ByteString.copyFrom(scan.startRow);
      stop = scan.stopRow == null ? ByteString.EMPTY : ByteString.copyFrom(scan.stopRow);
      rc = scan.rowConstraint;
    }
  }

  /** An open bulk load: the rows appended, which go into the table when it closes. */
  static class BulkLoader {
    final List<Rows.Mutation> rows = new ArrayList<Rows.Mutation>();
  }

  /** Runs op on the table of the handle: 0, or the errno it failed with. */
  private static int run(long tablePtr, Tables.Op<?> op) {
    ErrorValue err = new ErrorValue();
    Tables.on(tablePtr, err, op);
    return err.error;
  }

  /** Runs op as run does, when flush after the buffered puts went in. */
  private static int run(long tablePtr, boolean flush, Tables.Op<?> op) {
    int err = flush ? FlushPuts(0, tablePtr) : 0;
    return err != 0 ? err : run(tablePtr, op);
  }

  /** The object of the handle if it is of the kind; EBADF otherwise. */
  private static <T> T handle(long ptr, Class<T> kind) throws Cluster.Fail {
    Object o = ClientNatives.handles.get(ptr);
    if (!kind.isInstance(o)) {
      throw new Cluster.Fail(9);
    }
    return kind.cast(o);
  }

  /** Applies the puts the table handle buffered (all or, failing, none; they are gone then). */
  public static int FlushPuts(long clientPtr, long tablePtr) {
    return run(tablePtr, (table, t) -> {
      List<Rows.Mutation> ms = new ArrayList<Rows.Mutation>(table.buffered);
      table.buffered.clear();
      Rows.apply(t, ms);
      return null;
    });
  }

  /**
   * Applies the puts and deletes (the kind is each MapRPut's type) at once when sync, else
   * buffers them. The callers pass block, sync and rowMut where the declaration names isFlush,
   * isAsync and isBuffered; each call's mutations go in together, so a row mutation is whole,
   * and there is nothing to wait for.
   */
  public static int PutOrDeleteRPC(long clientPtr, long tablePtr, MapRPut[] puts, boolean block, boolean sync,
      boolean rowMut) {
    List<Rows.Mutation> ms = Rows.of(puts, System.currentTimeMillis());
    return run(tablePtr, (table, t) -> {
      if (sync) {
        Rows.apply(t, ms);
      } else {
        table.buffered.addAll(ms);
      }
      return null;
    });
  }

  /** Fills each get's result with the cells of its row that its constraint asks for. */
  public static int GetRPC(long clientPtr, long tablePtr, MapRGet[] gets, boolean flush) {
    return run(tablePtr, flush, (table, t) -> {
      for (MapRGet g : gets) {
        ByteString key = ByteString.copyFrom(g.key);
        Rows.encode(g.result, key, Rows.select(Rows.cells(t, key), g.rowConstraint));
      }
      return null;
    });
  }

  /** Adds each amount to its counter cell, at the server's time; EINVAL for a cell not 8 bytes long. */
  public static int IncrementRPC(long clientPtr, long tablePtr, MapRIncrement incr, boolean flush) {
    long now = System.currentTimeMillis();
    return run(tablePtr, flush, (table, t) -> {
      byte[][] values = new byte[incr.families.length][];
      for (int i = 0; i < values.length; i++) {
        ByteString cur = Rows.latest(t, incr.key, incr.families[i], incr.columns[i]);
        if (cur != null && cur.size() != 8) {
          throw new Cluster.Fail(22);
        }
        long v = cur == null ? 0 : cur.asReadOnlyByteBuffer().getLong();
        values[i] = ByteBuffer.allocate(8).putLong(v + incr.amounts[i]).array();
      }
      Rows.apply(t, Rows.of(new MapRPut[] { new MapRPut(incr.key, PutConstants.TYPE_PUT_ROW, incr.families, incr.columns, values,
          null) }, now));
      return null;
    });
  }

  /**
   * Writes each cell's value appended to the column's newest one. The caller passes needResult
   * and flush where the declaration names flush and returnResult; MapRPut has no field for a
   * result, so none is given.
   */
  public static int AppendRPC(long clientPtr, long tablePtr, MapRPut put, boolean needResult, boolean flush) {
    long now = System.currentTimeMillis();
    return run(tablePtr, flush, (table, t) -> {
      byte[][] values = new byte[put.families.length][];
      for (int i = 0; i < values.length; i++) {
        ByteString cur = Rows.latest(t, put.key, put.families[i], put.columns[i]);
        values[i] = (cur == null ? ByteString.EMPTY : cur).concat(ByteString.copyFrom(put.values[i])).toByteArray();
      }
      Rows.apply(t, Rows.of(new MapRPut[] { new MapRPut(put.key, put.type, put.families, put.columns, values,
          put.timestamps) }, now));
      return null;
    });
  }

  /** The stand-in hands out no arenas, so there is nothing to free. */
  public static int FreeArena(long clientPtr, long tablePtr, long arenaPtr) {
    return 0;
  }

  /**
   * Applies put (a put or a delete, as its type says) when the newest value of the column
   * (cfId, qualifier) of the row equals value (for a null value: when there is none), and sets
   * put.status to 1 then, else 0. The caller passes useCf where the declaration names isDelete;
   * without it the column is looked for in the table's first family.
   */
  public static int CheckAndPutOrDeleteRPC(long clientPtr, long tablePtr, byte[] row, boolean useCf, int cfId,
      byte[] qualifier, byte[] value, MapRPut put, boolean flush) {
    List<Rows.Mutation> ms = Rows.of(new MapRPut[] { put }, System.currentTimeMillis());
    ErrorValue err = new ErrorValue();
    err.error = flush ? FlushPuts(clientPtr, tablePtr) : 0;
    Boolean applied = err.error != 0 ? null : Tables.on(tablePtr, err, (table, t) -> {
      if (!useCf && t.getFamiliesCount() == 0) {
        throw new Cluster.Fail(2);
      }
      ByteString cur = Rows.latest(t, row, useCf ? cfId : t.getFamilies(0).getSchFamily().getId(), qualifier);
      if (value == null ? cur != null : cur == null || !cur.equals(ByteString.copyFrom(value))) {
        return false;
      }
      Rows.apply(t, ms);
      return true;
    });
    put.status = applied != null && applied ? 1 : 0;
    return err.error;
  }

  /** The rows of the table from startRow up to (not with) stopRow, as the scan's constraint reads them. */
  public static int ScanNext(long clientPtr, long tablePtr, long scannerPtr, int numRows, MapRResult[] results) {
    return run(tablePtr, (table, t) -> {
      Scanner s = handle(scannerPtr, Scanner.class);
      int i = Rows.find(t, s.from);
      i = i < 0 ? -i - 1 : s.started ? i + 1 : i;
      for (int n = 0; i < t.getRowsCount() && n < numRows; i++) {
        Standin.Row row = t.getRows(i);
        if (!s.stop.isEmpty() && Rows.UNSIGNED.compare(row.getKey(), s.stop) >= 0) {
          break;
        }
        s.from = row.getKey();
        s.started = true;
        List<Standin.Cell> cells = Rows.select(row.getCellsList(), s.rc);
        if (!cells.isEmpty()) {
          Rows.encode(results[n++], row.getKey(), cells);
        }
      }
      return null;
    });
  }

  public static int ScannerClose(long clientPtr, long tablePtr, long scannerPtr) {
    return run(tablePtr, (table, t) -> {
      handle(scannerPtr, Scanner.class);
      return ClientNatives.handles.remove(scannerPtr);
    });
  }

  /** The stand-in's scanners hold no buffers between calls. */
  public static int ScannerClearOldBuffer(long clientPtr, long tablePtr, long scannerPtr) {
    return run(tablePtr, (table, t) -> handle(scannerPtr, Scanner.class));
  }

  /**
   * A scanner over the rows of the scan; 0 for a scan with a filter, which the stand-in does not
   * read. batch and caching are not looked at: rows come whole, as many as ScanNext is asked for.
   */
  public static long GetScanner(long clientPtr, long tablePtr, MapRScan scan) {
    if ((scan.shouldFlush && FlushPuts(clientPtr, tablePtr) != 0) || (scan.filter != null && scan.filter.length > 0)) {
      return 0;
    }
    Long id = Tables.on(tablePtr, null, (table, t) -> ClientNatives.add(new Scanner(scan)));
    return id == null ? 0 : id;
  }

  /** A bulk loader for the table, when the caller passes the table's uuid (where the declaration names options); else 0. */
  public static long GetBulkLoader(long clientPtr, long tablePtr, byte[] tableUuid) {
    Long id = Tables.on(tablePtr, null, (table, t) ->
        t.getUuid().equals(ByteString.copyFrom(tableUuid)) ? ClientNatives.add(new BulkLoader()) : 0L);
    return id == null ? 0 : id;
  }

  public static int BulkLoaderAppend(long clientPtr, long tablePtr, long loaderPtr, MapRPut[] puts) {
    List<Rows.Mutation> ms = Rows.of(puts, System.currentTimeMillis());
    return run(tablePtr, (table, t) -> handle(loaderPtr, BulkLoader.class).rows.addAll(ms));
  }

  /** Puts the rows appended into the table. */
  public static int BulkLoaderClose(long clientPtr, long tablePtr, long loaderPtr) {
    return run(tablePtr, (table, t) -> {
      Rows.apply(t, handle(loaderPtr, BulkLoader.class).rows);
      return ClientNatives.handles.remove(loaderPtr);
    });
  }

  /**
   * The column families as a ColumnFamilyScanResponse when the table's schema is newer than the
   * version the caller has (the caller passes its version where the declaration names handle);
   * null otherwise.
   */
  public static byte[] GetSchema(long clientPtr, long tablePtr, long version) {
    return Tables.on(tablePtr, null, (table, t) ->
        Long.compareUnsigned(t.getSchemaVersion(), version) > 0 ? Tables.families(t, true).toByteArray() : null);
  }

  public static String GetColumnFamilyName(long clientPtr, long tablePtr, int cfId, ErrorValue err) {
    return Tables.on(tablePtr, err, (table, t) -> t.getFamilies(
        Tables.found(Tables.find(t.getFamiliesList(), f -> f.getSchFamily().getId() == cfId))).getSchFamily().getName());
  }

  public static int GetColumnFamilyId(long clientPtr, long tablePtr, String cfName, ErrorValue err) {
    Integer id = Tables.on(tablePtr, err, (table, t) -> t.getFamilies(Tables.found(Tables.family(t, cfName)))
        .getSchFamily().getId());
    return id == null ? 0 : id;
  }
}
