/*
 * Stand-in for a type of the Hadoop fork the code was written for (Apache Hadoop has no PathId):
 * the id of a path in the file system, as a fid string and the addresses of the servers holding it.
 */
package org.apache.hadoop.fs;

public interface PathId {
  String getFid();

  long[] getIPs();
}
