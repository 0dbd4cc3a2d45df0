/*
 * Walks a table's tablet descriptors, which the file system returns in batches starting from a
 * key. next yields one descriptor at a time and nextSet a whole batch. When a batch is used up,
 * the end key of its last descriptor starts the next lookup. An empty end key or an empty batch
 * ends the walk with null.
 */
package com.galvitor.fs;

import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;

public class MapRTabletScanner {
  private static final Log LOG = LogFactory.getLog(MapRTabletScanner.class);
  private static final byte[] EMPTY_KEY = new byte[0];
  
  private Path tablePath;
  private Dbserver.TabletLookupResponse lookupResp;
  private MapRFileSystem fs_;
  private int size;
  private int idx;

  public MapRTabletScanner(MapRFileSystem fs, Path tableURI, byte[] startKey)
      throws IOException {
    tablePath = tableURI;
    fs_ = fs;
    idx = 0;
    lookupResp = fs_.getTablets(tablePath, startKey);
    size = lookupResp.getDescCount();
  }
  
  public MapRTabletScanner(MapRFileSystem fs, Path tableURI)
      throws IOException {
    tablePath = tableURI;
    fs_ = fs;
    idx = 0;
    lookupResp = fs_.getTablets(tablePath, EMPTY_KEY);
    size = lookupResp.getDescCount();
  }
  
  /**
   * A null or empty end key marks the table's last tablet.
   */
  private boolean isEndKey(byte[] key) {
    if (key == null || key.length == 0) return true;
    return false;
  }

  public Dbserver.TabletDesc next() throws IOException {
    if (idx >= size) {
      if (size == 0) { // Empty tablet lookup?
        return null;
      }
      byte[] lastKey = lookupResp.getDesc(size - 1).getEndKey().toByteArray();
      if (isEndKey(lastKey)) {
        return null;
      }
      idx = 0;
      lookupResp = fs_.getTablets(tablePath, lastKey);
      size = lookupResp.getDescCount();
      // The recursion ends either in a descriptor or, if the new lookup is empty, in null.
      return next();
    }
    return lookupResp.getDesc(idx++);
  }

  public List<Dbserver.TabletDesc> nextSet() throws IOException {
    if (idx >= size) {
      if (size == 0) { // Empty tablet lookup?
        return null;
      }
      byte[] lastKey = lookupResp.getDesc(size - 1).getEndKey().toByteArray();
      if (isEndKey(lastKey)) {
        return null;
      }
      idx = 0;
      lookupResp = fs_.getTablets(tablePath, lastKey);
      size = lookupResp.getDescCount();
      return nextSet();
    }
    // Marking the whole batch consumed makes the next call fetch the following one.
    idx += size;
    return lookupResp.getDescList();
  };
  
  public int getTotal() {
    return lookupResp.getNumTotalTablets();
  }

  public boolean hasTotal() {
    return lookupResp.hasNumTotalTablets();
  }
}
