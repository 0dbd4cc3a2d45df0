package com.galvitor.fs.jni;

/**
 * A mutation of one row, put or delete, handed to the native table calls. type is one of
 * MapRConstants.PutConstants. The cells are parallel arrays, one entry per cell: a put (or an
 * append) writes values[i] into the column columns[i] of the family families[i]; a delete of
 * cells removes the versions of those columns up to timestamps[i]; a delete of the row needs no
 * cells. timestamps may be null: a put then takes the server's time, a delete every version.
 */
public class MapRPut
{
  public byte[] key;
  public byte type;
  public int[] families;
  public byte[][] columns;
  public byte[][] values;
  /**
   * When present, one timestamp per cell.
   */
  public long[] timestamps;

  /** Set by the native check-and-mutate call: 1 when the check matched and the mutation ran. */
  public int status;

  public MapRPut(byte[] key, byte type)
  {
    // A mutation without cells, such as a whole-row delete: empty arrays, no values or timestamps.
    this(key, type, new int[0], new byte[0][], null, null);
  }

  public MapRPut(byte[] key, byte type, int[] families, byte[][] columns, byte[][] values, long[] timestamps)
  {
    this.key = key;
    this.type = type;
    this.families = families;
    this.columns = columns;
    this.values = values;
    this.timestamps = timestamps;
  }
}
