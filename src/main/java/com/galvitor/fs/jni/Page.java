package com.galvitor.fs.jni;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * One 8 KiB page of a file: the buffer the native read and write calls fill and drain, the
 * part of it that holds data, and its state in the read cache (invalid, filling or valid).
 */
public class Page
{
  private static final int INVALID = 0;
  private static final int FILLING = 1;
  private static final int VALID = 2;

  /**
   * Example: offset 20000 gives page 2, whose data starts at 16384.
   */
  public long pageId;           // file offset >> 13
  public InodeAttributes iattr; // the file the page belongs to
  public int ref;
  public boolean dirty;
  /**
   * validStart and validLen give the part of bbuf that holds data; invalidate resets both to 0.
   */
  public int validStart;
  public int validLen;
  public Page hnext;            // next page in the cache's hash chain
  public Condition cv;          // signalled when a fill ends; cache pages only
  public ByteBuffer bbuf;
  private int state;

  /**
   * A cache page gets a condition of the given lock to wait on while another reader fills it.
   * There is no shared memory here, so allocateFromShm gives the same direct buffer.
   */
  public Page(Lock lock, boolean allocateFromShm, int size, boolean isCachePage)
  {
    // Direct, so the native calls can read and write it without a copy.
    bbuf = ByteBuffer.allocateDirect(size);
    // Without a lock, a cache page gets no condition.
    if (isCachePage && lock != null) {
      cv = lock.newCondition();
    }
    state = INVALID;
  }

  public void invalidate()
  {
    state = INVALID;
    validStart = 0;
    validLen = 0;
  }

  public boolean valid()
  {
    return state == VALID;
  }

  public boolean invalid()
  {
    return state == INVALID;
  }

  public boolean filling()
  {
    return state == FILLING;
  }

  public void setFilling()
  {
    state = FILLING;
  }

  public void setValid()
  {
    state = VALID;
  }

  public boolean eq(InodeAttributes attr, long id)
  {
    // Compares the file by identity: two InodeAttributes with the same fid count as different
    // files here.
    return iattr == attr && pageId == id;
  }

  public boolean eq(Page p)
  {
    return eq(p.iattr, p.pageId);
  }

  public void releaseStorage()
  {
    // Any later use of bbuf fails, so the page must not be read or written after this.
    bbuf = null;
  }

  @Override
  public String toString()
  {
    return "Page[id " + pageId + ", fid " + iattr + ", ref " + ref + ", state " + state
        + ", valid " + validStart + "+" + validLen + (dirty ? ", dirty" : "") + "]";
  }
}
