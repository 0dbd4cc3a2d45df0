package com.galvitor.fs.jni;

/**
 * A read of one row; the native get call fills its result. A null rowConstraint asks for every
 * family and the newest version of each column.
 */
public class MapRGet
{
  public byte[] key;
  public MapRRowConstraint rowConstraint;
  /**
   * Made up front so the native call can fill it in place; a reused MapRGet keeps its last result.
   */
  public MapRResult result = new MapRResult();

  public MapRGet(byte[] key, MapRRowConstraint rowConstraint)
  {
    this.key = key;
    this.rowConstraint = rowConstraint;
  }

  public MapRResult getResult()
  {
    return result;
  }
}
