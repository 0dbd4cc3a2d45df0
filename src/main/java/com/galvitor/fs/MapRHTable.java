package com.galvitor.fs;

import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbserver;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Table handle over an inode opened through its own MapRFileSystem; the actual close waits until
 * close() was called and no registered scanner remains.
 */
public class MapRHTable implements Closeable, MapRConstants {
  private static final Log LOG = LogFactory.getLog(MapRHTable.class);

  private MapRFileSystem maprfs_;
  private Configuration conf_;
  private byte[] tableNameInBytes_;
  private Path tablePath_;
  private String clusterName_;
  private Inode inode_;

  /**
   * closeCalled_ records the request, closed_ that resources were released.
   */
  private boolean closed_ = false;
  private boolean closeCalled_ = false;
  private LinkedList<MapRResultScanner> allScanners_ = new LinkedList<MapRResultScanner>();

  /**
   * Volatile because refreshSchema reads it outside cfSchemaLock_; 0 means no schema cached yet.
   */
  private volatile long schemaVersion_;
  private Dbserver.ColumnFamilyScanResponse cfSchema_;
  private Object cfSchemaLock_ = new Object();
  private Map<Integer, Dbserver.SchemaFamily> idToSchemaMap_ = new HashMap<Integer, Dbserver.SchemaFamily>();
  private Map<String, Dbserver.SchemaFamily> nameToSchemaMap_ = new HashMap<String, Dbserver.SchemaFamily>();

  /**
   * Compares as unsigned 64-bit values; e.g. -1 (all bits set) counts as greater than 1.
   */
  public static boolean unsignedLessThan(long a, long b) {
    if (flip(a) < flip(b))
      return true;
    return false;
  }

  /**
   * Flipping the sign bit maps unsigned order onto signed order: 0 becomes Long.MIN_VALUE and -1
   * becomes Long.MAX_VALUE.
   */
  public static long flip(long a) {
    return a ^ 0x8000000000000000L;
  }

  static {
    // Runs once at class initialization, before any instance exists.
    ShimLoader.load();    
  }

