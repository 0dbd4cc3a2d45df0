package com.galvitor.fs.jni;

/**
 * Attributes of an open file or table, filled by the native open and getAttrs calls.
 */
public class InodeAttributes
{
  public long filePtr;    // handle of the open file; 0 when the open failed
  public long filesize;
  public long chunksize;
  public boolean compress;
  public int cid;
  public int cinum;
  public int uniq;

  /** The fid, cid.cinum.uniq. */
  @Override
  public String toString()
  {
    // Example: cid 2049, cinum 32, uniq 65536 print as 2049.32.65536.
    return cid + "." + cinum + "." + uniq;
  }
}
