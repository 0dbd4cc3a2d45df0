/*
 * Hadoop Writable contract that exposes a host name string and a map from string keys to PathId
 * values, plus a fixed service id constant.
 */
package com.galvitor.hadoop.mapred;

import java.util.Map;

import org.apache.hadoop.fs.PathId;
import org.apache.hadoop.io.Writable;

public interface DirectShuffleMetaData extends Writable {
    public static final String DIRECT_SHUFFLE_SERVICE_ID = "direct_shuffle";
    public String getNodeManagerHostName();
    public Map<String, PathId> getMapReduceDirsPathIds();
}
