/*
 * Stand-in for a class of the Hadoop fork the code was written for (Apache YARN has no such
 * class): the configuration that task logging reads.
 */
package org.apache.hadoop.yarn.util;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.conf.YarnConfiguration;

public class TaskLogUtil {
  private static final Configuration conf = new YarnConfiguration();

  public static Configuration getConf() {
    return conf;
  }

  public static String getPropertyValue(String key) {
    return conf.get(key);
  }
}
