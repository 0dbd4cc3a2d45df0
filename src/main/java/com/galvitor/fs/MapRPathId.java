package com.galvitor.fs;

import org.apache.hadoop.fs.PathId;

/**
 * The id of a path: its fid and the addresses of the servers holding it.
 */
public class MapRPathId implements PathId {
  private String fid;
  private long[] ips;

  @Override
  public String getFid() {
    return fid;
  }

  @Override
  public long[] getIPs() {
    return ips;
  }

  @Override
  public String toString() {
    // Only the fid is printed, not the addresses.
    return "fid: " + fid;
  }
}
