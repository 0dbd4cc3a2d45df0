package com.galvitor.fs.jni;

/**
 * A read of one row; the native get call fills its result.
 */
public class MapRGet
{
  public MapRResult result = new MapRResult();

  public MapRResult getResult()
  {
    return result;
  }
}
