package com.galvitor.fs;

import com.galvitor.fs.jni.InodeAttributes;
import com.galvitor.fs.jni.MapRClient;
import com.galvitor.fs.jni.MapRUserInfo;
import com.galvitor.fs.jni.Page;
import com.galvitor.fs.jni.SFid;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.ByteBufferReadable;
import org.apache.hadoop.fs.CanSetDropBehind;
import org.apache.hadoop.fs.CanSetReadahead;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.PathId;

/**
 * Input stream over an Inode that serves sequential reads from one cached 8192-byte page and, for
 * files over 8 MB, feeds readahead to two daemon threads; the stateful read, seek and close
 * methods are synchronized on the stream.
 */
public class MapRFsInStream extends FSInputStream implements ByteBufferReadable, CanSetReadahead, CanSetDropBehind {

  public static final Log LOG = LogFactory.getLog(MapRFsInStream.class);

  /* Global variables used for throttling the number of open RA streams */
  private static final AtomicLong currentOpenStreams = new AtomicLong(0);
  static final int DEFAULT_MAX_OPEN_STREAMS = 200;
  static final int MAX_OPEN_STREAMS;
  static {
    int maxStreams = DEFAULT_MAX_OPEN_STREAMS;
    try {
      // A missing or non-numeric MAPR_MAX_RA_STREAMS property leaves the limit at 200.
      String vals = System.getProperty("MAPR_MAX_RA_STREAMS");
      if (vals != null) {
        maxStreams=Integer.parseInt(vals);
	  }      
    } catch (NumberFormatException e){
        /* Ignore, defaults used */
    }
    MAX_OPEN_STREAMS = maxStreams;
  }
   
  /*
   * Read/Readahead buffer sizes
   */
  int READ_SIZE = 64*1024;
  int RA_SIZE = (2*READ_SIZE);
  int NUM_RA = 2;

  /* Needed for stats */
  FileSystem.Statistics stats_;

  Inode inode_;           // underlying inode for this file
  SFid sfid_;             // scratch area used in GetDataPage calls

  Page curPage_;          // current page in use
  long curPos_;           // current read offset in file

  long prevPageOff_;      // used to detect 'skip' patterns

  /* Readahead specific variables */
  int raHits_;            // number of hits on a particular RA window
  int raReverse_;         // number of reverse seeks
  long raPos_;            // readahead position
  boolean raEnabled_ = false;      // true => readahead is enabled
  RAList raList_ = null;           // list of readaheads waiting to be done

  long raCurrentReadStartPos_;     // start pos of current user-read request
  int raCurrentReadLength_;        // length of current user-read request

  int maxStreams_;

  /* Logs an error message prefixed with the inode */
  void pr(String s) {
    LOG.error(inode_ + s);
  }

  /**
   * Simple class for readahead requests.
   */
  static class RAWorker {
    MapRFsInStream istr;       // the stream to which the readahead belongs

    Page []pagesToFill;             // the actual pages where data will go to
    long intendReadTillOffset;
    public RAWorker next;
    RAWorker(MapRFsInStream istr, Page []pages, long readTillOffset) {
      this.istr = istr;
      this.pagesToFill = pages;
      this.intendReadTillOffset = readTillOffset;
    }
    RAWorker(MapRFsInStream istr) {
      this.istr = istr;
      this.pagesToFill = null;
      this.intendReadTillOffset = 0;
    }

    /* Actual code to run readahead for this particular pages */
    void run(SFid sfid) {
      try {
          if (pagesToFill != null) {
              /* Force the fill */
              istr.inode_.fillPages(pagesToFill, sfid, null, null, intendReadTillOffset);
          } else {
              /* readahead object dequeued with no pages => must be a control object
               * used by thread-pool
               */
              synchronized (istr) {
                  istr.notify();
              }
          }
      } catch (IOException e) { }
    }
  }

