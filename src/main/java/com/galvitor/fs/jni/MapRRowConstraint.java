/*
 * Public-field record of families, columns, a version limit and a timestamp range, carried inside
 * MapRScan as rowConstraint.
 */
package com.galvitor.fs.jni;

public class MapRRowConstraint
{
  public int[] families;
  public int[] columnsPerFamily;
  public byte[][] columns;
  public int numFamilies;
  public int numColumns;
  public int maxVersions;
  public long minStamp;
  public long maxStamp;
}
