/*
 * Stand-in for the native table library (the natives of com.galvitor.fs.jni.MapRTableTools,
 * reached through stubs/native/tabletools.c): each method works on the table of a handle that
 * ClientNatives.opentable gave, through Tables.
 */
package com.galvitor.standin;

import com.galvitor.fs.jni.MapRConstants.ErrorValue;

public class TableNatives {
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