  /*
   * Readahead thread impl.
   */
  class RAThread implements Runnable {
    SFid sfid_;
    RAThread() { 
      sfid_ = new SFid();
    }
    public void run() {
      while(true) {
        RAWorker raw = null;
        if ((raw = raList_.deq()) == null) {
          /* NULL => empty list */
          if (raList_.exiting()) {
            break;
          }
          continue;
        }
        raw.run(sfid_);
      }
      raList_.incrementExits();
    }
  }

  /*
   * Simple class to maintain lists of readaheads yet to be done
   */
  static class RAList {
    RAWorker head;
    RAWorker tail = null;
    boolean exiting;
    int thread_exits;
    RAList() {
      head = null;
      exiting = false;
      thread_exits = 0;
    }
    void enq(RAWorker rawork) {
      synchronized(this) {
        if (tail != null) {
          tail.next = rawork;
        } else {
          head = rawork;
        }
        tail = rawork;
        rawork.next = null;
        notifyAll();
      }
    }
    RAWorker deq() {
      RAWorker raw = null;
      try {
        synchronized(this) {
          while(head == null) {
            if (exiting) {
              return null; // 'return' to avoid nested if
            }
            wait();
          }
          raw = head;
          head = head.next;
          if (head == null) tail = null;
          return raw;
        }
      } catch (Exception e) { }
      return raw;
    }

    void waitTillRunnersDie() {
      boolean interrupted = false;
      synchronized(this) {
        exiting = true;
        notifyAll();
        // An interrupt does not end the wait, as the inode is closed once it returns.
        while (thread_exits < MapRClient.RA_THREADS) {
          try {
            wait();
          } catch (InterruptedException e) {
            interrupted = true;
          }
        }
      }
      if (interrupted)
        Thread.currentThread().interrupt();
    }

    void incrementExits() {
      synchronized(this) {
        thread_exits++;
        notify();
      }
    }
    boolean exiting() {
      return exiting;
    }
  }


  /* Constructor for file open */
  protected MapRFsInStream(long clntPtr, long filePtr,
      String filename, FileSystem.Statistics stats, InodeAttributes attr, MapRUserInfo userInfo)
      throws IOException {
    if (throttleCheck_) {
      // Only counted when MAPR_IMPALA_RA_THROTTLE is set; the counter rises even when the limit is
      // already reached, so close() decrements it once per open stream regardless.
      this.raAvailable_ = currentOpenStreams.incrementAndGet() < MAX_OPEN_STREAMS;
    } else {
      this.raAvailable_ = true;
    }
    try {
      inode_ = new Inode(clntPtr, filePtr, filename,
          this, attr, LoggerProxy.InodeLogger, userInfo);
    } catch (IOException e) {
      // Not opened, so no close() gives the count back.
      if (throttleCheck_) {
        currentOpenStreams.decrementAndGet();
      }
      throw e;
    }
    sfid_ = new SFid();
    curPage_ = null;
    curPos_ = 0;
    prevPageOff_ = -1;
    // start with 3 hits so that if caller is reading serially the very first
    // read request kicks off the readahead process
    raHits_ = 3;
    raReverse_ = 0;
    raPos_ = 0;
    stats_ = stats;
    raCurrentReadStartPos_ = 0;
    raCurrentReadLength_ = 0;
    dropBehindSet_ = false;
  }

  public MapRFsInStream(long clntPtr, long filePtr, 
      String filename, FileSystem.Statistics stats, MapRUserInfo userInfo)
      throws IOException {
    this(clntPtr, filePtr, filename, stats, null, userInfo);
  }

  public String getFidStr() {
    return inode_.getFidStr();
  }

  public long [] getFidServers() {
    return inode_.getFidServers();
  }

  public long getChunkSize() {
    return inode_.getChunkSize();
  }

  public void openAndRead(PathId pfid, String file, int length) throws IOException {
    curPage_ = inode_.getDataIntoCache(0, length, length-1, sfid_, pfid, file);
  }

  // record parameters of latest user-request for read, so that readahead
  // code can use them
  void saveReadRequestParamsForRA(long pos, int len) {
    raCurrentReadStartPos_ = pos;
    raCurrentReadLength_ = len;
  }

