/*
 * Buffers written bytes into pages that the Inode allocates by file position, and hands each page
 * back as dirty once the position leaves it or on sync or close. Both write methods copy data to
 * curPos_ % PageSize in the current page and keep the page's valid range [validStart, validStart +
 * validLen) as one run. seek only moves curPos_. The next write detects a position outside the
 * held page and swaps the page. curPage_, curPos_ and written_ are guarded by the object's
 * monitor, and once close sets inode_ to null, the write methods and the fid and chunk-size
 * getters throw "stream closed".
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRClient;
import com.galvitor.fs.jni.MapRUserInfo;
import com.galvitor.fs.jni.Page;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;

public class MapRFsOutStream extends OutputStream {
  public static final Log LOG = LogFactory.getLog(MapRFsOutStream.class);

  /**
   * Needs inode_ to be non-null, so it works only while the stream is open.
   */
  void pr(String s) {
    LOG.error(Thread.currentThread().getId() + " : " + inode_.filename() + s);
  }

  MapRFsOutStream(long clntPtr, long filePtr, String filename,
      FileSystem.Statistics stats, MapRUserInfo userInfo) throws IOException {
    inode_ = new Inode(clntPtr, filePtr, filename, this,
        LoggerProxy.InodeLogger, userInfo);
    written_ = 0;
    curPos_ = 0;
    curPage_ = null;
    stats_ = stats;
  }

  private void checkClosed() throws IOException {
    if (inode_ == null) {
      throw new IOException("stream closed");
    }
  }

  public String getFidStr() throws IOException {
    checkClosed();
    return inode_.getFidStr();
  }

  public long[] getFidServers() throws IOException {
    checkClosed();
    return inode_.getFidServers();
  }

  public long getChunkSize() throws IOException {
    checkClosed();
    return inode_.getChunkSize();
  }

  /**
   * written_ is an int; if it has wrapped negative it is pinned to Integer.MAX_VALUE, so the
   * result is never negative.
   */
  public synchronized int size() {
    if (written_ < 0) {
      written_ = Integer.MAX_VALUE;
    }
    return written_;
  }

  void dropCurrentPage() throws IOException {
    if (curPage_ != null) {
      Page p = curPage_;
      // The field is cleared before the release, so the stream no longer holds the page it hands
      // back.
      curPage_ = null;
      inode_.releaseDirty(p);
    }
  }

  public synchronized void write(byte b[], int off, int len) throws IOException {
    checkClosed();
    // Each pass writes at most up to the page end; with 8-byte pages, curPos_ 6 and len 5, the
    // first pass writes 2 bytes and the second writes 3 at offset 0 of the next page.
    while (len > 0) {
      if (curPage_ == null || outsideCurrentPage()) {
        dropCurrentPage();
        curPage_ = inode_.allocatePage(curPos_);
      }

      Page p = curPage_;
      int posInPage = (int) (curPos_ % MapRClient.PageSize);
      int lenInPage = MapRClient.PageSize - posInPage;
      if (lenInPage > len)
        lenInPage = len;

      // Writing exactly at validStart + validLen appends; a position past that or before
      // validStart gets a fresh page so the valid range stays contiguous.
      if (p.validLen > 0
          && (posInPage > (p.validStart + p.validLen) || posInPage < p.validStart)) {
        dropCurrentPage();
        curPage_ = inode_.allocatePage(curPos_);
        p = curPage_;
      }

      try {
        p.bbuf.position(posInPage);
        p.bbuf.put(b, off, lenInPage);
      } catch (Exception e) {
        LOG.error("*********** Exception: posInPage: " + posInPage + ", curpos "
            + curPos_ + ", lenInPage " + lenInPage + ", length " + len
            + ", pagedId " + p.pageId + ", validStart " + p.validStart
            + ", validLen " + p.validLen + ", bufOffset " + off
            + ", written_ " + written_ + ", buf.size " + b.length + "\nStack: ");
        e.printStackTrace();
        throw new IOException(e);
      }

      // For example, validStart 2 and validLen 3 (end 5) with a 3-byte write at 4 give newEnd 7
      // and validLen 5.
      if (p.validLen == 0) {
        p.validStart = posInPage;
        p.validLen = lenInPage;
      } else {
        // Skipped region
        if (posInPage > p.validStart + p.validLen || posInPage < p.validStart) {
          // The bytes are already in the buffer, but curPos_, the valid range and the counters
          // stay unchanged.
          pr("Failed to handle non-contiguous write");
          return;
        } else {
          int validEnd = p.validStart + p.validLen;
          int newEnd = posInPage + lenInPage;
          if (newEnd > validEnd) {
            p.validLen = newEnd - p.validStart;
          }
        }
      }

      curPos_ += lenInPage;
      len -= lenInPage;
      off += lenInPage;
      written_ += lenInPage;
      // Statistics are optional; each chunk counts as one write op, so a write that spans two
      // pages counts two.
      if (stats_ != null) {
        stats_.incrementBytesWritten(lenInPage);
        stats_.incrementWriteOps(1);
      }
    }
  }

  public synchronized void write(int bi) throws IOException {
    checkClosed();
    if (curPage_ == null || outsideCurrentPage()) {
      dropCurrentPage();
      curPage_ = inode_.allocatePage(curPos_);
    }
    Page p = curPage_;
    int posInBuf = (int) (curPos_ % MapRClient.PageSize);
    if (p.validLen > 0
        && (posInBuf > (p.validStart + p.validLen) || posInBuf < p.validStart)) {
      dropCurrentPage();
      curPage_ = inode_.allocatePage(curPos_);
      p = curPage_;
    }
    bi &= 0xff;
    // The absolute put leaves the buffer's own position untouched.
    p.bbuf.put(posInBuf, (byte) bi);
    ++curPos_;

    if (p.validLen == 0) {
      p.validStart = posInBuf;
      p.validLen = 1;
    } else {
      // Skipped region
      if (posInBuf > p.validStart + p.validLen || posInBuf < p.validStart) {
        pr("Failed to handle non-contiguous write");
        return;
      } else {
        int validEnd = p.validStart + p.validLen;
        int newEnd = posInBuf + 1;
        if (newEnd > validEnd) {
          p.validLen = newEnd - p.validStart;
        }
      }
    }

    ++written_;
    if (stats_ != null) {
      stats_.incrementBytesWritten(1);
      stats_.incrementWriteOps(1);
    }
  }

  public synchronized void close() throws IOException {
    if (inode_ == null) {
      return;
    }
    // Releasing the dirty page before closing the inode hands over its data first; a second close
    // returns at once.
    dropCurrentPage();
    inode_.close();
    inode_ = null;
  }

  @Override
  public void flush() throws IOException {
    // Data reaches the inode only through page release, sync or close.
    return;
  }

  public void sync() throws IOException {
    Inode ino = null;
    long pos = 0;
    // The page release and position capture happen under the lock, but syncUpto runs after it, so
    // other calls on this stream are not blocked during the sync.
    synchronized (this) {
      if (inode_ != null) {
        dropCurrentPage();
        ino = inode_;
        pos = getPos();
      }
    }
    if (ino != null) {
      ino.syncUpto(pos);
    }
  }

  boolean outsideCurrentPage() {
    // With a log page size of 3 (8-byte pages), pageId 2 covers positions 16 to 23; curPage_ must
    // be non-null.
    long pageOff = curPage_.pageId << MapRClient.LogPageSize;
    return curPos_ < pageOff || curPos_ >= pageOff + MapRClient.PageSize;
  }

  public long getPos() {
    return curPos_;
  }

  public synchronized void seek(long pos) throws IOException {
    if (pos < 0) {
      throw new IOException("Seeking before beginning, file: " + inode_.filename()
          + ", seeking to: " + pos);
    }

    if (curPage_ == null) {
      curPos_ = pos;
      return;
    }
    // The check uses the position before the move; if the new position is outside the page, the
    // next write catches it.
    if (outsideCurrentPage())
      dropCurrentPage();
    curPos_ = pos;
  }

  synchronized void seekToEof() throws IOException {
    // Moves to the inode's current end so that later writes append.
    seek(inode_.eof());
  }

  /**
   * Counts accepted bytes; curPos_ is the absolute file offset, curPage_ is null when no page is
   * held, and a null inode_ means closed.
   */
  private int written_;
  private long curPos_;
  private Page curPage_;
  Inode inode_;
  private FileSystem.Statistics stats_;
}
