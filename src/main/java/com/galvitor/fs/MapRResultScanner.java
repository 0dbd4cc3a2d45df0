package com.galvitor.fs;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;

import java.io.Closeable;
import java.io.IOException;

/**
 * scannerId_ 0 marks a scanner that failed to open or is already closed; reads then throw.
 */
public class MapRResultScanner implements Closeable {

  public Inode inode_;
  public MapRScan scan_;
  public MapRHTable htable_;
  public long scannerId_;
  private Exception openFailure_;

  public MapRResultScanner(MapRScan scan, Inode inode, MapRHTable htable, long scannerid) {
    scan_ = scan;
    inode_ = inode;
    htable_ = htable;
    scannerId_ = scannerid;
  }

  public MapRResultScanner(MapRScan scan, MapRHTable htable) {
    scan_ = scan;
    htable_ = htable;
    inode_ = htable.getInode();
    try {
      scannerId_ = inode_.getScanner(scan);
      htable.addScanner(this);
    } catch(Exception ex) {
      // scannerId_ stays 0, so later calls report an invalid scanner, caused by this failure.
      openFailure_ = ex;
    }
  }

  public MapRResult nextRow() throws IOException {
    if (scannerId_ == 0) {
      throw new IOException("Invalid or freed scanner object", openFailure_);
    }
    MapRResult[] res = new MapRResult[1];
    res[0] = new MapRResult();
    inode_.scanNext(scannerId_, 1, res);
    return res[0];
  }

  public MapRResult[] nextRows(int nbRows) throws IOException {
    if (scannerId_ == 0) {
      throw new IOException("Invalid or freed scanner object", openFailure_);
    }

    // One preallocated result per requested row; a negative nbRows throws
    // NegativeArraySizeException.
    MapRResult[] res = new MapRResult[nbRows];

    for (int i = 0; i < nbRows; i++) {
      res[i] = new MapRResult();
    }
    inode_.scanNext(scannerId_, nbRows, res);
    return res;
  }

  public void releaseTempMemory() throws IOException {
    if (scannerId_ == 0) {
      return; // Scanner already closed.
    }
    
    inode_.scannerReleaseTempMemory(scannerId_);
  }

  public void close() {
    if (scannerId_ == 0) {
      return;
    }

    // Unregistered first, so tryClose can finish a pending table close when this was the last
    // scanner.
    htable_.removeScanner(this);
    try {
      try {
        inode_.closeScanner(scannerId_);
      } finally {
        // Zeroed even when the native close fails, as the inode has already dropped the scanner;
        // later close calls return at once.
        scannerId_ = 0;
        htable_.tryClose();
      }
    } catch(IOException ex) {
      // No problem, ignore it.
    }
  }
}