  /**
   * Also starts the two readahead threads when readahead is enabled, so it should run at most once
   * per stream. The return value is a count of 8192-byte pages: with readahead,
   * 131072*(2*2+1)/8192 = 80; without threads, 524288/8192+1 = 65; with buffering off,
   * 2*(65536/8192)+1 = 17.
   */
  public int getCacheSize(InodeAttributes iattr) {
    RAThread []raThread = new RAThread[MapRClient.RA_THREADS];
    if (MapRClientImpl.readBuffering()) {
      /* Read buffering is turned on - default case */
      if (iattr.filesize > (8*1024*1024) && raAvailable_) {
        raEnabled_ = true;
        raList_ = new RAList();
        for (int i = 0; i < MapRClient.RA_THREADS; ++i) {
          raThread[i] = new RAThread();
          Thread t = new Thread(null, raThread[i], "MapR RA");
          t.setDaemon(true);
          t.start();
        }
        /* (2*NUM_RA) to account for caching both current and previous RAs */
        return ((RA_SIZE*(2*NUM_RA+1))/MapRClient.PageSize);
      } else {
          /* file too small for read-ahead, or, excess read-ahead max open streams */
        raEnabled_ = false;
        // These sizes replace the defaults, so updateReadAhead must not run with the old values
        // after this.
        READ_SIZE = 512*1024;
        NUM_RA = 1;
        RA_SIZE = NUM_RA*READ_SIZE;
        return ((RA_SIZE/MapRClient.PageSize)+1);
      }
    } else {
      /* Read buffering turned off */
      raEnabled_ = false;
      READ_SIZE = 64*1024;
      NUM_RA = 1;
      RA_SIZE = NUM_RA*READ_SIZE;
      return (2*(READ_SIZE/MapRClient.PageSize)+1);
    }
  }

  /**
   * Simply discard the current page
   */
  void dropCurrentPage() {
    if (curPage_ != null) {
      Page p = curPage_;
      curPage_ = null;

      if(dropBehindSet_) {
        inode_.discardPage(p);
      } else {
        inode_.returnPageToCache(p);
      }
    }
  }

  void dropAndRefillCurrentPage(long intendReadTillOffset) throws IOException {
    dropCurrentPage();
    // update readahead state
    updateReadAhead(intendReadTillOffset);
    curPage_ = inode_.getDataIntoCache(curPos_, 1, intendReadTillOffset, sfid_, null, null);
  }

  boolean outsideCurrentPage() {
    // Page ids are file offsets shifted by 13, i.e. divided by the 8192-byte page size.
    long pageOff = curPage_.pageId << MapRClient.LogPageSize;
    return curPos_ < pageOff || curPos_ >= pageOff + MapRClient.PageSize;
  }

  @Override
  public long getPos() {
    return curPos_;
  }

  public long getFileLength() {
    return inode_.eof();
  }

  @Override
  public boolean seekToNewSource(long pos) {
    return false;
  }

  /*
   * Implement the InputStream primitives
   */

