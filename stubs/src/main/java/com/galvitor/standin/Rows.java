/*
 * Stand-in for the rows of the table store (see Tables): a table's rows are kept in its
 * Standin.Table message in key order (bytes compared unsigned), the cells of each row by family
 * id, qualifier (unsigned) and newest version first. The store keeps no delete markers: a delete
 * removes the cells it names at once, and a row left without cells goes. A put of a cell at a
 * timestamp the cell already has replaces that version. Reads pick the cells a MapRRowConstraint
 * asks for and encode the row in the format RowColParser decodes (see encode).
 */
package com.galvitor.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.galvitor.fs.jni.MapRConstants.PutConstants;
import com.galvitor.fs.jni.MapRConstants.RowConstants;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRRowConstraint;
import com.galvitor.fs.jni.RowColParser;
import com.galvitor.standin.proto.Standin;
import com.google.protobuf.ByteString;

final class Rows {
  static final Comparator<ByteString> UNSIGNED = (a, b) -> Arrays.compareUnsigned(a.toByteArray(), b.toByteArray());
  static final Comparator<Standin.Cell> CELL_ORDER = (a, b) -> a.getFamily() != b.getFamily()
      ? Integer.compare(a.getFamily(), b.getFamily())
      : !a.getQualifier().equals(b.getQualifier()) ? UNSIGNED.compare(a.getQualifier(), b.getQualifier())
      : Long.compare(b.getTimestamp(), a.getTimestamp());

  /** A mutation as the store applies it: its kind (PutConstants) and its row, timestamps filled in. */
  static class Mutation {
    final byte type;
    final Standin.Row row;

    Mutation(byte type, Standin.Row row) {
      this.type = type;
      this.row = row;
    }
  }

  /** The puts as mutations; a cell without a timestamp takes now, in a delete every version. */
  static List<Mutation> of(MapRPut[] puts, long now) {
    List<Mutation> ms = new ArrayList<Mutation>();
    for (MapRPut p : puts) {
      boolean delete = (p.type & PutConstants.TYPE_ISDELETE_MASK) != 0;
      Standin.Row.Builder row = Standin.Row.newBuilder().setKey(ByteString.copyFrom(p.key));
      for (int i = 0; i < p.families.length; i++) {
        Standin.Cell.Builder c = Standin.Cell.newBuilder().setFamily(p.families[i])
            .setQualifier(ByteString.copyFrom(p.columns[i]))
            .setTimestamp(p.timestamps != null ? p.timestamps[i] : delete ? Long.MAX_VALUE : now);
        row.addCells(delete ? c : c.setValue(ByteString.copyFrom(p.values[i])));
      }
      ms.add(new Mutation(p.type, row.build()));
    }
    return ms;
  }

  /**
   * Applies the mutations in order: a put writes its cells, a delete of cells removes the versions
   * of their columns up to each cell's timestamp, a delete of the row every cell. ENOENT for a
   * cell of a family the table does not have.
   */
  static void apply(Standin.Table.Builder t, List<Mutation> ms) throws Cluster.Fail {
    for (Mutation m : ms) {
      List<Standin.Cell> cells = new ArrayList<Standin.Cell>(cells(t, m.row.getKey()));
      if (m.type == PutConstants.TYPE_DELETE_ROW || m.type == PutConstants.TYPE_DELETE_ROW_ASYNC) {
        cells.clear();
      }
      for (Standin.Cell c : m.row.getCellsList()) {
        Tables.found(Tables.find(t.getFamiliesList(), f -> f.getSchFamily().getId() == c.getFamily()));
        if (c.hasValue()) {
          cells.removeIf(x -> sameColumn(x, c) && x.getTimestamp() == c.getTimestamp());
          cells.add(c);
        } else {
          cells.removeIf(x -> sameColumn(x, c) && x.getTimestamp() <= c.getTimestamp());
        }
      }
      put(t, m.row.getKey(), cells);
    }
  }

  /** The index of the row with the key, or -(the index it would take) - 1. */
  static int find(Standin.Table.Builder t, ByteString key) {
    return Collections.binarySearch(t.getRowsList(), Standin.Row.newBuilder().setKey(key).build(),
        (a, b) -> UNSIGNED.compare(a.getKey(), b.getKey()));
  }

  /** The row's cells; none for a row not there. */
  static List<Standin.Cell> cells(Standin.Table.Builder t, ByteString key) {
    int i = find(t, key);
    return i < 0 ? Collections.<Standin.Cell>emptyList() : t.getRows(i).getCellsList();
  }

  /** Sets the row's cells; a row without cells goes. */
  static void put(Standin.Table.Builder t, ByteString key, List<Standin.Cell> cells) {
    cells.sort(CELL_ORDER);
    Standin.Row row = Standin.Row.newBuilder().setKey(key).addAllCells(cells).build();
    int i = find(t, key);
    if (i >= 0 && cells.isEmpty()) {
      t.removeRows(i);
    } else if (i >= 0) {
      t.setRows(i, row);
    } else if (!cells.isEmpty()) {
      t.addRows(-i - 1, row);
    }
  }

