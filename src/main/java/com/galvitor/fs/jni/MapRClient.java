/*
 * Declares the native entry points of a file-system and table client, all bound by JNI to native
 * code. OpenClient returns a long handle that most other calls take as clientPtr, and CloseClient
 * takes it back. Many calls accept a MapRConstants.ErrorValue, which the caller passes in to
 * receive an error code and details, and a MapRUserInfo naming the identity the operation acts
 * for. Calls on an open file add a filePtr to the client handle. Table calls take a path or fid
 * and exchange attributes, tablets and replica data as encoded byte arrays.
 */
package com.galvitor.fs.jni;

public abstract class MapRClient
{
  /**
   * Sentinel at the top of the int range, 2147483647.
   */
  public static final int ERROR_VALUE = Integer.MAX_VALUE;

  /**
   * The two page constants must change together: 1 << 13 = 8192, so LogPageSize is the base-2
   * logarithm of PageSize.
   */
  public static final int LogPageSize = 13;
  public static final int PageSize = 8192;

  /**
   * Advice codes 0, 1 and 2, of the kind taken by the int advice parameter of adviseFile.
   */
  public static final int FADVISEDONTNEED = 0;
  public static final int FADVISERANDOM = 1;
  public static final int FADVISESEQ = 2;

  public static final int RA_THREADS = 2;

  /**
   * The returned long is the native client handle that later calls take as clientPtr and that
   * CloseClient takes to end it; initParams carries the start-up settings and ipPorts gives
   * addresses as longs.
   */
  protected final native long OpenClient(String clusterName, long[] ipPorts, String userName, boolean secure, MapRClientInitParams initParams);

  protected final native void CloseClient(long clientPtr);

