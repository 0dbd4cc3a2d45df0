/*
 * Wraps one open file or table handle of the cluster client and carries its I/O: a page-cached
 * read path, a batched write path, and table operations with a row cache for each scanner. Readers
 * call getDataIntoCache. It claims pages from an LRU list and a hash table guarded by cacheLock_,
 * fills the missing ones through readRPC and hands back a referenced page; other readers sleep on
 * each page's condition until the fill ends. Writers take pages from a pool shared by all
 * instances and return them through releaseDirty; every DirtyThreshold pages, or on sync and
 * close, they go to writeRPC and back to the pool. Static registries of open streams and tables
 * let closeAll shut everything, and a failure recorded by markFailed is rethrown by later read and
 * write calls.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.Errno;
import com.galvitor.fs.jni.InodeAttributes;
import com.galvitor.fs.jni.JNILoggerProxy;
import com.galvitor.fs.jni.MapRClient;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.jni.MapRTableTools;
import com.galvitor.fs.jni.MapRUserInfo;
import com.galvitor.fs.jni.Page;
import com.galvitor.fs.jni.ParsedRow;
import com.galvitor.fs.jni.SFid;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.hadoop.fs.PathId;
import org.apache.hadoop.security.AccessControlException;

/**
 * Each constructor picks one role: the table constructor sets htableElem_, the output-stream one
 * dirtyPages_ and outStreamElem_, and the input-stream ones the read cache; fields of the other
 * roles stay null from commonInit.
 */
public final class Inode {

  private JNILoggerProxy       LOG;
  public final static byte []  EMPTY_BYTE_ARRAY = new byte[0];
  /**
   * Upper bound on getAttrs calls in commonInit while the returned size disagrees with
   * attrs_.filesize.
   */
  private static final int     MaxAttrAttempts = 5;
  /**
   * Dirty pages buffered before releaseDirty flushes them, and also the length of dirtyPages_,
   * which never holds more because the count is reset after each copy.
   */
  static final int             DirtyThreshold = 16;
  /**
   * Batch sizes for scanNext: NUM_SCAN_CACHE_INIT for early calls asking for one row, and
   * NUM_SCAN_CACHE once a scanner has been called more than SCAN_THRESH times, which is also the
   * cap on a batch unless the caller needs more.
   */
  static final int             NUM_SCAN_CACHE_INIT = 100;
  static final int             NUM_SCAN_CACHE = 1024;
  static final int             SCAN_THRESH = 4;
  /**
   * Process-wide registries that closeAll drains; List does no locking, so every access
   * synchronizes on the list object itself.
   */
  public static List<Closeable> allInStreams = new List<Closeable>();
  public static List<Closeable> allOutStreams = new List<Closeable>();
  public static List<MapRHTable> allTables = new List<MapRHTable>();
  static CmpPageId             pageCmp_ = new CmpPageId();

  /**
   * Pool of write pages shared by every instance; pages created for it are bound to wpoolLock_ and
   * come back here after each flush.
   */
  static Lock                  wpoolLock_ = new ReentrantLock();
  static PageList              wpoolList_ = new PageList(wpoolLock_);

  /**
   * Pages released dirty but not yet flushed, dirtyPageCount_ of them, guarded by this instance's
   * monitor; totalDirtyPages_ counts pages taken by allocatePage and not yet returned to the pool.
   */
  Page []                      dirtyPages_;
  int                          dirtyPageCount_;
  int                          totalDirtyPages_;
  ListElem<Closeable>          outStreamElem_;
  ListElem<MapRHTable>         htableElem_;
  /**
   * Ensure closeWrite and closeTable clean up once; commonInit sets both true, and only the output
   * and table constructors clear them.
   */
  boolean                      writeClosed_, tableClosed_;
  /**
   * The table constructor sets this before calling commonInit, so commonInit keeps the first
   * attributes it gets for a table without the size check.
   */
  boolean                      isNotRegularFile_ = false;

  // read
  ICache                       cache_;
  /**
   * cacheLock_ guards cache_, lru_ and the state of every page in allPages_; each read page is
   * bound to this lock and signals its cv under it.
   */
  Lock                         cacheLock_;
  PageList                     lru_;
  Page []                      allPages_;

  // scan cache
  HashMap<Long, ScanCacheElem> scan_cache_;
  /**
   * Guards scan_cache_, which maps a scanner id to rows fetched ahead of the caller; sce_freelist_
   * recycles elements of closed scanners, and getScanner creates both on first use.
   */
  Lock                         scan_cache_Lock_;
  ConcurrentLinkedQueue<ScanCacheElem> sce_freelist_;

  /**
   * Client handles passed to every MapRClient and MapRTableTools call; fillPages may replace fileP
   * with a handle returned by the read.
   */
  long                         fileP, clusterP;
  String                       filename_;
  /**
   * Volatile, so a read of attrs_ on another thread sees the object that commonInit stored.
   */
  volatile InodeAttributes     attrs_;
  /**
   * Sticky error code set by markFailed; once nonzero, throwIfFailed throws on every later read or
   * write call.
   */
  private int                  err_;
  ListElem<Closeable>          inStreamElem_;

  MapRUserInfo                 userInfo_;

  /**
   * Rows the server returned beyond what a scanNext caller asked for, plus the number of scanNext
   * calls, which sets the size of the next batch.
   */
  public class ScanCacheElem {
    long                     numScans;
    ArrayDeque<MapRResult>   cachelist;

    public ScanCacheElem(ArrayDeque<MapRResult> list) {
      cachelist = list;
      numScans = 0;
    }
  }

  /**
   * Reuses an element left by a closed scanner or makes one with room for NUM_SCAN_CACHE rows;
   * getScanner calls it under scan_cache_Lock_ after creating the free list.
   */
  ScanCacheElem getScanCacheElem() {
    ScanCacheElem sce;
    sce = sce_freelist_.poll();
    if (sce == null) {
      /* no scan cache elem in the freelist. Create and return one */
      ArrayDeque<MapRResult> list = new ArrayDeque<MapRResult>(NUM_SCAN_CACHE);
      sce = new ScanCacheElem(list);
    }
    return sce;
  }

  public static void allocWriteBuffers(int numPages) {
  }

