package com.galvitor.fs.jni;

/**
 * One chunk of a file (or the file's primary fid), as the native getBlockInfo call returns it.
 */
public class JNIBlockLocation
{
  /**
   * offset and length are byte positions in the file, as BlockLocation takes them.
   */
  public long offset;
  public long length;
  public String[] names;    // host:port of each server holding the chunk
  public String[] hosts;
  public int cid;
  public int cinum;
  public int uniq;
  public String master;     // host of the chunk's master copy
  public long numDiskBlocks;
}
