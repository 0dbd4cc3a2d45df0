package com.galvitor.fs;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;

/**
 * The output stream the file system hands out, over a MapRFsOutStream (which keeps its own
 * statistics).
 */
public class MapRFsDataOutputStream extends FSDataOutputStream {

  public MapRFsDataOutputStream(MapRFsOutStream out) throws IOException {
    // No FileSystem statistics are passed, so the stream's own counts are the only ones.
    super(out, null);
  }
}
