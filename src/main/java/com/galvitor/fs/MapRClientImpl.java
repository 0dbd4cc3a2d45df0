/*
 * Wraps one client handle, opened in the constructor after the cluster login check, and turns
 * file, volume, key-value and table requests into calls on lower-level overloads that take that
 * handle as their first argument. Handles those calls return are wrapped in MapRFsInStream,
 * MapRFsOutStream or Inode objects that share the same client handle. Byte-array replies are
 * parsed as protobuf messages. Failures come back through ErrorValue out parameters, which the
 * stream-opening methods turn into exceptions. A ZooKeeper connect string and a JobTrackerWatcher
 * are cached between calls and guarded by synchronized methods, and close zeroes the handle before
 * releasing it.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.Errno;
import com.galvitor.fs.jni.GatewaySource;
import com.galvitor.fs.jni.IOExceptionWithErrorCode;
import com.galvitor.fs.jni.IPPort;
import com.galvitor.fs.jni.InodeAttributes;
import com.galvitor.fs.jni.JNIFsStatus;
import com.galvitor.fs.jni.MapRClient;
import com.galvitor.fs.jni.MapRClientInitParams;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRUserInfo;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.login.MapRLoginException;
import com.galvitor.login.client.MapRLoginClient;
import com.galvitor.login.client.MapRLoginHttpsClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathId;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.util.Progressable;
import org.apache.zookeeper.KeeperException;

public class MapRClientImpl extends MapRClient
  implements MapRConstants
{
  /**
   * The logger category is MapRClient.class, so messages from this class appear under the base
   * class's logger name.
   */
  public static final Log LOG = LogFactory.getLog(MapRClient.class);
  /**
   * Static, so one setting is shared by every client instance in the JVM; it defaults to true and
   * is changed only through setReadBuffering.
   */
  private static boolean readBuffering_ = true;
  /**
   * Static threshold shared by all instances, default 0, read and written only through the
   * accessors below.
   */
  private static int slowOpsThreshold = 0;

  /**
   * Handle returned by OpenClient. It is nonzero after a successful constructor and set to 0 by
   * close. Every stream and Inode built here receives this same value.
   */
  private long clntPtr;
  private String clusterName;
  /**
   * Connect string fetched once at construction; getZkConnectString hands it out a single time and
   * then clears it.
   */
  private String zkString;
  // a Java class watching the znode containing jobTracker address
  private JobTrackerWatcher jtwatcher;

  /**
   * Authentication runs before the handle is opened, so a login failure never opens a client. That
   * failure is rethrown as an IOException naming the cluster. A zero handle from OpenClient also
   * throws, and the fields below are only set once the handle is valid.
   */
  public MapRClientImpl(String clusterName, long[] ips, String auth,
          boolean disableNameCache, MapRClientInitParams clientInitParams)
    throws IOException
  {
    try {
      try {
          MapRLoginClient loginclient = new MapRLoginHttpsClient();
          loginclient.authenticateIfNeeded(clusterName);
      } catch (MapRLoginException e) {
          throw new IOException("failure to authenticate to cluster " + clusterName, e);
      }

      clntPtr = OpenClient(clusterName, ips, auth, disableNameCache, clientInitParams);
      if (clntPtr == 0) {
        throw new
          IOException("Could not create FileClient");
      }
    } catch (UnknownHostException e) {
      throw e;
    }
    this.clusterName = clusterName;
    jtwatcher = null;
    // This first fetch passes true; later refetches in getZkConnectString pass false.
    zkString = getZkConnectString(clntPtr, true);
  }

  public String getClusterName() {
      return clusterName;
  }

  public void close() {

    if (LOG.isDebugEnabled())
      LOG.debug("MapRClient closing");

    // The handle is copied and the field zeroed before CloseClient runs, so the field already
    // reads 0 while the release is in progress.
    long ptr = clntPtr;

    clntPtr = 0;

    CloseClient(ptr);

  }

  public int GetUserInfo(MapRUserInfo userInfo) {
    // Fills the caller's userInfo through the handle and returns the lower-level status code
    // unchanged.
    return GetUserInfo(clntPtr, userInfo);
  }

  public static void setReadBuffering(boolean v) { readBuffering_ = v; }
  public static boolean readBuffering() { return readBuffering_; }

  public static void setSlowOpsThreshold(int v) { slowOpsThreshold = v; }
  public static int getSlowOpsThreshold() { return slowOpsThreshold; }

  /**
   * Returns an output stream on success and null when the lower-level code is 136; every other
   * failure throws. The code is left in err.error, with its sign made positive, for the caller to
   * inspect.
   */
  public MapRFsOutStream create(String name, int mask, int mode, boolean createIfNonExistant, boolean append,
  boolean overwrite, short replication, long chunkSize, Progressable progress, MapRConstants.ErrorValue err, boolean createParent,
  MapRUserInfo userInfo, FileSystem.Statistics stats) throws IOException {

    if (LOG.isDebugEnabled()){
    // The chunk size is printed only when ChunkSizeBit is set in mask; otherwise the word
    // "default" is logged, because the value is then not applied.
    LOG.debug("Create: " + name + " mode = " + mode +
              " replication = " + replication +
                  " chunkSize = " + (((mask & ChunkSizeBit) != 0) ?
                                 chunkSize : "default") +
               " overwrite = " + overwrite);
     }

    long filePtr =
            create(clntPtr, name, mask, mode, createIfNonExistant, append, overwrite, replication, chunkSize, createParent, err, userInfo);

    // A zero file pointer means the create failed, and err.error then holds the code.
    if (filePtr == 0) {
      // Codes may arrive negative; flipping the sign lets one set of comparisons handle both, e.g.
      // -13 becomes 13 and takes the access branch.
      if (err.error < 0)
        err.error = -err.error;
      if (err.error == 136) {
        return null;
      }
      // Code 13 becomes AccessControlException, naming both the user name and the numeric user id
      // taken from userInfo.
      if (err.error == 13) {
        throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " +
                "does not have access to " + name);
      }
      // Code 2 becomes FileNotFoundException; any other code becomes a plain IOException with the
      // Errno text and the number.
      if (err.error == 2)
        throw new FileNotFoundException("Create failed for file: " + name +
                ", error: " + Errno.toString(err.error) +
                "(" + err.error + ")" );
      else
        throw new IOException("Create failed for file: " + name +
                ", error: " + Errno.toString(err.error) + " (" + err.error + ")" );

    }

    // The stream receives both the client handle and the new file pointer, and performs its writes
    // through them.
    return new MapRFsOutStream(clntPtr, filePtr, name, stats, userInfo);
  }

  public IPPort [] getGatewayIps(String file, String dstCluster, boolean skipCache, GatewaySource source, MapRConstants.ErrorValue err, MapRUserInfo userInfo) {
        return getGatewayIps(clntPtr, file, dstCluster, skipCache, source, err, userInfo);
  }

  public MapRFsInStream open(String name, MapRConstants.ErrorValue err, MapRUserInfo userInfo, FileSystem.Statistics stats)
      throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("Open: path = " + name);
    // The third argument 0 opens for reading; append passes 1 to the same overload.
    InodeAttributes attr =  open(clntPtr, name, 0, err, userInfo);

    // Either a null attribute object or a zero file pointer inside it counts as a failed open.
    if (attr == null || attr.filePtr == 0) {
      if (err.error < 0)
        err.error = -err.error;
      // With the sign already normalized, code 13 throws here with the Errno text, before the 136
      // and 2 checks.
      if (err.error == 13) {
        throw new AccessControlException("Open failed for file: " + name +
                ", error: " + Errno.toString(err.error) + " (" + err.error + ")");
      }      
      // Code 136 returns null instead of throwing, as in create and append.
      if (err.error == 136)
        return null;
      // Code 2 throws FileNotFoundException whose message is only the path.
      if (err.error == 2)
        throw new FileNotFoundException(name);
      if (err.error == 13)
        throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " +
                "does not have access to " + name);
      else
        throw new IOException("Open failed for file: " + name + ", error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }

    // The attributes returned by open are passed into the stream along with the file pointer.
    return new MapRFsInStream(clntPtr, attr.filePtr, name, stats, attr, userInfo);
  }

  public MapRFsInStream openFid2(PathId pfid, String file, int length, MapRUserInfo userInfo, FileSystem.Statistics stats)
      throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("openFid2: fid = " + pfid +
                ", file = " + ((file != null) ? file : "") +
                ", length = " + length);
    // The stream starts with file pointer 0 and no name; openAndRead then performs the open itself
    // using the fid, the file name and the length, and any failure surfaces from that call.
    MapRFsInStream is = new MapRFsInStream(clntPtr, 0, null, stats, userInfo);
    is.openAndRead(pfid, file, length);
    return is;
  }

  public MapRFsInStream openFid(String fid, long [] ips, long chunkSize, long fileSize, MapRUserInfo userInfo, FileSystem.Statistics stats)
      throws IOException, IOExceptionWithErrorCode
  {
    if (LOG.isDebugEnabled())
      LOG.debug("openFid: fid = " + fid + ", chunkSize = " + chunkSize + ", fileSize = " + fileSize);

    // A fresh ErrorValue is used, so the caller gets the code only through the exception thrown
    // below.
    MapRConstants.ErrorValue err = new MapRConstants.ErrorValue();
    InodeAttributes attr =
      openFidWithParams(clntPtr, fid, ips, chunkSize, fileSize, err, userInfo);

    if (attr == null || attr.filePtr == 0) {
      // Unlike open, the code is not sign-normalized here; IOExceptionWithErrorCode carries
      // err.error exactly as it came back.
      throw new IOExceptionWithErrorCode("openFid failed for fid: " + fid +
              ", error: " + Errno.toString(err.error) + " (" + err.error + ")", err.error);
    }

    // The stream is given a null name because it was opened by fid rather than by path.
    return new MapRFsInStream(clntPtr, attr.filePtr, null, stats, attr, userInfo);
  }

  public MapRFsInStream openFid(String pfid, String file, long[] ips, MapRUserInfo userInfo, FileSystem.Statistics stats)
      throws IOException, IOExceptionWithErrorCode {
    if (LOG.isDebugEnabled())
      LOG.debug("openFid: pfid = " + pfid + ", file = " + file);

    MapRConstants.ErrorValue err = new MapRConstants.ErrorValue();
    InodeAttributes attr =
      openFid(clntPtr, pfid, file, ips, err, userInfo);

    if (attr == null || attr.filePtr == 0) {
        // The error suffix is left out when err.error is 0, giving a message such as "openFid
        // failed for pfid: P, file: F".
        String errMsg = (err.error != 0) ? ", error: " + Errno.toString(err.error) + " (" + err.error + ")" : "";
        throw new IOExceptionWithErrorCode("openFid failed for pfid: " + pfid +
                ", file: " + file + errMsg, err.error);
    }

    return new MapRFsInStream(clntPtr, attr.filePtr, null, stats, attr, userInfo);
  }

  public MapRFsOutStream createFid(String pfid, String file, int mask, int mode, long chunkSize, MapRUserInfo userInfo, FileSystem.Statistics stats) throws IOException
  {
    if (LOG.isDebugEnabled())
      LOG.debug("createFid: pfid = " + pfid + ", file = " + file);

    MapRConstants.ErrorValue err = new MapRConstants.ErrorValue();
    // Any failure here throws IOException; no code is treated specially and none is returned to
    // the caller.
    long filePtr = createFid(clntPtr, pfid, file, mask, mode, chunkSize, err, userInfo);

    if (filePtr == 0) {
      throw new IOException("createFid failed for pfid: " + pfid +
              ", file: " + file + ", error: " + Errno.toString(err.error) + " (" + err.error + ")" );
    }

    return new MapRFsOutStream(clntPtr, filePtr, null, stats, userInfo);
  }

  public int deleteFid(String pfid, String dir, MapRUserInfo userInfo)
  {
    if (LOG.isDebugEnabled())
      LOG.debug("deleteFid: pfid = " + pfid + ", dir = " + ((dir != null) ? dir : ""));

    // The local ErrorValue is discarded, so the integer returned by removeFid is the only result
    // the caller sees.
    MapRConstants.ErrorValue err = new MapRConstants.ErrorValue();
    return removeFid(clntPtr, pfid, dir, err, userInfo);
  }

  public String mkdirsFid(String pfid, String dir, int mask, int mode, boolean compress, long chunkSize, MapRUserInfo userInfo)
      throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("mkdirsFid: pfid = " + pfid + ", dir = " + dir);

    MapRConstants.ErrorValue err = new MapRConstants.ErrorValue();
    // On success the fid string of the created directory is returned; null means failure, and the
    // message then carries only the Errno text, not the number.
    String fidStr = mkdirsFid(clntPtr, pfid, dir, mask, mode, compress, chunkSize, err, userInfo);

    if (fidStr == null) {
      throw new IOException("mkdirsFid failed, Error: " + Errno.toString(err.error) );
    }

    return fidStr;
  }

  public MapRFsOutStream append(String name, MapRConstants.ErrorValue err, MapRUserInfo userInfo, FileSystem.Statistics stats)
      throws IOException {

    if (LOG.isDebugEnabled())
      LOG.debug("Append: path = " + name);
    // Mode 1 opens the existing file for writing; the failure handling below mirrors open.
    InodeAttributes attr = open(clntPtr, name, 1, err, userInfo);

    if (attr == null || attr.filePtr == 0) {
      if (err.error < 0)
        err.error = -err.error;
      if (err.error == 13)
        throw new AccessControlException("Append failed for file: " + name +
                    ", error: " + Errno.toString(err.error) + " (" + err.error + ")");
      // Code 136 returns null, leaving err.error set to 136 for the caller.
      if (err.error == 136)
        return null;
      if (err.error == 13)
        throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + " does not have access to " + name);

      else
        throw new IOException("Append failed for file: " + name + ", error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }

    MapRFsOutStream os = new MapRFsOutStream(clntPtr, attr.filePtr, name, stats, userInfo);
    // Moves the write position to the current end of the file, so bytes written through this
    // stream follow the existing data.
    os.seekToEof();
    return os;
  }

  public int delete(String name, boolean recursive, MapRConstants.ErrorValue err, MapRUserInfo userInfo) {
    // The integer status is returned unchanged, and the detailed code is left in err.
    return remove(clntPtr, name, recursive, err, userInfo);
  }

  public MapRFileStatus getFileStatus(String name, boolean needSlashMapr, String scheme, String authority, MapRConstants.ErrorValue err, MapRUserInfo userInfo) {
    // Native attributes are converted to MapRFileStatus using the given scheme. The authority is
    // passed only to the lower-level call.
    return MapRFileStatus.getStatus(getattr(clntPtr, name, needSlashMapr, authority, err, userInfo), scheme);
  }

  public MapRFileStatus[] listStatus(String name, boolean showVols, boolean needSlashMapr, boolean showHidden, String scheme, String authority, MapRConstants.ErrorValue err, MapRUserInfo userInfo)
  {
    // Same conversion as getFileStatus, applied to every entry readdirplus returns; showVols and
    // showHidden control which entries are listed.
    return MapRFileStatus.getStatus(readdirplus(clntPtr, name, showVols, needSlashMapr, showHidden, authority, err, userInfo),
                                    scheme);
  }


  public int rename(String src, String dest, MapRConstants.ErrorValue err, MapRUserInfo userInfo)
  {
    return rename(clntPtr, src, dest, err, userInfo);
  }

  public int mkdirs(String name, int mask, int mode, boolean compress, long chunkSize, MapRConstants.ErrorValue err, boolean needFid, boolean createParent, MapRUserInfo userInfo)
  {
    // mask says which of mode, compression and chunk size to apply; needFid and createParent are
    // passed through unchanged.
    return mkdirs(clntPtr, name, mask, mode, compress, chunkSize, err, needFid, createParent, userInfo);
  }

  public MapRBlockLocation[] getBlockLocations(String name, long start,
                                               long len, boolean usePrimaryFid, boolean needDiskBlocks, MapRConstants.ErrorValue err)
  {
    // The raw block information for the byte range [start, start+len) is converted by
    // MapRBlockLocation.getLocation.
    return MapRBlockLocation.getLocation(getBlockInfo(clntPtr, name, start, len, usePrimaryFid, needDiskBlocks, err));
  }

  public int setattr(String name, int bitmask, String user, String group,
                     long mtime, long atime, int mode, short repl, boolean canCompress, String compressionName, long chunkSize, boolean wireSecurityEnabled, MapRConstants.ErrorValue err, MapRUserInfo userInfo)
  {
    // bitmask selects which fields apply; the wrappers below fill the fields they do not set with
    // 0, -1 or null.
    return setattr(clntPtr, name, bitmask, user, group, mtime, atime, mode, repl, canCompress, compressionName, chunkSize, wireSecurityEnabled, err, userInfo);
  }

  public int setOwner(String name, String user, String group, MapRConstants.ErrorValue err, MapRUserInfo userInfo)
  {
    // UserBit is set only when a user is given and GroupBit only when a group is given. Passing
    // both nulls sends mask 0.
    int mask = 0;
    if (user != null) mask |= UserBit;
    if (group != null) mask |= GroupBit;
    // The times and replication are passed as 0, and mode and chunk size as -1. With mask 0 none
    // of them is selected.
    return setattr(clntPtr, name, mask, user, group, 0, 0, -1, (short)0, true, null, -1, false, err, userInfo);
  }

  public int setOwnerFid(String name, String user, String group, MapRConstants.ErrorValue err, MapRUserInfo userInfo)
  {
    int mask = 0;
    if (user != null) mask |= UserBit;
    if (group != null) mask |= GroupBit;
    // Adds FidNameBit (0x400) on top of the owner bits, so a user-and-group call sends
    // 1|2|0x400 = 0x403.
    mask |= FidNameBit;
    // Same placeholders as setOwner; only the extra FidNameBit in the mask differs.
    return setattr(clntPtr, name, mask, user, group, 0, 0, -1, (short)0, true, null, -1, false, err, userInfo);
  }
  public int setTimes(String name, long mtime, long atime, MapRConstants.ErrorValue err, MapRUserInfo userInfo)
  {
    // -1 means leave unchanged. Only the times not equal to -1 set their bits, MtimeBit for mtime
    // and AtimeBit for atime.
    int mask = 0;
    if (mtime != -1L) mask |= MtimeBit;
    if (atime != -1L) mask |= AtimeBit;
    // For example, setTimes(p, 1000, -1) sends only MtimeBit, so the atime value of -1 travels
    // unselected.
    return setattr(clntPtr, name, mask, null, null, mtime, atime, -1, (short) 0, true, null, -1, false, err, userInfo);
  }

  public int setPermission(String name, int mode, MapRConstants.ErrorValue err, MapRUserInfo userInfo)
  {
    // ModeBit carries only the mode argument; the other fields are placeholders.
    return setattr(clntPtr, name, ModeBit, null, null, 0, 0, mode, (short) 0, true,  null, -1, false, err, userInfo);
  }
  public FsStatus getStatus()
  {
    // Copies capacity, used and remaining from the native status into Hadoop's FsStatus.
    JNIFsStatus fs = getStatus(clntPtr);
    return new FsStatus(fs.getCapacity(), fs.getUsed(), fs.getRemaining());
  }

  public int setReplication(String name, short repl, MapRConstants.ErrorValue err, MapRUserInfo userInfo)
  {
    // ReplBit carries only the replication argument.
    return setattr(clntPtr, name, ReplBit, null, null, 0, 0, -1, repl, true, null, -1, false, err, userInfo);
  }


  public void createSymlink(String target, String link, boolean createParent, int mask, int mode,
                     long chunkSize, MapRConstants.ErrorValue linkErr, MapRUserInfo userInfo) throws IOException
  {
    // Any result is reported only through linkErr; nothing is returned.
    createSymlink(clntPtr, target, link, createParent, mask, mode, chunkSize, linkErr, userInfo);
  }

  public Path getLinkTarget(String f, MapRConstants.ErrorValue err)
  {
    // The link text from readlink is wrapped as a Hadoop Path without further checking.
    String link = readlink(clntPtr, f, err);
    return (new Path(link));
  }

  public int setCompression(String path, boolean val, String compName, MapRConstants.ErrorValue err, MapRUserInfo userInfo)
  {
    // The path is stat'ed first to decide whether it is a directory or a table; no scheme is
    // passed.
    MapRFileStatus status =
      MapRFileStatus.getStatus(getattr(clntPtr, path, false, null, err, userInfo));
    // A path getattr cannot stat returns its error; 136 sends the caller on to the trail path.
    if (status == null)
      return err.error;
    if (status.isDir() || status.isTable()) {
      // CompressBit alone sends just the on/off flag; CompressorTypeBit is added only when a
      // compression name is given, giving 0x240.
      int mask = CompressBit;
      if (compName != null) {
          mask |= CompressorTypeBit;
      }

      return setattr(clntPtr, path, mask, null, null,
                     0, 0, -1, (short)0, val, compName, -1, false, err,
                     userInfo);
    }
    // Regular files are not changed; -1 tells the caller the path was neither a directory nor a
    // table.
    return -1;
  }

  public int setWireSecurity(String path, boolean val, MapRConstants.ErrorValue err, MapRUserInfo userInfo)
  {
    MapRFileStatus.getStatus(getattr(clntPtr, path, false, null, err, userInfo));
    // WireSecureBit; val is passed both as the compression flag and as the wire-security flag.
    int mask = WireSecureBit;

    // No type check is made, so the result is whatever setattr returns for the path.
    return setattr(clntPtr, path, mask, null, null,
                   0, 0, -1, (short)0, val, null, -1, val, err, userInfo);
  }

  public int setChunkSize(String path, long val, MapRConstants.ErrorValue err, MapRUserInfo userInfo)
  {
    // The path is stat'ed first, as in setCompression, because only directories accept the new
    // chunk size.
    MapRFileStatus status =
      MapRFileStatus.getStatus(getattr(clntPtr, path, false, null, err, userInfo));
    // Normalizes the sign before checking for code 136, which, like a null status, returns the
    // error; 136 sends the caller on to the trail path.
    if (err.error < 0)
      err.error = -err.error;
    if (status == null || err.error == 136)
      return err.error;
    // Only directories accept a chunk size through ChunkSizeBit; files and tables return -1.
    if (status.isDir()) {
      // val becomes the chunk-size argument; the other fields are the usual placeholders.
      return setattr(clntPtr, path, ChunkSizeBit,
                     null, null, 0, 0, -1, (short)0, true, null, val, false,
                     err, userInfo);
    }
    return -1;
  }

  public int mountVolume(String volName, String mountPath, String username, MapRUserInfo userInfo, int mode)
  {
    // Forwards the mount request with the handle and returns the lower-level status as is.
    return mountVolume(clntPtr, volName, mountPath, username, userInfo, mode);
  }

  public int unmountVolume(String volName, String mountPath, String username, int pCid, int pCinum, int pUniq, MapRUserInfo userInfo)
  {
    // The mount point's parent is given by the three parts pCid, pCinum and pUniq as well as by
    // mountPath.
    return unmountVolume(clntPtr, volName, mountPath, username, pCid, pCinum, pUniq, userInfo);
  }

  public String getMountPath(String username, int pCid, int pCinum, int pUniq, MapRUserInfo userInfo)
  {
    // Resolves a path from the same three parts (pCid, pCinum, pUniq) through getPathFromFid.
    return getPathFromFid(clntPtr, username, pCid, pCinum, pUniq, userInfo);
  }

  public int createSnapshot(String volName, int volId, int rootCid, String snapshotName, boolean mirrorSnapshot, String username, MapRUserInfo userInfo)
  {
    // Forwards volume name, volume id and rootCid together; the status is returned unchanged.
    return createSnapshot(clntPtr, volName, volId, rootCid, snapshotName, mirrorSnapshot, username, userInfo);
  }

  public int createVolLink(String volName, String volLink, boolean writeable, boolean hidden,  MapRUserInfo userInfo)
  {
      // Returns the lower-level status; writeable and hidden are passed through.
      return createVolLink(clntPtr, volName, volLink, writeable, hidden, userInfo);
  }

  public int deleteVolLink(String volLink, MapRUserInfo userInfo)
  {
      return deleteVolLink(clntPtr, volLink, userInfo);
  }

  /**
   * For example, permission 0666 with a configured umask of 022 gives 0666 & ~0022 = 0644. A null
   * permission starts from FsPermission.getDefault() instead.
   */
  public static int getModeBits(FsPermission permission, Configuration conf) {
          /**
           * For creating a file lets use fs.permissions.umask-mode key to set
           * the umask for default permissions. If permissions are passed use the
           * ones passed and mask it with the umask using the normal key.
           */
          int mode = (permission != null) ?
                  permission.toShort() :
                  FsPermission.getDefault().toShort();

          int umask = FsPermission.getUMask(conf).toShort();
          // Clearing the umask bits removes permissions and never adds any.
          mode &= ~umask;

          return mode;
  }

  /**
   * The cached string is returned once and then cleared. The first call yields the value fetched
   * in the constructor, and later calls (or a null or empty cache) query the handle again with
   * false. This gives each reconnect in getJobTrackerAddrs a newly fetched string.
   */
  public synchronized String getZkConnectString() {
      String ret = zkString;
      if (ret == null || ret.isEmpty())
          ret = getZkConnectString(clntPtr, false);
      zkString = null;
      return ret;
  }
  /**
   * Loops until an address is found, a non-retryable error occurs or the thread is interrupted.
   * Session expiry, session move and connection loss are retried with no upper bound on attempts.
   * The method is synchronized because it replaces the shared watcher.
   */
  public synchronized InetSocketAddress[] getJobTrackerAddrs() throws IOException {
    boolean done = false;
    int attempts = 0;
    // Always one element long; the loop below fills slot 0.
    InetSocketAddress [] jobTrackerAddrs = new InetSocketAddress[1];
    while (!done) {
        // The watcher is created lazily and reused across calls until an error path closes it and
        // sets it to null.
        if (jtwatcher == null) {
            // After the first connect, the cached string is gone, so each rebuilt watcher uses a
            // newly fetched connect string.
            String zkConnectString = getZkConnectString();
            if (LOG.isDebugEnabled())
                LOG.debug("zkConnectString: = " + zkConnectString);
            if (zkConnectString == null || zkConnectString.isEmpty()) {
                throw new IOException("Failed to get Zookeeper information for cluster " + getClusterName());
            }
            jtwatcher = new JobTrackerWatcher(zkConnectString);

            // connect to znode to get jobtracker addr
            if (!jtwatcher.connect()) {
                // The failed watcher is closed and cleared so the next call starts a new
                // connection.
                jtwatcher.close();
                jtwatcher = null;
                throw new IOException("Failed to connect to Zookeeper at " +
                                      zkConnectString + " for cluster " +
                                      getClusterName());
            }
        }
        try {
            // findJobTrackerAddr may return null without throwing; that case is handled after the
            // loop.
            jobTrackerAddrs[0] = jtwatcher.findJobTrackerAddr();
            done = true;
        } catch(KeeperException ke) {
            if (ke instanceof KeeperException.SessionExpiredException ||
                ke instanceof KeeperException.SessionMovedException ||
                ke instanceof KeeperException.ConnectionLossException) {
                // reset the connection with updated ZK locations from CLDB
                jtwatcher.close();
                jtwatcher = null;
                // Lets retry
                attempts++;
                // Retries are logged at error level with the running attempt count.
                LOG.error("Retrying...Fetching new Zookeeper locations from CLDB.  Attempt #" + attempts);
                try {
                    // Sleep upto 30 seconds starting at 2 seconds in steps of 2 seconds
                    if (attempts*2 > 30) 
                        Thread.currentThread().sleep(30000);
                    else
                        Thread.currentThread().sleep(attempts*2*1000);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before throwing, so callers further up still
                    // see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new IOException("Failed to get Zookeeper information for cluster " + getClusterName(), e);
                }
                continue;
            }
            // Any other KeeperException ends the loop with an IOException; the watcher is left in
            // place for the next call.
            throw new IOException("Failed to get Zookeeper information for cluster " + getClusterName());
        }
    }

    if (jobTrackerAddrs[0] == null) {
        // we connected to ZK but didn't get the jobtracker address,
        // blow away the zk connection.
        String zkConnectString = jtwatcher.getZKString();
        jtwatcher.close();
        jtwatcher = null;

        throw new IOException("Failed to get jobtracker location from Zookeeper at " + zkConnectString +
                              " for cluster " + getClusterName());
    }

    return jobTrackerAddrs;
  }

  public byte [] scanKV(String name, byte[] start, byte[] end, int maxkeys, ErrorValue err){
    // The scan result is returned as raw bytes, with no parsing and no null check.
    return scanKV(clntPtr, name, start, end, maxkeys, err);
  }

  public Fileserver.KvstoreLookupResponse lookupKV(String kvPath, Fileserver.KvStoreKey key, ErrorValue err)
    throws IOException
  {
    // The key is serialized before the call, and the reply is parsed as a lookup response; a null
    // reply throws.
    byte[] reply = lookupkv(clntPtr, kvPath, key.toByteArray(), err);
    if (reply == null) {
      throw new IOException("Reply to lookup on file " + kvPath);
    }
    return Fileserver.KvstoreLookupResponse.parseFrom(reply);
  }

  public Fileserver.KvstoreScanResponse scanKVGivenFid(Common.FidMsg kvFid, Fileserver.KvStoreKey stKey, Fileserver.KvStoreKey enKey, ErrorValue err)
    throws IOException
  {
    byte[] end = null;
    // An end key is optional: a null enKey sends a null end. stKey is dereferenced, so it must be
    // non-null.
    if (enKey != null) {
      end = enKey.toByteArray();
    }
    // kvFid and stKey are serialized and the reply is parsed as a scan response; a null reply
    // throws.
    byte[] reply = scankvgivenfid(clntPtr, kvFid.toByteArray(), stKey.toByteArray(), end, err);
    if (reply == null) {
      throw new IOException("Reply to scan of file is null.");
    }
    return Fileserver.KvstoreScanResponse.parseFrom(reply);
  }

  public Inode openTable(String name, ErrorValue err, MapRHTable table, MapRUserInfo userInfo)
    throws IOException {

    // A zero file pointer signals failure, with the code in err.error.
    long filePtr = opentable(clntPtr, name, err, userInfo);

    if (filePtr == 0) {
      // Normalizing the sign lets the switch match both 136 and -136 as 136.
      if (err.error < 0)
        err.error = -err.error;
      switch(err.error) {
      case 136:
        return null;
      case 2:
        throw new FileNotFoundException(name);
      default:
        throw new IOException("Open failed for table: " + name +
                              ", error: " + Errno.toString(err.error) + " (" + err.error + ")");
      }
    }

    // The Inode gets the handle, the table pointer, the caller's table object and the shared
    // InodeLogger.
    return new Inode(clntPtr, filePtr, name, table, LoggerProxy.InodeLogger, userInfo);
  }

  public String createTable(String name, String user, Dbserver.TableAttr attr,
                          Dbserver.TableAces aces, int mode, byte[][] splitKeys,
                          boolean needServerInfo, ErrorValue err, MapRUserInfo userInfo)
  throws IOException
  {
    // attr and aces are serialized, so both must be non-null. The returned string comes straight
    // from the lower-level call.
    return createtable(clntPtr, name, user, attr.toByteArray(),
                       aces.toByteArray(), mode, splitKeys, needServerInfo,
                       err, userInfo);
  }

  public Dbserver.TabletLookupResponse getTablets(String tablePath, byte[] stKey,
                                         ErrorValue err, MapRUserInfo userInfo)
    throws IOException
  {
      // stKey is passed as given; the reply is parsed as a tablet lookup, and null throws.
      byte[] reply = gettablets(clntPtr, tablePath, stKey, err, userInfo);
      if (reply == null) {
          throw new IOException("Reply to get tablets on table: " + tablePath +
                                " is null.");
      }
      return Dbserver.TabletLookupResponse.parseFrom(reply);
  }

  public void createColumnFamily(String tablePath, String name,
                                 Dbserver.ColumnFamilyAttr schFamily, ErrorValue err,
                                 MapRUserInfo userInfo)
      throws IOException
  {
      // The family attributes are serialized; the result comes only through err.
      createcolumnfamily(clntPtr, tablePath, name, schFamily.toByteArray(),
                         err, userInfo);
  }

  public void modifyColumnFamily(String tablePath, String name,
                                 Dbserver.ColumnFamilyAttr schFamily, ErrorValue err,
                                 MapRUserInfo userInfo)
    throws IOException
  {
      // Same shape as createColumnFamily, but goes to the modify call.
      modifycolumnfamily(clntPtr, tablePath, name, schFamily.toByteArray(),
                         err, userInfo);
  }

  public void deleteColumnFamily(String tablePath, String name, ErrorValue err,
                                 MapRUserInfo userInfo)
    throws IOException
  {
      deletecolumnfamily(clntPtr, tablePath, name, err, userInfo);
  }

  public List<Dbserver.ColumnFamilyAttr> listColumnFamily(String tablePath,
                                                 boolean wantAces,
                                                 ErrorValue err,
                                                 MapRUserInfo userInfo)
      throws IOException
  {
      // wantAces is passed through to the request; the parsed response is reduced to its attribute
      // list.
      byte[] reply = listcolumnfamily(clntPtr, tablePath, wantAces, err,
                                      userInfo);
      if (reply == null) {
          throw new IOException("Reply to list columnfamily on table: " +
                                tablePath + " is null.");
      }
      Dbserver.ColumnFamilyScanResponse scanResp =
          Dbserver.ColumnFamilyScanResponse.parseFrom(reply);
      return scanResp.getCfAttrListList();
  }
  public void modifyTableAttr(String tablePath, Dbserver.TableAttr am, Dbserver.TableAces aces,
                              boolean genUuid, ErrorValue err,
                              MapRUserInfo userInfo)
    throws IOException
  {
      // am and aces are both serialized, so neither may be null; genUuid is passed through
      // unchanged.
      modifytableattr(clntPtr, tablePath, am.toByteArray(),
                      aces.toByteArray(), genUuid, err, userInfo);
  }

  public MapRFileSystem.TableProperties getTableAttr(String tablePath, ErrorValue err,
                                      MapRUserInfo userInfo)
    throws IOException
  {
      byte[] reply = gettableattr(clntPtr, tablePath, err, userInfo);
      if (reply == null) {
          throw new IOException("Reply to get attrs on table: " + tablePath +
                                " is null.");
      }
      Dbserver.GetTableSchemaResponse schemaResp =
          Dbserver.GetTableSchemaResponse.parseFrom(reply);
      byte[] uuid = null;

      // uuid stays null when the reply carries none, and TableProperties receives that null.
      if (schemaResp.hasUuid()) {
          uuid = schemaResp.getUuid().toByteArray();
      }

      return new MapRFileSystem.TableProperties(schemaResp.getAttr(),
                                                schemaResp.getTableAces(),
                                                uuid);
  }

  public void splitTableRegion(String fidstr,
                               boolean ignoreRegionTooSmallError,
                               ErrorValue err)
      throws IOException
  {
      // Forwards the region fid string and the flag; the outcome is reported only in err.
      splittableregion(clntPtr, fidstr, ignoreRegionTooSmallError, err);
  }

  public void packTableRegion(String fidstr,
                              int ctype, ErrorValue err)
      throws IOException
  {
      // ctype is passed through as an integer.
      packtableregion(clntPtr, fidstr, ctype, err);
  }

  public void mergeTableRegion(String fidstr, ErrorValue err)
      throws IOException
  {
      mergetableregion(clntPtr, fidstr, err);
  }

  public Dbserver.TabletStatResponse getTabletStat(Common.FidMsg fid,
                                          ErrorValue err)
      throws IOException
  {
      // The fid message is converted to its string form before the call, and the same string is
      // used in the error message.
      String fidStr = MapRFileSystem.fidToString(fid);
      byte[] reply = tabletstat(clntPtr, fidStr, err);
      if (reply == null) {
          throw new IOException("Reply to get tablet stat for fid: " + fidStr +
                                " is null.");
      }
      return Dbserver.TabletStatResponse.parseFrom(reply);
}

  public Dbserver.TableReplicaListResponse listTableReplicas(String tablePath,
                                                    boolean wantStats,
                                                    boolean refreshNow,
                                                    ErrorValue err,
                                                    MapRUserInfo userInfo)
    throws IOException
  {
      // wantStats and refreshNow are passed through; a null reply throws and any other reply is
      // parsed as a replica list.
      byte[] reply = listtablereplicas(clntPtr, tablePath, wantStats,
                                       refreshNow, err, userInfo);
      if (reply == null)
      {
	  throw new IOException("Reply to list replicas on table: " + tablePath +
				" is null.");
      }
      return Dbserver.TableReplicaListResponse.parseFrom(reply);
  }


  public void addTableReplica(String tablePath, Dbserver.TableReplicaDesc replica,
                              ErrorValue err, MapRUserInfo userInfo)
      throws IOException
  {
      // The replica description is serialized; the result comes only through err.
      addtablereplica(clntPtr, tablePath, replica.toByteArray(), err, userInfo);
  }

  public void editTableReplica(String tablePath, String clusterName,
                               String replicaPath, boolean allowAllCfs,
                               Dbserver.TableReplicaDesc replica, ErrorValue err,
                               MapRUserInfo userInfo)
      throws IOException
  {
      // clusterName here is the parameter, not the field, and shadows it inside this method.
      edittablereplica(clntPtr, tablePath, clusterName, replicaPath,
                       allowAllCfs, replica.toByteArray(), err, userInfo);
  }

  public void removeTableReplica(String tablePath, Dbserver.TableReplicaDesc replica,
                                 ErrorValue err, MapRUserInfo userInfo)
    throws IOException
  {
    // Same serialization as addTableReplica, sent to the remove call.
    removetablereplica(clntPtr, tablePath, replica.toByteArray(), err,
                       userInfo);
  }


  public void addTableUpstream(String tablePath, Dbserver.TableUpstreamDesc upstream,
                               ErrorValue err, MapRUserInfo userInfo)
    throws IOException
  {
    // The upstream description is serialized; the outcome is in err.
    addtableupstream(clntPtr, tablePath, upstream.toByteArray(), err, userInfo);
  }

  public Dbserver.TableUpstreamListResponse listTableUpstreams(String tablePath,
                                                      ErrorValue err,
                                                      MapRUserInfo userInfo)
    throws IOException
  {
    // A null reply throws; otherwise the bytes are parsed as an upstream list.
    byte[] reply = listtableupstreams(clntPtr, tablePath, err, userInfo);
    if (reply == null)
      {
	  throw new IOException("Reply to list Upstreams on table: " + tablePath +
                                " is null.");
      }
    return Dbserver.TableUpstreamListResponse.parseFrom(reply);
  }

  public void removeTableUpstream(String tablePath, Dbserver.TableUpstreamDesc upstream,
                                  ErrorValue err, MapRUserInfo userInfo)
    throws IOException
  {
    // Mirrors addTableUpstream, sent to the remove call.
    removetableupstream(clntPtr, tablePath, upstream.toByteArray(), err,
                        userInfo);
  }

  public byte[] getContainerInfo(int[] cids, ErrorValue err, MapRUserInfo userInfo) {
    // Returns the raw reply for the container ids without parsing it.
    return getContainerInfo(clntPtr, cids, err, userInfo);
  }

  public String getServerForCid(int cid, ErrorValue err)
    throws IOException
  {
    // Forwards the container id and returns the server string as it comes back.
    return getServerForCid(clntPtr, cid, err);
  }
}