  /**
   * Resets every field, then either takes the given attributes as they are or fetches them when
   * fileP is nonzero. For files, getAttrs returns a size and fills attrs_, and the two must agree.
   * A mismatch is logged and retried, and the fifth mismatch throws; for example, mismatches on
   * attempts 0 to 3 and a match on attempt 4 end the loop normally. A negative return throws at
   * once.
   */
  private void commonInit(long clusterPtr,
           long filePtr,
           String filename,
           InodeAttributes attr,
           JNILoggerProxy logger,
           MapRUserInfo userInfo) throws IOException {

    LOG = logger;
    clusterP = clusterPtr;
    fileP    = filePtr;
    filename_ = filename;
    allPages_ = null;
    lru_       = null;
    cache_     = null;
    cacheLock_ = null;
    dirtyPageCount_ = 0;
    totalDirtyPages_ = 0;
    dirtyPages_ = null;
    inStreamElem_ = null;
    outStreamElem_ = null;
    htableElem_ = null;
    err_ = 0;
    writeClosed_ = true;
    tableClosed_ = true;
    userInfo_ = userInfo;
    scan_cache_ = null;
    scan_cache_Lock_ = new ReentrantLock();
    sce_freelist_ = null;

    if (attr != null) {
      attrs_ = attr;
      if (LOG.isDebugEnabled()) {
        LOG.debug(">Inode Open file: " + filename_
                 + ", size: " + attrs_.filesize
                 + ", chunkSize: " + attrs_.chunksize
                 + ", fid: " + attrs_.toString());
      }
    } else {
      attrs_ = new InodeAttributes();

      if (fileP != 0) {
        long n = -1;
        // attempts advances only on a size mismatch; every other path leaves the loop by return,
        // throw or break.
        for (int attempts = 0; attempts < MaxAttrAttempts;) {
          n = MapRClient.getAttrs(clusterP, fileP, attrs_);
          if (isNotRegularFile_) {
            if (LOG.isDebugEnabled()) {
              LOG.debug(">Inode GetAttr: table: " + filename_
                 + ", size: " + attrs_.filesize
                 + ", chunksize: " + attrs_.chunksize
                 + ", fid: " + attrs_.toString());
            }
            return;
          }
          if (n < 0) {
            throw new IOException(">Inode GetAttr: Failed to get attributes for file "
                         + filename_
                         + ", size: " + n
                         + ", chunkSize: " + attrs_.chunksize
                         + ", fid: " + attrs_.toString());
          }
          if (n != attrs_.filesize) {
            LOG.error(">Inode GetAttr: attempt#: " + attempts + ", file: " + filename_
                         + ", incorrect size: " + attrs_.filesize + ", expected: "
                         + n + ", chunksize: " + attrs_.chunksize
                         + ", fid: " + attrs_.toString());
            if (++attempts == MaxAttrAttempts) {
              throw new IOException(">Inode GetAttr: Failed to get attributes for file " +
                            filename_ + ", after " + MaxAttrAttempts + " attempts");
            }
          } else {
            if (LOG.isDebugEnabled()) {
              LOG.debug(">Inode GetAttr: file: " + filename_
                       + ", size: " + attrs_.filesize
                       + ", chunksize: " + attrs_.chunksize
                       + ", fid: " + attrs_.toString());
            }
            break;
          }
        }
      } else if (LOG.isDebugEnabled()) {
        LOG.debug(">Inode Open with no getattr for file: " + filename_);
      }
    }
  }

  public String getFidStr() {
    return attrs_.toString();
  }

  /**
   * Asks the client for the servers of the container whose id is attrs_.cid.
   */
  public long [] getFidServers() {
    return MapRClient.getFidServers(clusterP, attrs_.cid);
  }

  public long getChunkSize() {
    return attrs_.chunksize;
  }

  /**
   * The flag must be set before commonInit so the attribute loop returns after its first getAttrs.
   * The table is then registered for closeAll, and tableClosed_ is cleared so closeTable
   * unregisters it once.
   */
  public Inode(long clusterPtr,
           long filePtr,
           String filename,
           MapRHTable htable,
           JNILoggerProxy logger,
           MapRUserInfo userInfo) throws IOException {

    isNotRegularFile_ = true;
    commonInit(clusterPtr, filePtr, filename, null, logger, userInfo);
    htableElem_ = new ListElem<MapRHTable>(htable);
    synchronized (allTables) {
      allTables.add(htableElem_);
    }
    tableClosed_ = false;
  }

  /**
   * Allocates the dirty-page buffer, clears writeClosed_ so closeWrite will run its sync, and
   * registers the stream for closeAll; attributes are always fetched here.
   */
  public Inode(long clusterPtr,
           long filePtr,
           String filename,
           MapRFsOutStream outStream,
           JNILoggerProxy logger,
           MapRUserInfo userInfo) throws IOException {

    commonInit(clusterPtr, filePtr, filename, null, logger, userInfo);
    dirtyPages_ = new Page[DirtyThreshold];
    writeClosed_ = false;
    outStreamElem_ = new ListElem<Closeable>(outStream);
    synchronized (allOutStreams) {
      allOutStreams.add(outStreamElem_);
    }

  }

  /**
   * Sizes the cache from the stream's getCacheSize and builds the hash table, the LRU list and
   * every page up front, then registers the stream. Shared memory is requested only for
   * uncompressed files when the available read-ahead pages cover numPages. Otherwise pages are
   * private, with a warning when shared read-ahead pages exist but are too few.
   */
  public Inode(long clusterPtr,
           long filePtr,
           String filename,
           MapRFsInStream inStream,
           InodeAttributes attr,
           JNILoggerProxy logger,
           MapRUserInfo userInfo) throws IOException {

    commonInit(clusterPtr, filePtr, filename, attr, logger, userInfo);

    int numRAPages;
    int availRAPages;
    int numPages = inStream.getCacheSize(attrs_);
    boolean allocateFromShm = false;

    if (!attrs_.compress) {
      numRAPages = MapRClient.getNumRAPages();
      availRAPages = MapRClient.getNumAvailRAPages();
      if (numPages <= availRAPages) {
        allocateFromShm = true;  // try to allocate from shared memory if possible
      } else if (numRAPages != 0) {
        LOG.warn("Short of shared memory for client ReadAhead, please " +
                "increase ReadAhead share (using env variable " +
                "MAPR_CLIENT_RASHARE) to get better performance for read operations.");
      }
    }

    cache_ = new ICache(numPages);
    cacheLock_ = new ReentrantLock();
    lru_ = new PageList(cacheLock_);
    allPages_ = new Page[numPages];

    // All pages start on the LRU list with the hash table empty, so the first reads always find
    // free pages to claim.
    cacheLock_.lock();
    for (int i = 0; i < allPages_.length; i++) {
      Page p = new Page(cacheLock_, allocateFromShm, MapRClient.PageSize, true);
      lru_.push(p);
      allPages_[i] = p;
    }
    cacheLock_.unlock();

    inStreamElem_ = new ListElem<Closeable>(inStream);
    synchronized (allInStreams) {
      allInStreams.add(inStreamElem_);
    }
  }

  /**
   * Passes a null attr, so commonInit fetches the attributes itself.
   */
  public Inode(long clusterPtr,
           long filePtr,
           String filename,
           MapRFsInStream inStream,
           JNILoggerProxy logger,
           MapRUserInfo userInfo) throws IOException {
    this(clusterPtr, filePtr, filename, inStream, null, logger, userInfo);
  }

