/*
 * Bundle of client start-up settings handed to MapRClient.OpenClient as initParams, so fields must
 * be set before that call. All fields are public and mutable, and the spoofed user fields start as
 * root with uid and gid 0.
 */
package com.galvitor.fs.jni;

public class MapRClientInitParams
{
  public String allTrace = null;
  public boolean aggregateWrites = true;

  public int dbPutBufSize = 0;
  public int dbPutThresholdMB = 0;
  public int dbPutThresholdSec = 0;

  public boolean disableLocalIO = false;

  public int memPoolSize = 2560;
  public int numWriters = 8;
  public int tabletLruLimitKB = 0;
  public boolean readBuffering = true;

  public int rpcTimeout = 0;
  public int slowOpsThreshold = 0;

  public String spoofedGroup = "root";
  public int spoofedGid = 0;
  public int spoofedUid = 0;
  public String spoofedUser = "root";

  public int blQueueSizeMB = 0;
  public int blFlags = 0;
}