  /** Drops the cells of a family, which goes from the table. */
  static void dropFamily(Standin.Table.Builder t, int family) {
    for (int i = t.getRowsCount() - 1; i >= 0; i--) {
      List<Standin.Cell> cells = new ArrayList<Standin.Cell>(t.getRows(i).getCellsList());
      if (cells.removeIf(c -> c.getFamily() == family)) {
        put(t, t.getRows(i).getKey(), cells);
      }
    }
  }

  static boolean sameColumn(Standin.Cell a, Standin.Cell b) {
    return a.getFamily() == b.getFamily() && a.getQualifier().equals(b.getQualifier());
  }

  /** The newest value of the column; null when the row has none. */
  static ByteString latest(Standin.Table.Builder t, byte[] key, int family, byte[] qualifier) {
    Standin.Cell column = Standin.Cell.newBuilder().setFamily(family).setQualifier(ByteString.copyFrom(qualifier)).build();
    for (Standin.Cell c : cells(t, ByteString.copyFrom(key))) {
      if (sameColumn(c, column)) {
        return c.getValue();
      }
    }
    return null;
  }

  /**
   * The cells rc asks for: of its families (all without any), of the columns it names for a
   * family (all when it names none), versions with minStamp <= timestamp < maxStamp, the newest
   * maxVersions of each column. A null rc asks for the newest version of every column.
   */
  static List<Standin.Cell> select(List<Standin.Cell> cells, MapRRowConstraint rc) {
    List<Standin.Cell> out = new ArrayList<Standin.Cell>();
    int taken = 0;
    for (int i = 0; i < cells.size(); i++) {
      Standin.Cell c = cells.get(i);
      if (i == 0 || !sameColumn(cells.get(i - 1), c)) {
        taken = 0;
      }
      if (rc == null ? taken < RowConstants.DEFAULT_MAX_VERSIONS
          : taken < rc.maxVersions && c.getTimestamp() >= rc.minStamp && c.getTimestamp() < rc.maxStamp && wanted(rc, c)) {
        out.add(c);
        taken++;
      }
    }
    return out;
  }

  private static boolean wanted(MapRRowConstraint rc, Standin.Cell c) {
    if (rc.numFamilies == 0) {
      return true;
    }
    for (int f = 0, col = 0; f < rc.numFamilies; f++) {
      int n = rc.numColumns == 0 ? 0 : rc.columnsPerFamily[f];
      if (rc.families[f] == c.getFamily()) {
        for (int k = col; k < col + n; k++) {
          if (Arrays.equals(rc.columns[k], c.getQualifier().toByteArray())) {
            return true;
          }
        }
        return n == 0;
      }
      col += n;
    }
    return false;
  }

  /**
   * Encodes the row into r as MapRResult.DecodeByteBuf reads it: the key, then a block per family
   * (familyOffsets, cfIds), each with a FIELD record per column followed by the column's versions,
   * newest first, the last flagged (see RowColParser). No cells give an empty r.
   */
  static void encode(MapRResult r, ByteString key, List<Standin.Cell> cells) {
    r.isDelete = false;
    r.bufSize = 0;
    if (cells.isEmpty()) {
      return;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(key.toByteArray(), 0, key.size());
    List<Integer> offsets = new ArrayList<Integer>();
    List<Integer> ids = new ArrayList<Integer>();
    for (int i = 0; i < cells.size(); i++) {
      Standin.Cell c = cells.get(i);
      if (i == 0 || cells.get(i - 1).getFamily() != c.getFamily()) {
        offsets.add(out.size());
        ids.add(c.getFamily());
      }
      if (i == 0 || !sameColumn(cells.get(i - 1), c)) {
        out.write(RowColParser.FIELD_TAG);
        le(out, c.getQualifier().size(), 2);
        out.write(c.getQualifier().toByteArray(), 0, c.getQualifier().size());
      }
      int n = c.getValue().size();
      int prefix = n <= 0xff ? 1 : n <= 0xffff ? 2 : 4;
      RowColParser.ValType type = prefix == 1 ? RowColParser.ValType.kRowColBinary8
          : prefix == 2 ? RowColParser.ValType.kRowColBinary16 : RowColParser.ValType.kRowColBinary32;
      boolean last = i + 1 == cells.size() || !sameColumn(c, cells.get(i + 1));
      out.write((type.ordinal() + 2) | (last ? RowColParser.LAST_FLAG : 0));
      le(out, c.getTimestamp(), 8);
      le(out, n, prefix);
      out.write(c.getValue().toByteArray(), 0, n);
    }
    r.bufBytes = out.toByteArray();
    r.bufSize = r.bufBytes.length;
    r.keyLength = key.size();
    r.familyOffsets = offsets.stream().mapToInt(Integer::intValue).toArray();
    r.cfIds = ids.stream().mapToInt(Integer::intValue).toArray();
  }

  /** The n low bytes of v, little-endian. */
  private static void le(ByteArrayOutputStream out, long v, int n) {
    for (int i = 0; i < n; i++) {
      out.write((int) (v >>> (8 * i)));
    }
  }
}