  public InodeAttributes attrs() {
    return attrs_;
  }

  @Override
  public String toString() {
    return new String(attrs_.toString() + " " + this.filename());
  }

  void pr(String s) {
    LOG.error(this + s);
  }

  /**
   * Byte offset just past the page, which is the start of the next page: page 3 gives 4 *
   * PageSize. getDataIntoCache stops walking pages once this reaches the end of the range.
   */
  long lastOffsetInPage(long pageId) {
    return (pageId << MapRClient.LogPageSize) + MapRClient.PageSize;
  }

  public long eof() {
    return attrs_.filesize;
  }

  public boolean haveEof() {
    return true;
  }

  public String filename() {
    return filename_ != null ? filename_ : "";
  }

  /**
   * Stores err for throwIfFailed, which formats it with Math.abs, so either sign gives the same
   * message.
   */
  void markFailed(int err) {
    err_ = err;
    LOG.error("Marking failure for: " + this.filename() + ", error: "
              + Errno.toString(err_));
  }

  void throwIfFailed() throws IOException {
    if (err_ != 0) {
      LOG.error("Throwing exception for: " + this.filename()
                  + ", error: " + Errno.toString(err_));

      throw new IOException(this.toString() + " (" +
                       Errno.toString(Math.abs(err_)) + ")");
    }
  }

  void printstack() {
    StackTraceElement [] se = Thread.currentThread().getStackTrace();
    for (int i = 0; i < se.length; i++)
      LOG.error("\t " + se[i]);
  }

  void printstack(Exception e) {
    StackTraceElement [] se = e.getStackTrace();
    for (int i = 0; i < se.length; i++)
      LOG.error("\t " + se[i]);
  }

  /**
   * Output stream registered after this one in allOutStreams, or null at the tail; outStreamElem_
   * must still be set.
   */
  MapRFsOutStream nextStream() {
    return outStreamElem_.next != null ?
        (MapRFsOutStream) outStreamElem_.next.elem : null;
  }

  /**
   * Takes the oldest page of the shared pool, or makes one bound to wpoolLock_ when the pool is
   * empty, and sets it up for startPos's page with one reference for the caller. For example,
   * startPos = 3 * PageSize + 10 gives pageId 3. The caller hands the page back through
   * releaseDirty, which balances the count raised here.
   */
  public Page allocatePage(long startPos) throws IOException {
    throwIfFailed();
    long pageId = startPos >> MapRClient.LogPageSize;

    Page p = null;
    wpoolLock_.lock();
    if (!wpoolList_.empty()) {
      p = wpoolList_.popOldest();
    }
    wpoolLock_.unlock();
    if (p == null) {
      p = new Page(wpoolLock_, false, MapRClient.PageSize, false);
    }

    // Counted under the instance monitor because flushPages and releaseDirty lower the count and
    // notify under the same monitor.
    synchronized (this) {
      totalDirtyPages_++;
    }

    p.invalidate();
    p.pageId = pageId;
    p.iattr = attrs_;
    p.ref = 1;
    return p;
  }

  /**
   * Orders by descending pageId and compares the long difference by sign, so no cast to int can
   * flip the result.
   */
  static class CmpPageId implements Comparator {
    public int compare(Object o1, Object o2) {
      Page p1 = (Page )o1;
      Page p2 = (Page )o2;
      // sort in reverse order
      long res = p2.pageId - p1.pageId;
      if (res < 0)
        return -1;
      if (res > 0)
        return 1;
      return 0;
    }

    public boolean equals(Object o) {
      return false;
    }
  }

  /**
   * Sends a batch of dirty pages in one writeRPC, sorting first when the scan below finds a pair
   * out of order. The finally block returns every page to the shared pool, lowers totalDirtyPages_
   * by the batch size and wakes one waiter even when the RPC throws. A negative result is recorded
   * by markFailed and thrown afterwards by throwIfFailed.
   */
  void flushPages(Page [] parray, boolean flushJniBuffers, long flushToPos) throws IOException {
    int i;

    boolean needsSorting = false;
    long prevPageId = -1;
    // needsSorting is set by any adjacent pair out of order.
    for (i = 0; i < parray.length; i++) {
      Page p = parray[i];
      if (prevPageId != -1) {
        needsSorting = needsSorting || prevPageId > p.pageId;
      }
      prevPageId = p.pageId;
    }

    if (needsSorting)
      Arrays.sort(parray, pageCmp_);

    int ret = 0;

    // ret stays 0 if writeRPC throws, so only a negative status that the call actually returns
    // marks the inode failed.
    try {
      ret = MapRClient.writeRPC(clusterP, fileP, parray, flushToPos, flushJniBuffers, userInfo_);
    } finally {
      if (ret < 0) {
        LOG.error("Write failed for file: " + this.filename() + ", error: " +
               Errno.toString(-ret));
        markFailed(-ret);
      }

      wpoolLock_.lock();
      for (i = 0; i < parray.length; i++) {
        wpoolList_.push(parray[i]);
      }
      wpoolLock_.unlock();
      synchronized (this) {
        totalDirtyPages_ -= parray.length;
  
        // wake any thread waiting on totalDirtyPages_
        notify();
      }
    }

    throwIfFailed();
  }
  /**
   * Asks the client to push its own buffered data up to flushToPos; a negative status becomes a
   * sticky failure and is thrown.
   */
  void flushJniBuffers(long flushToPos) throws IOException {
    int ret;

    ret = MapRClient.flushJniBuffers(clusterP, fileP, flushToPos);
    if (ret < 0) {
      LOG.error("Flush failed for file: " + this.filename() + ", error: " +
                      Errno.toString(-ret));
      markFailed(-ret);
    }
    throwIfFailed();
  }

  /**
   * Moves the first dirtyPageCount_ pages out of dirtyPages_, clearing each slot and its dirty
   * flag so a later releaseDirty can queue the page again; the caller holds the monitor and resets
   * the count.
   */
  Page [] copyDirtyPages() {
    Page [] parray;

    parray = new Page[dirtyPageCount_];
    for (int i = 0; i < parray.length; i++) {
      Page p = dirtyPages_[i];
      parray[i] = p;
      dirtyPages_[i] = null;
      p.dirty = false;
    }
    return parray;
  }


