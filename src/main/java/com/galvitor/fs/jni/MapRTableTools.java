/*
 * Static native calls for table data, each keyed by a client handle and a table handle. Writes go
 * through PutOrDeleteRPC, AppendRPC, IncrementRPC and CheckAndPutOrDeleteRPC, and FlushPuts sends
 * buffered puts. GetScanner returns a long that ScanNext, ScannerClearOldBuffer and ScannerClose
 * take as scannerPtr, and GetBulkLoader likewise returns the loaderPtr for BulkLoaderAppend and
 * BulkLoaderClose. Column family names and ids are translated both ways by GetColumnFamilyName and
 * GetColumnFamilyId.
 */
package com.galvitor.fs.jni;

public class MapRTableTools
{
  public static native int FlushPuts(long clientPtr, long tablePtr);

  public static native int PutOrDeleteRPC(long clientPtr, long tablePtr, MapRPut[] puts, boolean isFlush, boolean isAsync, boolean isBuffered);

  public static native int GetRPC(long clientPtr, long tablePtr, MapRGet[] gets, boolean flush);

  public static native int IncrementRPC(long clientPtr, long tablePtr, MapRIncrement increment, boolean flush);

  public static native int AppendRPC(long clientPtr, long tablePtr, MapRPut put, boolean flush, boolean returnResult);

  public static native int FreeArena(long clientPtr, long tablePtr, long arenaPtr);

  public static native int CheckAndPutOrDeleteRPC(long clientPtr, long tablePtr, byte[] row, boolean isDelete, int cfId, byte[] qualifier, byte[] value, MapRPut put, boolean flush);

  /**
   * Asks for up to numRows rows into results; each MapRResult holds raw cells until its
   * DecodeByteBuf unpacks them.
   */
  public static native int ScanNext(long clientPtr, long tablePtr, long scannerPtr, int numRows, MapRResult[] results);

  public static native int ScannerClose(long clientPtr, long tablePtr, long scannerPtr);

  public static native int ScannerClearOldBuffer(long clientPtr, long tablePtr, long scannerPtr);

  public static native long GetScanner(long clientPtr, long tablePtr, MapRScan scan);

  public static native long GetBulkLoader(long clientPtr, long tablePtr, byte[] options);

  public static native int BulkLoaderAppend(long clientPtr, long tablePtr, long loaderPtr, MapRPut[] puts);

  public static native int BulkLoaderClose(long clientPtr, long tablePtr, long loaderPtr);

  public static native byte[] GetSchema(long clientPtr, long tablePtr, long handle);

  public static native String GetColumnFamilyName(long clientPtr, long tablePtr, int cfId, MapRConstants.ErrorValue err);

  public static native int GetColumnFamilyId(long clientPtr, long tablePtr, String cfName, MapRConstants.ErrorValue err);
}
