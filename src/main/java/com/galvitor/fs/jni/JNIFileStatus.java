package com.galvitor.fs.jni;

/**
 * Attributes of one file, directory, symlink or table, as the native getattr and readdirplus
 * calls return them; MapRFileStatus turns them into a Hadoop FileStatus.
 */
public class JNIFileStatus
{
  /**
   * The volume whose mount point or volume link an entry is.
   */
  public static class VolumeInfo
  {
    /**
     * Identifies the volume by its fid, cid.cinum.uniq.
     */
    private int cid;
    private int cinum;
    private int uniq;
    private String name;
    private int volLinkAttrType;

    public VolumeInfo(int cid, int cinum, int uniq, String name, int volLinkAttrType)
    {
      this.cid = cid;
      this.cinum = cinum;
      this.uniq = uniq;
      this.name = name;
      this.volLinkAttrType = volLinkAttrType;
    }

    public int getCid() { return cid; }

    public int getCinum() { return cinum; }

    public int getUniq() { return uniq; }

    public String getName() { return name; }

    /** 1 for a writeable volume link, 2 for a mirror, anything else by default. */
    public int getVolLinkAttrType() { return volLinkAttrType; }
  }

  public String path;       // as the caller asked for it, with /mapr/<cluster> when it asked so
  public String authority;  // of the URI the caller used; null or empty for none
  public long length;
  public boolean isDir;
  public boolean isTable;
  public String symlink;    // the link's target; null when the entry is not a symlink
  /**
   * A short, as FileStatus takes the replication.
   */
  public short replication;
  public long blockSize;    // chunk size
  /**
   * Times as FileStatus takes them, milliseconds since the epoch.
   */
  public long modificationTime;
  public long accessTime;
  /**
   * Only the low 16 bits reach FsPermission in MapRFileStatus.
   */
  public int mode;          // permission bits
  public String owner;
  public String group;
  public boolean compressed;
  public boolean wireSecurity;
  /**
   * Null for any other entry; MapRFileStatus.isVol tests exactly this.
   */
  public VolumeInfo volumeInfo;  // set for a volume mount point or volume link
}