  /**
   * Called when a writer is done with a page from allocatePage. After a failure the page goes
   * straight back to the pool and the stored error is thrown. Otherwise the reference is dropped
   * and a page released dirty for the first time is queued. The sixteenth queued page triggers a
   * flush of the batch, done outside the monitor so other writers are not held during writeRPC.
   */
  public void releaseDirty(Page p) throws IOException {
    Page [] dirtyList = null;

    if (err_ != 0) {
      wpoolLock_.lock();
      wpoolList_.push(p);
      wpoolLock_.unlock();

      synchronized (this) {
        totalDirtyPages_--;
        notify();
      }

      throwIfFailed();
    }

    // A refcount at zero or below is logged with a stack trace and left unchanged rather than
    // going negative.
    if (p.ref <= 0) {
      pr(":releaseDirty() Page has low refcount, pageId: " + p.pageId +
          ", dirty: " + p.dirty + ", ref: " + p.ref);
      printstack();
    } else
      p.ref--;

    // The dirty flag keeps a page that is released twice before a flush from being queued twice.
    if (!p.dirty) {
      p.dirty = true;

      synchronized (this) {
        dirtyPages_[dirtyPageCount_++] = p;

        if (dirtyPageCount_ >= DirtyThreshold) {
          dirtyList = copyDirtyPages();
          dirtyPageCount_ = 0;
        }
      }
    }
    if (dirtyList != null)
      flushPages(dirtyList, false, 0);
  }

  /**
   * Flushes pending pages, passing waitForFlush on to writeRPC. With nothing pending and
   * waitForFlush set, it still asks the client to flush its buffers. For example, with no dirty
   * pages sync() calls flushJniBuffers(0), while waitForFlush false does nothing.
   */
  void syncInternal(boolean waitForFlush, long flushToPos) throws IOException {
    Page [] pp;

    pp = null;
    synchronized (this) {
      if (dirtyPageCount_ > 0) {
        pp = copyDirtyPages();
        dirtyPageCount_ = 0;
      }
    }
    if (pp != null) {
      flushPages(pp, waitForFlush, flushToPos);
    } else if (waitForFlush) {
      flushJniBuffers(flushToPos);
    }
  }

  /**
   * Flushes through flushToPos = pos; sync() passes 0 instead.
   */
  public void syncUpto(long pos) throws IOException {
    syncInternal(true, pos);
  }

  void sync() throws IOException {
    syncInternal(true, 0);
  }

  public void flush() {
  }

  /**
   * Synchronized on the same monitor as the dirty queue. The stream is unregistered and marked
   * closed even when sync throws, so a second call does nothing.
   */
  synchronized void closeWrite() throws IOException  {
    if (!writeClosed_) {
        try {
          sync();
        } finally {
          removeFromOutStreams();
          writeClosed_ = true;
        }
    }
  }

  /**
   * The caller holds cacheLock_. At zero references a valid page goes to the newest end of lru_
   * and stays cached longest, while an invalid one goes to the oldest end and is reused first.
   */
  void returnPage(Page p) {
    if (p.ref <= 0) {
        pr(":returnPage() Page has low refcount, ref: " + p.ref + ", p.attr: " + p.iattr);
        printstack();
    }
    if (--p.ref == 0) {
      if (p.valid())
        lru_.push(p);
      else
        lru_.pushOldest(p);
    }
  }

  /**
   * Locking wrapper of returnPage for callers that do not hold cacheLock_.
   */
  public void returnPageToCache(Page p) {
    cacheLock_.lock();
    returnPage(p);
    cacheLock_.unlock();
  }

  /**
   * Like returnPageToCache, but the page always goes to the oldest end, so it is the next one
   * reused even if its data is valid.
   */
  public void discardPage(Page p) {
    cacheLock_.lock();

    if (p.ref <= 0) {
      pr(":discardPage()  Page has low refcount, ref: " + p.ref + ", p.attr " + p.iattr);
      printstack();
    }
    if (--p.ref == 0) {
      lru_.pushOldest(p);
    }
    cacheLock_.unlock();
  }

  /**
   * Recycles the least recently used free page for pageId, first unhooking it from the hash table
   * if it still holds valid data; it is then hashed under the new id with one reference. The
   * caller holds cacheLock_ and has checked that lru_ is not empty.
   */
  Page createNewPage(long pageId) {
    Page p = lru_.popOldest();
    if (p.valid()) {
        cache_.remove(p);
      p.invalidate();
    }
    p.validStart = 0;
    p.validLen = MapRClient.PageSize;
    p.pageId = pageId;
    p.iattr = attrs_;
    cache_.insert(p);
    p.ref = 1;
    return p;

  }

  /**
   * Claims cache pages for read-ahead from startPos and marks each as filling. It stops at the
   * first page already cached or when no free page is left, so the array may end in nulls, and it
   * is null when the first page is already cached. For example, bytes = PageSize + 1 gives
   * numPages 2.
   */
  public Page [] allocateReadaheadPages(long startPos, int bytes) {
    long pageId = startPos >> MapRClient.LogPageSize;
    int pageSize = MapRClient.PageSize;
    int numPages = (bytes + pageSize - 1) / pageSize;
    Page [] pagesToFill = null;
    Page p;

    cacheLock_.lock();
    for (int i = 0; i < numPages; i++) {
      p = cache_.lookup(attrs_, pageId);
      if (p != null || lru_.empty())
        break;

      p = createNewPage(pageId);
      p.setFilling();

      if (pagesToFill == null)
        pagesToFill = new Page[numPages];
      pagesToFill[i] = p;
      pageId++;
    }
    cacheLock_.unlock();
    return pagesToFill;
  }

  /**
   * Reads into the pages without touching cache state. Integer.MAX_VALUE marks the inode failed
   * and counts as 0 bytes, and a negative value n is turned into -n - 1 bytes, so -4097 becomes
   * 4096.
   */
  public int readPages(Page [] pagesToFill, long intendReadTillOffset) {
    int bytesRecd = -1;
    try {
      bytesRecd = MapRClient.readRPC(clusterP, fileP, pagesToFill, intendReadTillOffset,
                                     null, null, null, null, null, null);
    } finally {
      if (bytesRecd == Integer.MAX_VALUE) {
        markFailed(5);
        bytesRecd = 0;
      } else if (bytesRecd < 0) {
        bytesRecd = -bytesRecd;
        bytesRecd--;
      }
    }
    return bytesRecd;
  }

  /**
   * Publishes the outcome of a fill started with setFilling. Bytes are dealt out page by page:
   * full pages get PageSize valid bytes, the page where data ends gets the remainder, and later
   * pages are invalidated and unhooked. For example, 3 pages and PageSize + 100 bytes give
   * PageSize, 100 and an invalidated third page. Each cv is signaled to wake waiters, then the
   * fill reference is returned.
   */
  public void cleanupAfterRead(Page [] pagesToFill,  int bytesRecd) {

    boolean eofPresent = false;
    if (bytesRecd == Integer.MAX_VALUE) {
        markFailed(5);
        bytesRecd = 0;
    } else if (bytesRecd < 0) {
        bytesRecd = -bytesRecd;
        bytesRecd--;
        eofPresent = true;
    } else if (bytesRecd < MapRClient.PageSize * pagesToFill.length) {
        eofPresent = true;
    }

    cacheLock_.lock();
    for (int i = 0; i < pagesToFill.length; i++) {
      Page p = pagesToFill[i];
      // A null slot marks the end of the array, as allocateReadaheadPages leaves it.
      if (p == null)
        break;
      if (bytesRecd > 0) {
        p.setValid();
        if (bytesRecd < MapRClient.PageSize) {
          p.validStart = 0;
          p.validLen = bytesRecd;
          bytesRecd = 0;
          eofPresent = false;
        } else {
          p.validStart = 0;
          p.validLen = MapRClient.PageSize;
          bytesRecd -= MapRClient.PageSize;
        }
      } else {
        cache_.remove(p);
        p.invalidate();
      }
      p.cv.signal();
    }

    for (int i = 0; i < pagesToFill.length; i++) {
      if (pagesToFill[i] == null)
        break;
      returnPage(pagesToFill[i]);
    }
    cacheLock_.unlock();
    return;
  }

