package com.galvitor.fs;

import org.apache.hadoop.fs.FSDataInputStream;

/**
 * The input stream the file system hands out, over a MapRFsInStream.
 */
public class MapRFsDataInputStream extends FSDataInputStream {

  /** Advice on how a range of the file will be used. */
  public enum FadviseType {
    /**
     * The only advice: the range's cached data is no longer needed.
     */
    FILE_DONTNEED
  }

  public MapRFsDataInputStream(MapRFsInStream in) {
    super(in);
  }
}