  private synchronized int readIntoDirectByteBuffer(ByteBuffer buffer) throws IOException {
    int start = -1;
    int lenInPage = -1;
    int bytesRead = 0;
    int length = buffer.remaining();

    // A full buffer reads nothing and leaves the position alone. Otherwise length is capped to
    // the bytes left before EOF; at EOF the position is pinned to EOF and -1 is returned.
    if (length == 0) {
      return 0;
    }
    if (curPos_ + length > inode_.eof()) {
      // cannot read beyond EOF
      length = (int) (inode_.eof() - curPos_);
    }
    if (length <= 0) {
      curPos_ = inode_.eof();
      return -1;
    }

    long intendReadTillOffset = curPos_+length;
    saveReadRequestParamsForRA(curPos_, length);
    while (length > 0) {
      // Refill happens only when the position leaves the held page, so consecutive small reads
      // reuse it.
      if (curPage_ == null || outsideCurrentPage()) {
        dropAndRefillCurrentPage(intendReadTillOffset);
      }
      // A missing page or a position already at EOF ends the loop with a short count rather than
      // an error.
      if (curPage_ == null || curPos_ == inode_.eof()) {
        break;
      }
      Page p = curPage_;
      start = (int)(curPos_ % MapRClient.PageSize);
      lenInPage = MapRClient.PageSize - start;
      if (lenInPage > length) lenInPage = length;
      p.bbuf.position(start);
      // The page buffer is shared with later reads, so its limit is restored after the bulk put.
      int origLimit = p.bbuf.limit();
      p.bbuf.limit(start+lenInPage);
      buffer.put(p.bbuf);
      p.bbuf.limit(origLimit);
      curPos_ += lenInPage;
      length -= lenInPage;
      bytesRead += lenInPage;
    }
    if (bytesRead <= 0) {
      return -1;
    }
    if (stats_ != null) {
      stats_.incrementBytesRead(bytesRead);
      stats_.incrementReadOps(1);
    }
    return bytesRead;
  }

  @Override
  public synchronized int read(byte[] buffer, int bufOffset, int length) throws IOException {
    int start = -1;
    int lenInPage = -1;
    int bytesRead = 0;

    // A request for no bytes reads nothing and leaves the position alone.
    if (length == 0) {
      return 0;
    }
    // Same EOF clamping as the direct-buffer path; -1 only when nothing is left to read.
    if (curPos_ + length > inode_.eof()) {
      // cannot read beyond EOF
      length = (int) (inode_.eof() - curPos_);
    }
    if (length <= 0) {
      curPos_ = inode_.eof();
      return -1;
    }

    long intendReadTillOffset = curPos_+length;
    saveReadRequestParamsForRA(curPos_, length);
    while (length > 0) {
      if (curPage_ == null || outsideCurrentPage()) {
        dropAndRefillCurrentPage(intendReadTillOffset);
      }
      if (curPage_ == null || curPos_ == inode_.eof()) {
        break;
      }
      Page p = curPage_;
      start = (int)(curPos_ % MapRClient.PageSize);
      lenInPage = MapRClient.PageSize - start;
      if (lenInPage > length) lenInPage = length;
      p.bbuf.position(start);
      p.bbuf.get(buffer, bufOffset, lenInPage);
      curPos_ += lenInPage;
      length -= lenInPage;
      bytesRead += lenInPage;
      bufOffset += lenInPage;
    }
    if (bytesRead <= 0) {
      return -1;
    }
    if (stats_ != null) {
      stats_.incrementBytesRead(bytesRead);
      stats_.incrementReadOps(1);
    }
    return bytesRead;
  }

