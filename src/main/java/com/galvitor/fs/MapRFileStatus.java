package com.galvitor.fs;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

import com.galvitor.fs.jni.JNIFileStatus;

/**
 * A file status that also tells tables and volumes apart and carries the compression and
 * wire-security flags.
 */
public class MapRFileStatus extends FileStatus {
  private static final long serialVersionUID = 1L;

  private boolean isTable;
  private boolean compressed;
  private boolean wireSecurity;
  private JNIFileStatus.VolumeInfo volumeInfo;

  /**
   * A directory that no cluster holds, such as /mapr and /mapr/<cluster>.
   */
  public MapRFileStatus(String path, long time) {
    // Zero length, replication and block size; only the modification time is set.
    super(0, true, 0, 0, time, new Path(path));
  }

  MapRFileStatus(JNIFileStatus st, String scheme) {
    // mode is cut to its low 16 bits for FsPermission.
    super(st.length, st.isDir, st.replication, st.blockSize, st.modificationTime, st.accessTime,
          new FsPermission((short) st.mode), st.owner, st.group,
          st.symlink == null ? null : new Path(st.symlink),
          new Path(scheme, st.authority == null || st.authority.isEmpty() ? null : st.authority, st.path));
    this.isTable = st.isTable;
    this.compressed = st.compressed;
    this.wireSecurity = st.wireSecurity;
    this.volumeInfo = st.volumeInfo;
  }

  public static MapRFileStatus getStatus(JNIFileStatus st, String scheme) {
    // A null native status gives null.
    return st == null ? null : new MapRFileStatus(st, scheme);
  }

  public static MapRFileStatus getStatus(JNIFileStatus st) {
    return getStatus(st, "maprfs");
  }

  public static MapRFileStatus[] getStatus(JNIFileStatus[] st, String scheme) {
    if (st == null) {
      return null;
    }
    MapRFileStatus[] result = new MapRFileStatus[st.length];
    for (int i = 0; i < st.length; i++) {
      // Null entries stay null in the result.
      result[i] = getStatus(st[i], scheme);
    }
    return result;
  }

  public boolean isTable() {
    return isTable;
  }

  public boolean isVol() {
    // A volume is any entry that carries volume info.
    return volumeInfo != null;
  }

  public JNIFileStatus.VolumeInfo getVolumeInfo() {
    return volumeInfo;
  }

  public boolean isRegular() {
    // A table is neither a directory nor a regular file here.
    return !isDirectory() && !isSymlink() && !isTable;
  }

  /** "Z" for a compressed file or directory, "U" for one that is not. */
  public String getCompressString() {
    return compressed ? "Z" : "U";
  }

  /** "W" when the data travels encrypted, "U" when it does not. */
  public String getWireSecurity() {
    return wireSecurity ? "W" : "U";
  }
}
