/*
 * Carries one chunk's location from the native getBlockInfo result into Hadoop's BlockLocation,
 * adding the chunk's fid parts, its master host and its disk block count; getLocation converts a
 * whole native array element by element, keeping order and length.
 */
package com.galvitor.fs;

import org.apache.hadoop.fs.BlockLocation;

import com.galvitor.fs.jni.JNIBlockLocation;

/**
 * A block location that also names the chunk's fid, its master server and the disk blocks it
 * takes.
 */
public class MapRBlockLocation extends BlockLocation {
  private final int cid;
  private final int cinum;
  private final int uniq;
  private final String master;
  private final long numDiskBlocks;

  MapRBlockLocation(JNIBlockLocation loc) {
    super(loc.names, loc.hosts, loc.offset, loc.length);
    this.cid = loc.cid;
    this.cinum = loc.cinum;
    this.uniq = loc.uniq;
    this.master = loc.master;
    this.numDiskBlocks = loc.numDiskBlocks;
  }

  /**
   * A null native array gives null rather than an empty array, so callers must check for it before
   * iterating.
   */
  public static MapRBlockLocation[] getLocation(JNIBlockLocation[] locs) {
    if (locs == null) {
      return null;
    }
    MapRBlockLocation[] result = new MapRBlockLocation[locs.length];
    for (int i = 0; i < locs.length; i++) {
      result[i] = new MapRBlockLocation(locs[i]);
    }
    return result;
  }

  public int getCid() { return cid; }

  public int getCinum() { return cinum; }

  public int getUniq() { return uniq; }

  public String getMaster() { return master; }

  public long getNumDiskBlocks() { return numDiskBlocks; }
}