  /**
   * Resets both close flags, so a closed instance can be initialized again; finishes by filling
   * the family caches.
   */
  public synchronized void init(Configuration conf, Path tablePath) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Init table " + tablePath);
    }
    conf_ = conf;
    closed_ = false;
    closeCalled_ = false;
    // Only the last path component, encoded as UTF-8.
    tableNameInBytes_ = tablePath.getName().getBytes("UTF-8");
    tablePath_ = tablePath;

    maprfs_ = new MapRFileSystem();
    maprfs_.initialize(tablePath_.toUri(), conf);

    clusterName_ = maprfs_.getClusterName(tablePath_.toUri());
    inode_ = maprfs_.openTable(tablePath_, this);

    // Loads the family caches before any name or id lookup.
    refreshSchema();
    if (LOG.isDebugEnabled()) {
      LOG.debug("opened table " + tablePath + " clustername " + clusterName_);
    }
  }

  public void put(MapRPut mput) throws IOException {
    put(new MapRPut[] { mput });
  }

  public void put(MapRPut[] mputs) throws IOException {
    inode_.put(mputs);
  }

  /**
   * Defaults to blocking during the sync put.
   */
  public void syncPut(MapRPut mput) throws IOException {
    syncPut(mput, true);
  }

  public void syncPut(MapRPut[] mputs) throws IOException {
    syncPut(mputs, true);
  }

  /**
   * @param mput
   * @param shouldBlock - Should block while doing a sync put
   * @throws IOException
   */
  public void syncPut(MapRPut mput, boolean shouldBlock) throws IOException {
    syncPut(new MapRPut[] { mput }, shouldBlock);
  }

  /**
   * @param mputs
   * @param shouldBlock - Should block while doing a sync put
   * @throws IOException
   */
  public void syncPut(MapRPut[] mputs, boolean shouldBlock) throws IOException {
    // rowMut is always false on this path.
    inode_.syncPut(mputs, shouldBlock, false);
  }

  /**
   * @param mputs
   * @param shouldBlock - Should block while doing a sync put
   * @throws IOException
   */
  public void syncPut(MapRPut[] mputs, boolean shouldBlock, boolean rowMut) throws IOException {
    inode_.syncPut(mputs, shouldBlock, rowMut);
  }

  /**
   * @param tableUuid
   * @return the bulkloader cookie
   * @throws IOException
   */
  public long getBulkLoader(byte [] tableUuid) throws IOException {
    return inode_.getBulkLoader(tableUuid);
  }
  
  /** Closes the bulkloader identified by the given id.
   * 
   * @param bulkLoaderId
   * @throws IOException
   */
  public void bulkLoaderClose(long bulkLoaderId) throws IOException {
    inode_.bulkLoaderClose(bulkLoaderId);
  }
  
  /** Appends key-value pairs to the table using the bulkloader components.
   * 
   * @param bulkLoaderId
   * @param mput
   * @throws IOException
   */
  public void bulkLoaderAppend(long bulkLoaderId, MapRPut mput) throws IOException {
    bulkLoaderAppend(bulkLoaderId, new MapRPut[] { mput });
  }
  
  /** Appends key-value pairs to the table using the bulkloader components.
   * 
   * @param bulkLoaderId
   * @param mput
   * @throws IOException
   */
  public void bulkLoaderAppend(long bulkLoaderId, MapRPut[] mput) throws IOException {
     inode_.bulkLoaderAppend(bulkLoaderId, mput);
   }

  public byte[] getName() {
    return tableNameInBytes_;
  }

  public Path getTablePath() {
    return tablePath_;
  }

  /**
   * Only marks the request; the release happens in tryClose now or, if scanners remain, when the
   * last scanner closes.
   */
  public synchronized void close() throws IOException {
    if (closeCalled_) {
      return;
    }
    closeCalled_ = true;
    tryClose();
  }

  /**
   * Does nothing unless close was requested, no scanners are registered and the table is not
   * already closed.
   */
  public synchronized void tryClose() throws IOException {
    if (!closeCalled_) {
      return;
    }
    if (!allScanners_.isEmpty()) {
      return;
    }
    if (closed_) {
      return;
    }
    allScanners_.clear();
    idToSchemaMap_.clear();
    nameToSchemaMap_.clear();
    // Resetting to 0 makes a later init fetch the full schema again.
    schemaVersion_ = 0;
    inode_.removeFromTables();
    inode_.close();
    closed_ = true;
    // The file system init opened for this table goes with it.
    maprfs_.close();
    LOG.debug("Closing the table " + tablePath_);
  }

  public void flushCommits() throws IOException {
    inode_.flushPuts();
  }

  /**
   * Extracts certain cells from a given row.
   *
   * @param mget The object that specifies what data to fetch and from which row.
   * @return The data coming from the specified row.
   * @throws IOException if a remote or network exception occurs.
   */
  public MapRResult get(MapRGet mget) throws IOException {
    // Defaults to flushing before the get.
    return get(mget, true);
  }

  public MapRResult[] get(final MapRGet[] mgets) throws IOException {
    return get(mgets, true);
  }

  /**
   * Extracts certain cells from a given row.
   *
   * @param mget The object that specifies what data to fetch and from which row.
   * @param shouldFlush - should flush the contents before doing a get?
   * @return The data coming from the specified row.
   * @throws IOException if a remote or network exception occurs.
   */
  public MapRResult get(MapRGet mget, boolean shouldFlush) throws IOException {

    // The single get is sent as a one-element batch; its result is read back from the get object.
    MapRGet[] mgets = new MapRGet[] { mget };
    inode_.get(mgets, shouldFlush);
    return mgets[0].getResult();

  }

  /**
   * Extracts certain cells from the given rows, in batch.
   *
   * @param mgets The objects that specify what data to fetch and from which
   * rows.
   *
   * @return The data coming from the specified rows, one result per get.
   * @throws IOException if a remote or network exception occurs.
   *
   */
  public MapRResult[] get(final MapRGet[] mgets, boolean shouldFlush) throws IOException {
    inode_.get(mgets, shouldFlush);

    // One result per get, in the same order as mgets.
    MapRResult[] results = new MapRResult[mgets.length];
    int i = 0;

    for (MapRGet mget : mgets) {
      results[i++] = mget.getResult();
    }

    return results;
  }

  public void freeArena(long arenaAddr) {
    inode_.freeArena(arenaAddr);
  }

  /**
   * A registered scanner holds off tryClose until it is removed.
   */
  public void addScanner(MapRResultScanner scanner) {
    synchronized (this) {
      allScanners_.addLast(scanner);
    }
  }

  public void removeScanner(MapRResultScanner scanner) {
    synchronized (this) {
      allScanners_.remove(scanner);
    }
  }

  /**
   * Increments one or more columns within a single row.
   *
   * @param incr object that specifies the row and columns to increment
   * @throws IOException if a remote or network exception occurs
   */
  public void increment(MapRIncrement incr) throws IOException {
    increment(incr, true);
  }

  public void increment(MapRIncrement incr, boolean shouldFlush) throws IOException {
    inode_.increment(incr, shouldFlush);
  }

  /**
   * Checks if a row/family/qualifier value matches the expected
   * value. If it does, it puts the put specified.
   *
   * @param row to check
   * @param family column family to check
   * @param qualifier column qualifier to check
   * @param value the expected value
   * @param put data to put if check succeeds
   * @return true if the new put was executed, false otherwise
   * @throws IOException e
   */
  public boolean checkAndPut(byte [] row, boolean useCf, int family, byte [] qualifier,
      byte [] value, MapRPut put)
      throws IOException {
    return checkAndPut(row, useCf, family, qualifier, value, put, true);
  }

  /**
   * Checks if a row/family/qualifier value matches the expected
   * value. If it does, it puts the put specified.
   *
   * @param row to check
   * @param family column family to check
   * @param qualifier column qualifier to check
   * @param value the expected value
   * @param put data to put if check succeeds
   * @param shouldFlush
   * @return true if the new put was executed, false otherwise
   * @throws IOException e
   */
  public boolean checkAndPut(byte [] row, boolean useCf, int family, byte [] qualifier,
      byte [] value, MapRPut put, boolean shouldFlush)
      throws IOException {
    return inode_.checkAndPut(row, useCf, family, qualifier, value, put, shouldFlush);
  }

  public void delete(MapRPut mput) throws IOException {
    inode_.delete(new MapRPut[] { mput });
  }

  public void delete(MapRPut[] mputs) throws IOException {
    inode_.delete(mputs);
  }

  /**
   * Checks if a row/family/qualifier value matches the expected
   * value. If it does, it adds the delete.
   *
   * @param row to check
   * @param family column family to check
   * @param qualifier column qualifier to check
   * @param value the expected value
   * @param delete data to delete if check succeeds
   * @return true if the new delete was executed, false otherwise
   * @throws IOException e
   */
  public boolean checkAndDelete(byte [] row, boolean useCf, int family,
    byte [] qualifier, byte [] value, MapRPut delete)
  throws IOException {
    return checkAndDelete(row, useCf, family, qualifier, value, delete, true);
  }

  /**
   * Checks if a row/family/qualifier value matches the expected
   * value. If it does, it adds the delete.
   *
   * @param row to check
   * @param family column family to check
   * @param qualifier column qualifier to check
   * @param value the expected value
   * @param delete data to delete if check succeeds
   * @param shouldFlush
   * @return true if the new delete was executed, false otherwise
   * @throws IOException e
   */
  public boolean checkAndDelete(byte [] row, boolean useCf, int family,
    byte [] qualifier, byte [] value, MapRPut delete, boolean shouldFlush)
  throws IOException {
    return inode_.checkAndDelete(row, useCf, family, qualifier, value, delete, shouldFlush);
  }

  public void append(MapRPut mput, boolean needResult) throws IOException {
    append(mput, needResult, true);
  }

  public void append(MapRPut mput, boolean needResult, boolean shouldFlush) throws IOException {
    inode_.append(mput, needResult, shouldFlush);
  }

  /**
   * The file system is initialized against this table's URI, so init must have run first;
   * tableName is decoded with the platform default charset.
   */
  public void createTable(Configuration conf, byte [] tableName) throws IOException {
    Path tablePath = new Path(new String(tableName));
    MapRFileSystem maprfs = new MapRFileSystem();
    maprfs.initialize(tablePath_.toUri(), conf);
    try {
      maprfs.createTable(tablePath);
    } finally {
      maprfs.close();
    }
  }

  /**
   * Passes the cached version; a null reply leaves the cache untouched.
   */
  void refreshSchema() throws IOException {
    byte[] newSchema = inode_.getSchema(schemaVersion_);
    if (newSchema != null) {
      Dbserver.ColumnFamilyScanResponse scanResp;
      scanResp = Dbserver.ColumnFamilyScanResponse.parseFrom(newSchema);

      // Check we are actually updating the data
      if (unsignedLessThan(schemaVersion_, scanResp.getVersion())) {
        synchronized (cfSchemaLock_) {
          // Double check
          if (unsignedLessThan(schemaVersion_, scanResp.getVersion())) {
            // Both maps are rebuilt from scratch, so families no longer in the schema drop out.
            idToSchemaMap_.clear();
            nameToSchemaMap_.clear();
            cfSchema_ = scanResp;
            int families = cfSchema_.getCfAttrListCount();
            if (LOG.isDebugEnabled()) {
              LOG.debug("Updating schema #families " + families);
            }
            for (int i = 0; i < families; i++) {
              Dbserver.SchemaFamily sf = cfSchema_.getCfAttrList(i).getSchFamily();
              idToSchemaMap_.put(sf.getId(), sf);
              nameToSchemaMap_.put(sf.getName(), sf);
              if (LOG.isDebugEnabled()) {
                LOG.debug("Caching family name=" + sf.getName() + ", id=" + sf.getId());
              }
            }
            // Stored only after the maps are filled, so the next refresh asks for changes past
            // this version.
            schemaVersion_ = scanResp.getVersion();
          }
        }
      }
    }
  }

  /**
   * Cache first; on a miss the inode is asked and the cache refreshed, but the inode's answer is
   * returned even if the refresh adds nothing.
   */
  public String getFamilyName(int id) throws IOException {
    Dbserver.SchemaFamily sf;
    synchronized (cfSchemaLock_) {
      sf = idToSchemaMap_.get(id);
    }
    if (sf != null) {
      return sf.getName();
    }

    // Try to update it.
    ErrorValue err = new ErrorValue();
    // Preset to 0 so only an error set by the call counts as failure.
    err.error = 0;
    String fname = inode_.getFamilyName(id, err);
    if (err.error != 0) {
      throw new IOException("Failed to get column family name for id=" + id
              + ", error=" + err.error);
    }
    refreshSchema();
    return fname;
  }

  /**
   * Same lookup order as getFamilyName, keyed by name.
   */
  public int getFamilyId(String name) throws IOException {
    Dbserver.SchemaFamily sf;
    synchronized (cfSchemaLock_) {
      sf = nameToSchemaMap_.get(name);
    }
    if (sf != null) {
      return sf.getId();
    }

    // Try to update it.
    ErrorValue err = new ErrorValue();
    err.error = 0;
    int id = inode_.getFamilyId(name, err);

    if (err.error != 0) {
      throw new IOException("Failed to get column family name for name=" + name
              + ", error " + err.error);
    }
    refreshSchema();
    return id;
  }

  public MapRTabletScanner getTabletScanner(byte [] row) throws IOException {
    return maprfs_.getTabletScanner(tablePath_, row);
  }

  public MapRTabletScanner getTabletScanner() throws IOException {
    return maprfs_.getTabletScanner(tablePath_);
  }

  public String getServerForCid(int cid) throws IOException {
    return maprfs_.getServerForCid(cid, clusterName_);
  }

  public void asyncFlush() throws IOException {
    inode_.flushPuts();
  }
  
  public long getScanner(MapRScan scan) throws IOException {
    return inode_.getScanner(scan);
  }

  public void closeScanner(long scannerId) throws IOException {
    inode_.closeScanner(scannerId);
  }

  public MapRFileSystem getMapRFS() {
    return maprfs_;
  }

  public Inode getInode() {
    return inode_;
  }

  public Configuration getConf() {
    return conf_;
  }
};
