/*
 * Public-field description of a table scan, handed to MapRTableTools.GetScanner: row range,
 * rowConstraint, batch and caching sizes, an encoded filter and a flush-on-read flag.
 */
package com.galvitor.fs.jni;

public class MapRScan
{
  public byte[] startRow;
  public byte[] stopRow;
  public MapRRowConstraint rowConstraint;
  public int batch;
  public int caching;
  public byte[] filter;
  public boolean shouldFlush;

  public byte[] getFilter()
  {
    return this.filter;
  }

  public void setFilter(byte[] filter)
  {
    this.filter = filter;
  }

  public void setFlushOnRead(boolean val)
  {
    this.shouldFlush = val;
  }

  public boolean shouldFlushOnRead()
  {
    return this.shouldFlush;
  }
}
