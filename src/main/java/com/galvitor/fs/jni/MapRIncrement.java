package com.galvitor.fs.jni;

/**
 * Counter increments on one row, handed to the native increment call: amounts[i] is added to the
 * column columns[i] of the family families[i]. A counter cell holds an 8-byte big-endian long; a
 * missing one counts as 0.
 */
public class MapRIncrement
{
  public byte[] key;
  public int[] families;
  public byte[][] columns;
  public long[] amounts;

  /**
   * The three arrays must be the same length; entry i of each forms one increment.
   */
  public MapRIncrement(byte[] key, int[] families, byte[][] columns, long[] amounts)
  {
    this.key = key;
    this.families = families;
    this.columns = columns;
    this.amounts = amounts;
  }
}
