/*
 * Shared constants for the native client: setattr mask bits, chunk sizes, path and address
 * conventions, configuration keys and table put and row defaults. It also nests small holders the
 * native calls fill, such as ErrorValue, which carries an error code plus a trail path, fid and
 * file pointer.
 */
package com.galvitor.fs.jni;

public abstract interface MapRConstants
{
  /**
   * Each mask bit is a distinct power of two so they OR together, for example UserBit | GroupBit |
   * ModeBit = 1 + 2 + 16 = 19; values 256 and 2048 are skipped.
   */
  public static final int UserBit = 1;
  public static final int GroupBit = 2;
  public static final int MtimeBit = 4;
  public static final int AtimeBit = 8;
  public static final int ModeBit = 16;
  public static final int ReplBit = 32;
  public static final int CompressBit = 64;
  public static final int ChunkSizeBit = 128;
  public static final int CompressorTypeBit = 512;
  public static final int FidNameBit = 1024;
  public static final int WireSecureBit = 4096;
  /**
   * 268435456 is 2^28 bytes (256 MiB) and the minimum 65536 is 2^16 bytes (64 KiB), so the default
   * is 4096 times the minimum.
   */
  public static final long DefaultChunkSize = 268435456L;
  public static final long MinChunkSize = 65536L;
  public static final String MapRHomeDefault = "/opt/mapr/";
  public static final String ClusterConfDefault = "/conf/mapr-clusters.conf";
  public static final String MAPR_ENV_VAR = "MAPR_HOME";
  public static final String MAPR_PROPERTY_HOME = "mapr.home.dir";
  public static final String MapRClusterDir = "/mapr";
  public static final String MapRClusterDirSlash = "/mapr/";
  /**
   * Requires at least one character after "/mapr/", so neither "/mapr" nor "/mapr/" alone matches.
   */
  public static final String MapRClusterDirPattern = "^/mapr/.+";
  public static final String DefaultCLDBIp = "127.0.0.1";
  public static final int DefaultCLDBPort = 7222;

  public static final String MAPRFS_SCHEME = "maprfs";
  /**
   * The scheme followed by ":///", giving an empty authority before the path.
   */
  public static final String MAPRFS_PREFIX = "maprfs:///";

  public static final int MAX_PATH_LENGTH = 8000;

  /**
   * Separators for address strings: ";" between addresses, "," between a host name and an IP, ":"
   * before the port.
   */
  public static final String MULTI_ADDR_SEPARATOR = ";";
  public static final String HOSTNAME_IP_SEPARATOR = ",";
  public static final String IP_PORT_SEPARATOR = ":";

  public static final int MAX_PORT_NUMBER = 65535;
  public static final int MAX_CLUSTERS_CROSSED = 8;

  public static final String DEFAULT_USER_IDENTIFIER = "$USERNAME";
  /**
   * In Java source this is the string \$USERNAME; as a regular expression it matches a literal
   * $USERNAME, since an unescaped $ would be an end-of-input anchor.
   */
  public static final String DEFAULT_USER_IDENTIFIER_ESCAPED = "\\$USERNAME";

  public static final String HADOOP_SECURITY_SPOOFED_USER = "hadoop.spoofed.user.username";
  public static final String HADOOP_SECURITY_SPOOFED_GROUP = "hadoop.spoofed.user.groupname";
  public static final String HADOOP_SECURITY_SPOOFED_UID = "hadoop.spoofed.user.uid";
  public static final String HADOOP_SECURITY_SPOOFED_GID = "hadoop.spoofed.user.gid";

  public static final String UTF8_ENCODING = "UTF-8";

  public static final int NUM_CONTAINERS_PER_RPC = 50;

  public static class ErrorValue
  {
    public int error;
    public String trailpath;
    public String fid;
    public long fileptr;
  }

  public static class JniUsername
  {
    public String username;
  }

  public static abstract interface PutConstants
  {
    /**
     * TYPE_ISDELETE_MASK is bit 16, set in every delete type here (17, 18, 20, 24) and clear in
     * the put types: 17 & 16 = 16 while 0 & 16 = 0.
     */
    public static final byte TYPE_PUT_ROW = 0;
    public static final byte TYPE_PUT_ROW_ASYNC = 1;
    public static final byte TYPE_DELETE_ROW = 17;
    public static final byte TYPE_DELETE_ROW_ASYNC = 18;
    public static final byte TYPE_DELETE_CELLS = 20;
    public static final byte TYPE_DELETE_CELLS_ASYNC = 24;
    public static final byte TYPE_ISDELETE_MASK = 16;
  }

  public static abstract interface RowConstants
  {
    /**
     * Long.MIN_VALUE + 1, one above the smallest long.
     */
    public static final long DEFAULT_MIN_STAMP = -9223372036854775807L;
    public static final long DEFAULT_MAX_STAMP = Long.MAX_VALUE;
    public static final int DEFAULT_MAX_VERSIONS = 1;
  }
}