  /**
   * Overwrite, createParent and the layout settings (replication, chunkSize, compress, wireSecure)
   * are given once at creation; a failure code comes back through err.
   */
  protected final native long create(long clientPtr, String path, int mode, int umask, boolean overwrite, boolean createParent, boolean compress, short replication, long chunkSize, boolean wireSecure, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  /**
   * Unlike most calls here, open is not final, so a subclass may override it; it answers with an
   * InodeAttributes object rather than a status code.
   */
  protected native InodeAttributes open(long clientPtr, String path, int flags, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  protected final native int remove(long clientPtr, String path, boolean recursive, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  /**
   * The target can be named by path or by fid; followLink chooses between describing a symlink
   * itself or what it points to.
   */
  protected final native JNIFileStatus getattr(long clientPtr, String path, boolean followLink, String fid, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  /**
   * mask selects which of the following arguments apply, using the bit flags in MapRConstants:
   * UserBit | ModeBit = 1 | 16 = 17 asks for only the owner and the mode to be applied.
   */
  protected final native int setattr(long clientPtr, String path, int mask, String user, String group, long mtime, long atime, int mode, short replication, boolean compress, String compressorName, long chunkSize, boolean wireSecure, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  /**
   * Argument order differs from create: err sits before compress and wireSecure here, and the JNI
   * binding depends on the declared order matching the native signature exactly.
   */
  protected final native int mkdirs(long clientPtr, String path, int mode, int umask, boolean createParent, long chunkSize, MapRConstants.ErrorValue err, boolean compress, boolean wireSecure, MapRUserInfo userInfo);

  protected final native int rename(long clientPtr, String src, String dst, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  /**
   * getAttrs, followLinks and skipHidden shape the returned entries; the directory can be named by
   * path or by fid.
   */
  protected final native JNIFileStatus[] readdirplus(long clientPtr, String path, boolean getAttrs, boolean followLinks, boolean skipHidden, String fid, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  /**
   * Covers the byte range from start for len bytes; useHostnames picks host names over addresses,
   * and unlike most calls this one takes no MapRUserInfo.
   */
  protected final native JNIBlockLocation[] getBlockInfo(long clientPtr, String path, long start, long len, boolean useHostnames, boolean fetchAll, MapRConstants.ErrorValue err);

  protected final native void createSymlink(long clientPtr, String target, String link, boolean createParent, int uid, int gid, long chunkSize, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  /**
   * Takes only the client handle: no path, error holder or user.
   */
  protected final native JNIFsStatus getStatus(long clientPtr);

  protected final native String readlink(long clientPtr, String path, MapRConstants.ErrorValue err);

  protected final native int mountVolume(long clientPtr, String clusterName, String volumeName, String mountPath, MapRUserInfo userInfo, int flags);

  protected final native int unmountVolume(long clientPtr, String clusterName, String volumeName, String mountPath, int uid, int gid, int flags, MapRUserInfo userInfo);

  /**
   * Turns the three integer parts of a file id, cid, cinum and uniq, into a path on the named
   * cluster.
   */
  protected final native String getPathFromFid(long clientPtr, String clusterName, int cid, int cinum, int uniq, MapRUserInfo userInfo);

  protected final native int createSnapshot(long clientPtr, String clusterName, int volumeId, int rootCid, String snapshotName, boolean mirror, String volumeName, MapRUserInfo userInfo);

  /**
   * Answers for the container ids in cids with one encoded byte array.
   */
  public native byte[] getContainerInfo(long clientPtr, int[] cids, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public native int GetUserInfo(long clientPtr, MapRUserInfo userInfo);

  /**
   * Static and needs no client handle; its arguments match the spoofed user, uid, group and gid
   * fields of MapRClientInitParams.
   */
  public static native int initSpoofedUser(String user, int uid, String group, int gid);

  public static native void cleanup();

  public static native String getZkConnectString(long clientPtr, boolean useHostnames);

  public native int createVolLink(long clientPtr, String volumeName, String linkPath, boolean writeable, boolean createParent, MapRUserInfo userInfo);

  public native int deleteVolLink(long clientPtr, String linkPath, MapRUserInfo userInfo);

  public native InodeAttributes openFidWithParams(long clientPtr, String fid, long[] ips, long chunkSize, long fileSize, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public static native IPPort[] getGatewayIps(long clientPtr, String dstCluster, String key, boolean useHostnames, GatewaySource source, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  /**
   * Static and keyed by both the client and the file handle; the file is also described by sfid,
   * fid, ips and path, pages and attrs are handed to the native side, and err carries a failure
   * code.
   */
  public static native int readRPC(long clientPtr, long filePtr, Page[] pages, long offset, SFid sfid, String fid, long[] ips, String path, MapRConstants.ErrorValue err, InodeAttributes attrs);

  /**
   * Same handle pair and Page array as readRPC; sync is a flag to the native side, and the result
   * is an int status.
   */
  public static native int writeRPC(long clientPtr, long filePtr, Page[] pages, long offset, boolean sync, MapRUserInfo userInfo);

  public static native long getAttrs(long clientPtr, long filePtr, InodeAttributes attrs);

  /**
   * flushJniBuffers, adviseFile and closeFile all take the same client and file handle pair as
   * readRPC and writeRPC.
   */
  public static native int flushJniBuffers(long clientPtr, long filePtr, long offset);

  public static native int adviseFile(long clientPtr, long filePtr, int advice, long offset, long count);

  public static native int closeFile(long clientPtr, long filePtr);

  /**
   * The long array it returns has the same type as the ips argument of openFid and
   * openFidWithParams.
   */
  public static native long[] getFidServers(long clientPtr, int cid);

  /**
   * Names the file as a child name under parentFid instead of by path.
   */
  public native InodeAttributes openFid(long clientPtr, String parentFid, String name, long[] ips, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  /**
   * createFid, removeFid and mkdirsFid mirror create, remove and mkdirs but address the target as
   * name under parentFid; mkdirsFid answers with a String where mkdirs answers with an int.
   */
  public final native long createFid(long clientPtr, String parentFid, String name, int mode, int umask, long chunkSize, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native int removeFid(long clientPtr, String parentFid, String name, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native String mkdirsFid(long clientPtr, String parentFid, String name, int mode, int umask, boolean createParent, long chunkSize, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  /**
   * Scans keys from startKey to endKey, at most maxKeys of them, and returns them packed in one
   * byte array.
   */
  public native byte[] scanKV(long clientPtr, String path, byte[] startKey, byte[] endKey, int maxKeys, MapRConstants.ErrorValue err);

  public final native byte[] lookupkv(long clientPtr, String path, byte[] key, MapRConstants.ErrorValue err);

  /**
   * Same kind of scan as scanKV, but the store is named by a fid byte array instead of a path.
   */
  public final native byte[] scankvgivenfid(long clientPtr, byte[] fid, byte[] startKey, byte[] endKey, MapRConstants.ErrorValue err);

  /**
   * Returns a long table handle, the same type MapRTableTools methods take as tablePtr.
   */
  public final native long opentable(long clientPtr, String path, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  /**
   * numSplits and splitKeys describe how the new table is divided at creation; table and family
   * attributes travel as encoded byte arrays.
   */
  public final native String createtable(long clientPtr, String path, String user, byte[] tableAttrs, byte[] cfAttrs, int numSplits, byte[][] splitKeys, boolean bulkLoad, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native byte[] gettablets(long clientPtr, String path, byte[] startKey, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native void createcolumnfamily(long clientPtr, String path, String cfName, byte[] cfAttrs, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native void modifycolumnfamily(long clientPtr, String path, String cfName, byte[] cfAttrs, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native void deletecolumnfamily(long clientPtr, String path, String cfName, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native byte[] listcolumnfamily(long clientPtr, String path, boolean wantAccessControls, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native void modifytableattr(long clientPtr, String path, byte[] tableAttrs, byte[] aces, boolean hasAces, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native byte[] gettableattr(long clientPtr, String path, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native String getServerForCid(long clientPtr, int cid, MapRConstants.ErrorValue err);

  public final native byte[] tabletstat(long clientPtr, String fid, MapRConstants.ErrorValue err);

  /**
   * Region calls name the region by fid; packType is an int code passed straight through.
   */
  public final native void splittableregion(long clientPtr, String fid, boolean ignoreRegionTooSmall, MapRConstants.ErrorValue err);

  public final native void packtableregion(long clientPtr, String fid, int packType, MapRConstants.ErrorValue err);

  public final native void mergetableregion(long clientPtr, String fid, MapRConstants.ErrorValue err);

  /**
   * Static and handle-free: both read-ahead page counts are reported without a client.
   */
  public static final native int getNumAvailRAPages();

  public static final native int getNumRAPages();

  /**
   * The replica and upstream calls pass their descriptions as encoded byte arrays, with
   * edittablereplica also naming the cluster and replica path directly.
   */
  public final native byte[] listtablereplicas(long clientPtr, String path, boolean refreshNow, boolean getCompact, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native void addtablereplica(long clientPtr, String path, byte[] replicaInfo, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native void edittablereplica(long clientPtr, String path, String clusterName, String replicaPath, boolean allowAllCfs, byte[] replicaInfo, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native void removetablereplica(long clientPtr, String path, byte[] replicaInfo, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native byte[] listtableupstreams(long clientPtr, String path, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native void addtableupstream(long clientPtr, String path, byte[] upstreamInfo, MapRConstants.ErrorValue err, MapRUserInfo userInfo);

  public final native void removetableupstream(long clientPtr, String path, byte[] upstreamInfo, MapRConstants.ErrorValue err, MapRUserInfo userInfo);
}