  /**
   * cleanupAfterRead runs in finally, so waiting readers are woken and pages released even if
   * readRPC throws; bytesRecd then stays 0 and every page is invalidated. With pfid set the read
   * also opens the file: fileP takes the handle returned in err, and a zero handle throws after
   * cleanup.
   */
  public void fillPages(Page [] pagesToFill,
                        SFid sfid,
                        PathId pfid,
                        String file,
                        long intendReadTillOffset) throws IOException {
    // fill the pages
    int bytesRecd = 0;
    try {
      if (pfid != null) {
        MapRConstants.ErrorValue err  = new MapRConstants.ErrorValue();
        bytesRecd = MapRClient.readRPC(clusterP, fileP, pagesToFill, intendReadTillOffset,
                                       sfid, pfid.getFid(), pfid.getIPs(), file, err, attrs_);
        fileP = err.fileptr;
      } else {
        bytesRecd = MapRClient.readRPC(clusterP, fileP, pagesToFill, intendReadTillOffset,
                                       sfid, null, null, null, null, null);
      }
    } finally {
      cleanupAfterRead(pagesToFill, bytesRecd);
    }
    if (pfid != null && fileP == 0) {
        throw new IOException("openFid2: Failed to open inode for pfid: " +
            pfid.toString() + ", file: " + (file != null ? file : ""));
    }
    throwIfFailed();
  }

  /**
   * Returns a page holding startPos, with a reference the caller must give back. Under cacheLock_
   * it walks each page up to endPos: absent pages are claimed and collected for one fill, cached
   * ones are pinned, and those another reader is still filling are kept to wait on. The first page
   * gets an extra reference so it survives the fill's own returnPage. A result page the fill left
   * invalid is given back and null is returned.
   */
  public Page getDataIntoCache(long startPos, int length, long intendReadTillOffset,
                        SFid sfid, PathId pfid, String file) throws IOException {

    long endPos = startPos + length;
    long pageId = startPos >> MapRClient.LogPageSize;
    Page p, p1;
    ArrayList<Page> pagesToFill = null;
    ArrayList<Page> pagesToWaitOn = null;
    Page resultPage = null;

    throwIfFailed();

    cacheLock_.lock();
    for (;;) {
      // With pfid set the lookup is skipped, so every page in the range is claimed and read
      // through the pfid path of fillPages.
      if (pfid != null || (p = cache_.lookup(attrs_, pageId)) == null) {
        if (lru_.empty()) {
          // Blocks until another thread returns a page to lru_, then retries the same pageId.
          lru_.waitTillNotEmpty();
          continue;
        }
        p1 = createNewPage(pageId);
        p1.setFilling();

        if (pagesToFill == null)
          pagesToFill = new ArrayList<Page>();
        pagesToFill.add(p1);

        if (resultPage == null) {
          resultPage = p1;
          p1.ref++;
        }
      } else {
        // Taken off the LRU so it cannot be recycled while pinned; returnPage puts it back when
        // its count reaches zero.
        lru_.pop(p);
        p.ref++;
        if (resultPage == null) {
          resultPage = p;
          p.ref++;
        }
        if (p.filling()) {
          if (pagesToWaitOn == null)
            pagesToWaitOn = new ArrayList<Page>();
          pagesToWaitOn.add(p);
        } else
          returnPage(p);
      }

      // For example, startPos 0 and length PageSize stop after page 0, whose end equals endPos,
      // while length PageSize + 1 also covers page 1.
      if (lastOffsetInPage(pageId) >= endPos)
        break;
      pageId++;
    }
    if (resultPage == null) {
      pr(": resultPage null, " + attrs_ + ", startPos " + startPos + ", len " + length);
      printstack();
    } else if (resultPage.ref <= 0) {
      pr(": resultPage bad ref " + resultPage.pageId + ", " + attrs_ + ", startPos " +
                startPos + ", len " + length);
        printstack();
    }
    cacheLock_.unlock();

    if (pagesToFill != null) {
      Page [] pp = new Page[pagesToFill.size()];
      pp = pagesToFill.toArray(pp);
      fillPages(pp, sfid, pfid, file, intendReadTillOffset);
    }

    if (pagesToWaitOn != null) {
      for (int i = 0; i < pagesToWaitOn.size(); i++) {
        p1 = pagesToWaitOn.get(i);
        cacheLock_.lock();
        // The loop rechecks filling() after each wakeup; awaitUninterruptibly releases cacheLock_
        // while waiting.
        while (p1.filling()) {
          p1.cv.awaitUninterruptibly();
        }
        returnPage(p1);
        cacheLock_.unlock();
      }
    }
    if (resultPage != null && !resultPage.invalid()) {

      cacheLock_.lock();
      if (resultPage.ref <= 0) {
        pr(":getDataIntoCache() Page has low refcount in resultPage, page: " + resultPage);
        printstack();
      }
      cacheLock_.unlock();
      return resultPage;
    } else {
      pr(" Returning bad page to cache page: " + resultPage);
      returnPageToCache(resultPage);
    }
    return null;
  }

  /**
   * The outer check skips locking when the element is already gone; the inner one, under the
   * list's monitor, keeps two concurrent calls from both removing it.
   */
  public void removeFromInStreams() {
    if (inStreamElem_ != null) {
      synchronized (allInStreams) {
        if (inStreamElem_ != null) {
          allInStreams.remove(inStreamElem_);
        }
        inStreamElem_ = null;
      }
    }
  }

  void removeFromOutStreams() {
    if (outStreamElem_ != null) {
      synchronized (allOutStreams) {
        if (outStreamElem_ != null) {
          allOutStreams.remove(outStreamElem_);
        }
        outStreamElem_ = null;
      }
    }
  }

  void removeFromTables() {
    if (htableElem_ != null) {
      synchronized (allTables) {
        if (htableElem_ != null) {
          allTables.remove(htableElem_);
        }
        htableElem_ = null;
      }
    }
  }