  @Override
  public synchronized int read(ByteBuffer buf) throws IOException {
    int bytesRead = 0;
    if (buf.isDirect()) {
      bytesRead = readIntoDirectByteBuffer(buf);
    } else {
      // Reads through the backing array, from the array index of buf.position(); the count is
      // limited to the bytes remaining before the limit.
      bytesRead =
          read(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
      // -1 at EOF must not move the position
      if (bytesRead > 0) {
        buf.position(buf.position() + bytesRead);
      }
    }
    return bytesRead;
  }

  @Override
  public synchronized int read() throws IOException {
    if (curPage_ == null || outsideCurrentPage()) {
      // Passing 0 as the intended end offset means a single-byte read gives no hint of how far the
      // caller will read.
      dropAndRefillCurrentPage(0);
    }
    if (curPage_ == null || curPos_ >= inode_.eof()) {
      curPos_ = inode_.eof();
      dropCurrentPage();
      return -1;
    }
    int posInBuf = (int) (curPos_ % MapRClient.PageSize);
    curPos_++;
    if (stats_ != null) {
      stats_.incrementBytesRead(1);
      stats_.incrementReadOps(1);
    }
    return curPage_.bbuf.get(posInBuf) & 0xff;
  }

  @Override
  public synchronized void seek(long pos) throws IOException {
    if (pos > inode_.eof()) {
      throw new EOFException("Seeking beyond EOF, file: " + inode_.filename() +
          ", file length: " + inode_.eof() + ", seeking to: " +pos);
    }
    if (pos < 0) {
      throw new IOException("Seeking before beginning, file: " + inode_.filename() +
          ", seeking to: " + pos);
    }
    if (pos == curPos_) {
      return;
    }
    // A second backward seek in a row resets the sequential-read detection, so readahead stops
    // until three consecutive pages are read again. prevPageOff_ = -2 keeps the next page from
    // counting as a hit.
    if (pos < curPos_) {
      ++raReverse_;
      if (raReverse_ > 1) {
        raPos_ = 0;
        prevPageOff_ = -2;
        raHits_ = 0;
      }
    } else {
      raReverse_ = 0;
    }
    curPos_ = pos;
    // either anterior to current page or beyond it
    if (curPage_ != null && outsideCurrentPage()) {
      dropCurrentPage();
    }
  }

  /*
   * Implement PositionedReadable interfaces
   */
  @Override
  public int read(long startPos, byte[] buffer,
      int bufOffset, int length) throws IOException {
    Inode inode;

    synchronized(this) {
      inode = inode_;
    }

    if (inode == null) {
      throw new IOException("File already closed");
    }

    if (startPos >= inode.eof()) {
      /* return EOF if readind beyond position */
      return -1;
    }

    if (startPos+length > inode.eof()) {
      length = (int) (inode.eof() - startPos);
    }

    // read_pages = (last block to read) - (first block to read) + 1
    long saveStartPos = startPos; // Save the start pos
    long firstPageId = (startPos >> MapRClient.LogPageSize);
    // Example: startPos 10000, length 10000 covers pages 1 to 2, so numPages = 2 and
    // intendReadTillOffset = 3*8192-1 = 24575.
    int numPages = (int)(((startPos+length-1) >> MapRClient.LogPageSize) - firstPageId + 1);
    long intendReadTillOffset = ((firstPageId+numPages) << MapRClient.LogPageSize) - 1;
    Page []pages = new Page[numPages];
    int lenLeft = length;
    int i;

    for (i = 0; i < numPages; i++) {
      Page p = new Page(null, false, MapRClient.PageSize, false);

      p.pageId = firstPageId + i;
      pages[i] = p;

      // side-effect: populate p.validStart and p.validLen
      /* validStart can be a non-zero value only in first page */
      p.validStart = (int)(startPos & (MapRClient.PageSize -1));
      p.validLen = MapRClient.PageSize - p.validStart;
      if (p.validLen > lenLeft) p.validLen = lenLeft;
      lenLeft -= p.validLen;
      startPos += p.validLen;
    }

    try {
      // After this op each page in 'pages' has information about what part
      // of the file has been actually filled in
      int ret = inode.readPages(pages, intendReadTillOffset);
      // A short or negative return from readPages shrinks length; negative becomes the IOException
      // below, and the pages are still released first.
      if (length > ret) { length = ret; }

      if (length > 0) {
        startPos = saveStartPos;
        if (length > 0) {
          if (stats_ != null) stats_.incrementBytesRead(length);
        }

        { // copy from pages[] (which have the data) to 'buffer'

          int lenRead = length;
          // Copying relies on the pages being consecutive, starting at the one that holds
          // saveStartPos.
          for (i = 0; lenRead > 0; ) {
            int start = (int)(startPos % MapRClient.PageSize);
            int lenInPage = MapRClient.PageSize - start;
            if (lenInPage > lenRead) lenInPage = lenRead;
            Page p = pages[i++];
            p.bbuf.position(start);
            p.bbuf.get(buffer, bufOffset, lenInPage);
            lenRead -= lenInPage;
            startPos += lenInPage;
            bufOffset += lenInPage;
          }
        }
      }
    } finally {
      // cleanup 'pages'
      for (i = 0; i < numPages; ++i) {
        pages[i].releaseStorage();
        pages[i] = null;
      }
    }
    if (length < 0) {
      throw new IOException("error during read");
    }
    if (stats_ != null) {
      stats_.incrementReadOps(1);
    }
    return length;
  }

  @Override
  public void readFully(long pos, byte[] buffer) throws IOException {
    readFully(pos, buffer, 0, buffer.length);
  }

  @Override
  public void readFully(long pos, byte[] buffer, int bufOffset, int length)
      throws IOException {
    // Throws up front when the range passes EOF, and when a read returns no bytes before the
    // buffer is full.
    if (getFileLength() - pos < length) {
      throw new EOFException("Not enough data to fill buffer");
    }
    for (int n = 0; n < length; ) {
      int ret = read(pos + n, buffer, bufOffset + n, length - n);
      if (ret <= 0) {
        throw new EOFException("Not enough data to fill buffer");
      }
      n += ret;
    }
  }

  public void adviseFile(MapRFsDataInputStream.FadviseType type, long offset, long count) throws IOException {

    if(inode_ != null) {
      switch(type) {
      case FILE_DONTNEED:
        inode_.adviseFile(MapRClient.FADVISEDONTNEED , offset, count);
        break;
      default:
      }
    }
  }

  /*
   * Close can currently be synchronous
   */
  @Override
  public synchronized void close() throws IOException {
    if (inode_ != null) {
      dropCurrentPage();
      // The stream is removed from the inode before waiting, then close blocks until both
      // readahead threads have counted their exit.
      if (raEnabled_) {
        inode_.removeFromInStreams();
        raList_.waitTillRunnersDie();
        raList_ = null;
      }
      inode_.close();
      inode_ = null;
      if (throttleCheck_) {
        currentOpenStreams.decrementAndGet();
      }
    }
  }

  void updateReadAhead(long intendReadTillOffset) throws IOException {
   
    // With buffering off, requests larger than a page are prefetched from the page-aligned request
    // start, capped at 2*READ_SIZE. Example: pos 10000, len 100000 gives aligned pos 8192 and len
    // 108191, capped to 131072.
    if (!MapRClientImpl.readBuffering()) {
      /* Read buffering off */
      int len = raCurrentReadLength_;
      if (len > MapRClient.PageSize) {
        // read-size > page-size => pro-actively read-ahead READ_SIZE data
        if (len > 2*READ_SIZE) len = 2*READ_SIZE;

        long pos = raCurrentReadStartPos_;
        if (pos % MapRClient.PageSize != 0) {
          pos = pos - (pos % MapRClient.PageSize);
          len += (MapRClient.PageSize-1);
          if (len > 2*READ_SIZE) len = 2*READ_SIZE;
        }

        if (pos + len > inode_.eof()) {
          len = (int) (inode_.eof() - pos);
          if (len <= 0) { return; }
        }
        // scraps from earlier read-request may not have been read
        // subtract them off since we are anyway going to read them now
        raCurrentReadLength_ -= len;

        Page p = inode_.getDataIntoCache(pos, len, intendReadTillOffset,sfid_,null,null);
        if (null != p) {
          inode_.returnPageToCache(p);
          p = null;
        }
      }
      return;
    }

    // readahead turned on
    if (curPos_ >> MapRClient.LogPageSize == prevPageOff_ + 1) ++raHits_;
    prevPageOff_ = curPos_ >> MapRClient.LogPageSize;

    if (raHits_ < 3) return;

    // read-ahead upon hitting a read at READ_SIZE boundary.
    if ((curPos_ % READ_SIZE) != 0) return;

    // Code below is to detect whether we have crossed the next r/w window
    // (i.e. our read position is beyond RA position) and to trigger the
    // corresponding readahead request.

    if (raEnabled_) {
        boolean didRA = false;
        long raDistance = (raPos_ - curPos_);
        // This is used for 'skip' pattern detection. Note that raHits_ is
        // reset in the seek() method.
        if (raHits_ > 10 && raDistance > (2*RA_SIZE)) {
          raPos_ = curPos_;
        }
        // check for chunk boundary
        long chunksz = inode_.attrs().chunksize;
        if (chunksz > 0 && (curPos_ % chunksz) == 0) {
          raPos_ = curPos_;
        } else if (raPos_ <= curPos_ &&
                   ((chunksz > 0 && (curPos_ & (chunksz-1)) >= NUM_RA*RA_SIZE) ||
                    (chunksz == 0 && curPos_ >= NUM_RA*RA_SIZE))) {
          int i = 0;
          for (i = 0; i < NUM_RA; ++i) {
            raPos_ = curPos_ + ((i+1) * RA_SIZE);
            if (raPos_ < inode_.eof()) {
              int sz = RA_SIZE;
              if (raPos_ + sz > inode_.eof()) {
                sz = (int) (inode_.eof() - raPos_);
              }
              // prevent readahead across chunk boundaries
              long curChunk;
              if (chunksz != 0) {
                 curChunk = curPos_ / chunksz;
              } else {
                 curChunk = 0;
              }
              // curChunk == raPos_./chunksz covers wrap around case
              // curChunk == (raPos_+sz)/chunksz covers near the end of chunk
              if (sz > 0 &&
                  (chunksz == 0 || (curChunk == (raPos_/chunksz) &&
                                    curChunk == ((raPos_+sz)/chunksz)))) {
                // allocate Pages. Do it here in foreground itself for 2 reasons -
                // (a) 'Simple'. Avoid synchronization, inconsistency etc. caused
                //     by handing over most of the work to the BG thread.
                // (b) Allow interested applications to be able to know whether
                //     readahead completed successfully (sort of async interface)
                Page []pages = inode_.allocateReadaheadPages(raPos_, sz);
                if (pages != null) {
                  didRA = true;
                  // enqueue into work-list for the thread-pool
                  RAWorker ra = new RAWorker(this, pages, intendReadTillOffset);
                  raList_.enq(ra);
                }
              }
            }
          }
        }
        // The foreground also fetches from curPos_: RA_SIZE when background work was queued,
        // otherwise READ_SIZE. The result is clamped to EOF.
        int sz = (didRA) ? RA_SIZE : READ_SIZE;
        if (curPos_+sz > inode_.eof()) {
          sz = (int)(inode_.eof() - curPos_);
          if (sz <= 0) { return; }
        }
        Page p = inode_.getDataIntoCache(curPos_, sz, intendReadTillOffset,sfid_,null,null);
        if (null != p) {
          inode_.returnPageToCache(p);
          p = null;
        }
    } else {
      // Readahead threads not enabled, just do NUM_RA*READ_SIZE foreground IO
      if ((curPos_ % RA_SIZE) != 0) return;
      long pos = curPos_;
      for (int i = 0; i < NUM_RA; ++i) {
        int sz = READ_SIZE;
        if (pos + sz > inode_.eof()) {
          sz = (int) (inode_.eof() - pos);
          if (sz <= 0) { return; }
        }
        Page p = inode_.getDataIntoCache(pos, sz, intendReadTillOffset,sfid_,null,null);
        if (null != p) {
          inode_.returnPageToCache(p);
          p = null;
        }
        pos += sz;
      }
    }
  }

  boolean dropBehindSet_;

  @Override
  public void setReadahead(Long readAhead) {
   /* Currently no support to set RA value */
  }

  @Override
  public void setDropBehind(Boolean dropBehind) {
    dropBehindSet_ = dropBehind;
  }

  private final boolean raAvailable_;
  /**
   * Set once at class load from the MAPR_IMPALA_RA_THROTTLE property; being present at all enables
   * it, whatever its value.
   */
  static boolean throttleCheck_;
  static {
    if (System.getProperty("MAPR_IMPALA_RA_THROTTLE") != null ) {
      throttleCheck_ = true;
    } else {
      throttleCheck_ = false;
    }
  }
}