  /**
   * Passes an access hint for the byte range to the client; a negative status is logged and thrown
   * but, unlike a write error, does not mark the inode failed.
   */
  public void adviseFile(int type, long offset, long count) throws IOException {
    int ret = 0;
    ret = MapRClient.adviseFile(clusterP, fileP, type, offset, count);
    if (ret < 0) {
      LOG.error("AdviseFile failed for file: " + this.filename() + ", offset = " +
                offset + ", count = " + count + ", error: " +
               Errno.toString(-ret));
      throw new IOException("AdviseFile failed for file: " + this.filename() + ", offset: " +
                offset + ", count: " + count + ", error: " + Errno.toString(-ret));
    }
  }

  /**
   * Tears down every role in order: pending writes are flushed first, then read pages are released
   * and the table is unregistered, and the file handle is closed last when one exists. If
   * closeWrite throws, the later steps do not run.
   */
  public void close() throws IOException {

      closeWrite();
      closeRead();
      closeTable();
      int err = 0;
      if (fileP != 0) {
          err = MapRClient.closeFile(clusterP, fileP);
      }
      checkError(err);
  }

  public void flushPuts() throws IOException {
      // Flushes buffered puts
      int err = MapRTableTools.FlushPuts(clusterP, fileP);
      checkError(err);
  }

  synchronized void closeTable() {
    if (!tableClosed_) {
       removeFromTables();
       tableClosed_ = true;
    }
  }
  /**
   * Clearing allPages_ after freeing each page's storage makes a second call leave the pages
   * alone.
   */
  void closeRead() {
      removeFromInStreams();
      if (allPages_ != null) {
        for (int i = 0; i < allPages_.length; i++) {
          Page p = allPages_[i];
          p.releaseStorage();
        }
        allPages_ = null;
      }
  }

  /**
   * Closes every registered input stream, then every output stream, then every table. Each loop
   * reads the head under the list's monitor but closes outside it, and it runs until the list is
   * empty, so it depends on each close removing its own element. Exceptions from close are
   * ignored.
   */
  public static void closeAll() {
    Closeable i = null;
    do {
      synchronized (allInStreams) {
        i = allInStreams.first();
      }
      if (i != null) {
        try {
          i.close();
        } catch (Exception e) {}
      }
    } while (i != null);

    Closeable o = null;
    do {
      synchronized (allOutStreams) {
        o = allOutStreams.first();
      }
      if (o != null) {
        try {
          o.close();
        } catch (IOException e) {}
      }
    } while (o != null);

    MapRHTable t = null;
    do {
      synchronized (allTables) {
        t = allTables.first();
      }
      if (t != null) {
        try {
          t.close();
        } catch (IOException e) {}
      }
    } while (t != null);
  }

  /**
   * Chained hash table of cached pages, linked through Page.hnext, with one more bucket than
   * pages. For example, 8 pages give 9 buckets, and page 17 lands in bucket 17 % 9 = 8. Pages in a
   * chain are told apart by eq on attributes and page id.
   */
  static class ICache {
    Page [] tab_;
    int size_;

    ICache(int numEntries) {
      size_ = numEntries + 1;
      tab_ = new Page[size_];
    }

    // Hashes on the page id only.
    int hash(InodeAttributes a, long pageId) {
      return (int )pageId % size_;
    }

    Page lookup(InodeAttributes iattr, long pageId) {
      Page p;
      for (p = tab_[hash(iattr, pageId)]; p != null; p = p.hnext) {
        if (p.eq(iattr, pageId))
          break;
      }
      return p;
    }

    /**
     * Unlinks the page that matches eq(page) from its chain; a page not in the table is ignored.
     */
    void remove(Page page) {
      int hv = hash(page.iattr, page.pageId);
      Page p = tab_[hv];
      Page prev = null;
      for (; p != null; p = p.hnext) {
        if (p.eq(page))
          break;
        prev = p;
      }
      if (p != null) {
        if (prev != null) {
          prev.hnext = p.hnext;
        } else {
          tab_[hv] = p.hnext;
        }
      }
    }

    /**
     * Pushes at the head of the chain without checking for duplicates; createNewPage removes a
     * valid page before reinserting it.
     */
    void insert(Page p) {
      int hv = hash(p.iattr, p.pageId);
      p.hnext = tab_[hv];
      tab_[hv] = p;
    }
  }

  /**
   * The inList flag lets repeated add or remove calls on the same node do nothing.
   */
  static class ListElem<E> {
    public ListElem<E> prev, next;
    public E elem;
    public boolean inList;

    ListElem(E e) {
      elem = e;
      inList = false;
      next = null;
      prev = null;
    }
  }

  /**
   * Intrusive doubly linked list with adds at the tail and removal of any node in constant time;
   * callers do their own locking.
   */
  static class List<E> {
    ListElem<E> head_, tail_;

    void add(ListElem<E> e) {
      if (e.inList)
        return;
      e.inList = true;
      e.next = null;
      e.prev = tail_;
      if (tail_ != null)
        tail_.next = e;
      else
        head_ = e;
      tail_ = e;
    }

    void remove(ListElem<E> e) {
      if (!e.inList)
        return;
      e.inList = false;
      ListElem<E> p = e.prev;
      ListElem<E> n = e.next;
      if (p != null) {
        p.next = n;
      } else {
        head_ = n;
      }
      if (n != null)
        n.prev = p;
      else
        tail_ = p;
    }

    E first() {
      return head_ != null ? head_.elem : null;
    }
  }

  /**
   * Sends all puts in one PutOrDeleteRPC with the three flags false and throws on a nonzero
   * status. When the slow-ops threshold is positive, the call is timed and one lasting at least
   * that many milliseconds is reported on standard error; a failed call throws before anything is
   * reported.
   */
  public void put(MapRPut [] mputs) throws IOException {
        long start = 0;
        long end = 0;
        long diff;
        int thresh = MapRClientImpl.getSlowOpsThreshold();

        if (thresh > 0) {
          start = System.currentTimeMillis();
        }
        int err = MapRTableTools.PutOrDeleteRPC(clusterP, fileP, mputs, false, false, false);
        checkError(err);
        if (thresh > 0) {
          end = System.currentTimeMillis();
          diff = end - start;
          if ((int)diff >= thresh) {
            System.err.println("put() op for table " + this.filename() + " took " + diff + " ms");
          }
        }

  }

  /**
   * Same as put, but it passes shouldBlock and rowMut through and sets the second flag, which put
   * leaves false.
   */
  public void syncPut(MapRPut [] mputs, boolean shouldBlock, boolean rowMut) throws IOException {
        long start = 0;
        long end = 0;
        long diff;
        int thresh = MapRClientImpl.getSlowOpsThreshold();

        if (thresh > 0) {
          start = System.currentTimeMillis();
        }
        int err = MapRTableTools.PutOrDeleteRPC(clusterP, fileP, mputs, shouldBlock, true, rowMut);
        checkError(err);
        if (thresh > 0) {
          end = System.currentTimeMillis();
          diff = end - start;
          if ((int)diff >= thresh) {
            System.err.println("syncput() op for table " + this.filename() + " took " + diff + " ms");
          }
        }
  }



  /**
   * An id of 0 means no loader was created; any other id is what bulkLoaderAppend and
   * bulkLoaderClose take.
   */
  public long getBulkLoader(byte[] tableUuidForPuts)  throws IOException {
        long id = MapRTableTools.GetBulkLoader(clusterP, fileP, tableUuidForPuts);
        if (id == 0) {
            throw new IOException("Failed to create a BulkLoader");
        }
        return id;
  }


  public void bulkLoaderAppend(long bulkLoaderId, MapRPut [] mputs) throws IOException {
        long start = 0;
        long end = 0;
        long diff;
        int thresh = MapRClientImpl.getSlowOpsThreshold();

        if (thresh > 0) {
          start = System.currentTimeMillis();
        }
        int err = MapRTableTools.BulkLoaderAppend(clusterP, fileP, bulkLoaderId, mputs);
        checkError(err);
        if (thresh > 0) {
          end = System.currentTimeMillis();
          diff = end - start;
          if ((int)diff >= thresh) {
            System.err.println("bulkLoaderAppend() for table " + this.filename() + " took " + diff + " ms");
          }
        }
  }

  public void bulkLoaderClose(long bulkLoaderId)  throws IOException {
        int err = MapRTableTools.BulkLoaderClose(clusterP, fileP, bulkLoaderId);
        checkError(err);
  }

  /**
   * Decoding runs only after checkError passes, with one ParsedRow reused for every result.
   */
  public void get(MapRGet [] mgets, boolean shouldFlush) throws IOException {
        long start = 0;
        long end = 0;
        long diff;
        int thresh = MapRClientImpl.getSlowOpsThreshold();

        if (thresh > 0) {
          start = System.currentTimeMillis();
        }

        int err = MapRTableTools.GetRPC(clusterP, fileP, mgets, shouldFlush);
        checkError(err);

        ParsedRow prow = new ParsedRow();
        for (MapRGet get : mgets) {
          get.result.DecodeByteBuf(prow);
        }
        if (thresh > 0) {
          end = System.currentTimeMillis();
          diff = end - start;
          if ((int)diff >= thresh) {
            System.err.println("get() op for table " + this.filename() + " took " + diff + " ms");
          }
        }

  }

  public void freeArena(long arenaAddr) {
    MapRTableTools.FreeArena(clusterP, fileP, arenaAddr);
  }

  /**
   * Keeps rows numSkip to numGet - 1, the ones the caller did not take, for later scanNext calls,
   * and stops at the first empty result. The list must be empty here, which holds because scanNext
   * fetches only after draining it. For example, numRows 10 and a batch of 100 give numSkip 10 and
   * cache up to 90 rows.
   */
  public void addToScanCache(long scannerId, MapRResult [] res, int numSkip, int numGet) {
        if (numSkip >= numGet)
            return;
        scan_cache_Lock_.lock();
        ScanCacheElem sce = scan_cache_.get(scannerId);
        ArrayDeque<MapRResult> list = sce.cachelist;
        assert(list.size() == 0);
        for (int i = numSkip; i < numGet; i++) {
            if (res[i].isEmpty()) {
                break;
            }
            list.add(res[i]);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(">Inode Add to ScanCache " + list.size()
                      + " " + sce.numScans);
            int count = 0;
            for (MapRResult mr : list) {
                // Only the key prefix of the row buffer is copied for the log line.
                byte[] key = new byte[mr.keyLength];
                System.arraycopy(mr.bufBytes, 0, key, 0, mr.keyLength);
                LOG.debug(">Inode add key " + new String(key) + " @ " + count);
                count++;
            }
        }
        scan_cache_Lock_.unlock();
        return;
    }

  /**
   * Serves rows from the scanner cache first and the rest from the server (at most NUM_SCAN_CACHE
   * rows a call, or the rows still wanted if more), so a short batch ends the scan.
   */
  public void scanNext(long scannerId, int numRows, MapRResult [] res) throws IOException {
        long start = 0;
        long end = 0;
        long diff;
        int thresh = MapRClientImpl.getSlowOpsThreshold();

        if (thresh > 0) {
          start = System.currentTimeMillis();
        }

        scan_cache_Lock_.lock();
        ScanCacheElem sce = scan_cache_.get(scannerId);
        ArrayDeque<MapRResult> list = sce.cachelist;
        int numInCache = list.size();
        int numExist;
        if (numRows > numInCache)
            numExist = numInCache;
        else
            numExist = numRows;
        // Cached rows are served first, in the order they were fetched.
        for (int i = 0; i < numExist; i++) {
           res[i] = list.remove();
        }
        // The count taken before this call sets the batch size below; the sixth call, with
        // numTimes 5, is the first above SCAN_THRESH.
        long numTimes = sce.numScans;
        sce.numScans++;
        scan_cache_Lock_.unlock();
        if (LOG.isDebugEnabled()) {
            LOG.debug(">Inode Got from ScanCache " + numInCache
                      + " Using " + numExist + " scanned " + numTimes);
        }
        if (numExist < numRows) {
             // Release the scanner's old buffers before fetching more rows
             scannerReleaseTempMemory(scannerId);
            /* ask for 100 (or numRows, if larger) during the first
             * scans; after SCAN_THRESH scans, always ask for 1024.
             */
            int numGet = (numTimes > SCAN_THRESH)? NUM_SCAN_CACHE : ((numRows > 1) ? numRows : NUM_SCAN_CACHE_INIT);
            // A caller asking for more rows than the chosen batch gets at least numRows.
            if (numRows > numGet) {
                numGet = numRows;
            }
            // For example, numRows 5000 with 200 cached gives max(NUM_SCAN_CACHE, 4800) = 4800,
            // exactly the rows still owed.
            if (numGet > NUM_SCAN_CACHE) {
                numGet = Math.max(NUM_SCAN_CACHE, numRows - numExist);
            }
            // Every slot gets a fresh MapRResult before the RPC and is decoded afterwards,
            // including slots the server left empty.
            MapRResult [] myres = new MapRResult[numGet];

            for (int i = 0; i < numGet; i++) {
               myres[i] = new MapRResult();
            }

            int err = MapRTableTools.ScanNext(clusterP, fileP, scannerId,
                                  numGet, myres);
            checkError(err);

            ParsedRow prow = new ParsedRow();
            for (int i = 0; i < numGet; i++) {
              myres[i].DecodeByteBuf(prow);
            }

            // check if asked for more than what cache size
            int numFill;
            if (numRows - numExist <= numGet)
                numFill = numRows - numExist;
            else
                numFill = numGet;

            if (LOG.isDebugEnabled()) {
                LOG.debug(" Got " + numFill + " " + numGet + " " + numRows
                          + " " + numTimes);
            }
            // The first numFill fetched rows follow the cached ones in res; addToScanCache keeps
            // the rest.
            for (int i = 0; i < numFill; i++) {
               res[numExist + i] = myres[i];
            }
            addToScanCache(scannerId, myres, numFill, numGet);
        }
        if (thresh > 0) {
          end = System.currentTimeMillis();
          diff = end - start;
          if ((int)diff >= thresh) {
            System.err.println("scan() op for table " + this.filename() + " took " + diff + " ms");
          }
        }
  }

    /**
     * Empties and unregisters the scanner's element and recycles it before closing the scanner on
     * the server, so the element is recycled even if ScannerClose fails.
     */
    public void closeScanner(long scannerId) throws IOException {
        scan_cache_Lock_.lock();
        ScanCacheElem sce = scan_cache_.get(scannerId);
        ArrayDeque<MapRResult> list = sce.cachelist;
        if (LOG.isDebugEnabled()) {
                LOG.debug("Found in ScanCache" +list.size());
        }
        list.clear();
        sce.numScans = 0;
        scan_cache_.remove(scannerId);
        scan_cache_Lock_.unlock();
        sce_freelist_.add(sce);
        int err = MapRTableTools.ScannerClose(clusterP, fileP, scannerId);
        checkError(err);
    }

  /**
   * scanNext calls this before every fetch from the server.
   */
  public void scannerReleaseTempMemory(long scannerId) {
      MapRTableTools.ScannerClearOldBuffer(clusterP, fileP, scannerId);
  }

  /**
   * Creates the scanner and registers an empty cache element under its id; scanNext and
   * closeScanner both read that entry.
   */
  public long getScanner(MapRScan scan) throws IOException {
        long id = MapRTableTools.GetScanner(clusterP, fileP, scan);
        if (id == 0) {
            throw new IOException("Failed to create a scanner");
        }
        scan_cache_Lock_.lock();
        if (scan_cache_ == null) {
            scan_cache_ = new HashMap<Long, ScanCacheElem>(4, 0.8f);
        }
        if (sce_freelist_ == null) {
            sce_freelist_ = new ConcurrentLinkedQueue<ScanCacheElem>();
        }
        ScanCacheElem sce = getScanCacheElem();
        scan_cache_.put(id, sce);
        scan_cache_Lock_.unlock();
        return id;
  }

  public byte[] getSchema(long version) {
        return MapRTableTools.GetSchema(clusterP, fileP, version);
  }

  public String getFamilyName(int id, MapRConstants.ErrorValue err) {
        return MapRTableTools.GetColumnFamilyName(clusterP, fileP, id, err);
  }

  public int getFamilyId(String fname, MapRConstants.ErrorValue err) {
        return MapRTableTools.GetColumnFamilyId(clusterP, fileP, fname, err);
  }

  /**
   * The status is made positive first; 22, marked EINVAL in the code, adds a hint to the message.
   */
  public void increment(MapRIncrement incr, boolean shouldFlush) throws IOException {
      int err = MapRTableTools.IncrementRPC(clusterP, fileP, incr, shouldFlush);
      if (err != 0) {
          if (err < 0) {
              err = -err;
          }
          if (err == 22) { // EINVAL
              checkError(err, " Possible attempt to increment a non-integer cell.");
          } else {
              checkError(err);
          }
      }
  }

  /**
   * mput.status is cleared so only the RPC can set it; status 1 returns true and any other value
   * false. A nonzero RPC result throws only while the status is still 0.
   */
  public boolean checkAndPut(byte[] row, boolean useCf, int familyId, byte[] qualifier,
                             byte[] value, MapRPut mput, boolean shouldFlush) throws IOException {
      mput.status = 0;
      int err = MapRTableTools.CheckAndPutOrDeleteRPC(clusterP, fileP, row, useCf, familyId,
                                                      qualifier, value, mput, shouldFlush);
      if (err != 0 && mput.status == 0) {
         checkError(err);
      }
      if (mput.status == 1) {
          return true;
      } else {
          return false;
      }
  }

  /**
   * Deletes go through PutOrDeleteRPC with the first two flags set.
   */
  public void delete(MapRPut[] mputs) throws IOException {
        int err = MapRTableTools.PutOrDeleteRPC(clusterP, fileP, mputs, true, true, false);
        checkError(err);
  }

  /**
   * Same RPC and status handling as checkAndPut.
   */
  public boolean checkAndDelete(byte[] row, boolean useCf, int familyId, byte[] qualifier,
                                byte[] value, MapRPut mput, boolean shouldFlush) throws IOException {
      mput.status = 0;
      int err = MapRTableTools.CheckAndPutOrDeleteRPC(clusterP, fileP, row, useCf, familyId,
                                                      qualifier, value, mput, shouldFlush);
      if (err != 0 && mput.status == 0) {
         checkError(err);
      }
      if (mput.status == 1) {
          return true;
      } else {
          return false;
      }
  }

  public void append(MapRPut mput, boolean needResult, boolean shouldFlush) throws IOException {
      int err = MapRTableTools.AppendRPC(clusterP, fileP, mput, needResult, shouldFlush);
      checkError(err);
  }

  private void checkError(int err) throws IOException {
    checkError(err, "");
  }

  /**
   * Turns a nonzero status into an exception naming the calling operation: the first stack frame
   * from index 1 whose method is not checkError. For put → checkError(int) → checkError(int,
   * String), frames 1 and 2 are checkError, and frame 3 gives put. The status is made positive; 13
   * becomes an AccessControlException naming the user, and any other value an IOException with the
   * errno text.
   */
  private void checkError(int err, String detail) throws IOException {
    if (err != 0) {
      IOException ioex = null;
      String msg = null;

      StackTraceElement stackFrames[] = Thread.currentThread().getStackTrace();
      String op = "<unknown>";
      for (int frameIdx = 1; frameIdx < stackFrames.length; ++frameIdx) {
        String method = stackFrames[frameIdx].getMethodName();
        if (! method.equals("checkError")) {
          op = method;
          break;
        }
      }

      if (err < 0) {
        err = -err;
      }

      switch(err) {
        case 13: // EACCES
          msg = String.format("User '%s' (user id %d) does not have permission for %s() on '%s'.%s",
              userInfo_.userName, userInfo_.GetUserID(), op, filename_, detail);
          ioex = new AccessControlException(msg);
          break;
        default:
          msg = String.format("%s() on '%s' failed with error: %s (%d).%s", op, filename_,
              Errno.toString(err), err, detail);
          ioex = new IOException(msg);
      }

      LOG.error(msg);
      throw ioex;
    }
  }

}
