/*
 * Stand-in for the native security library (the natives of com.galvitor.security.JNISecurity,
 * reached through stubs/native/security.c). Cluster options are the key=value tokens of
 * mapr-clusters.conf, kept per cluster: secure=true turns security on for a cluster,
 * kerberos=true offers Kerberos login, zookeeper=host:port,... names its ZooKeeper servers,
 * gateways=host:port,... its replication gateways (ClientNatives.getGatewayIps).
 */
package com.galvitor.standin;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityNatives {
  private static final Map<String, Properties> options = new ConcurrentHashMap<String, Properties>();
  private static volatile boolean parsingDone = false;

  private static Properties options(String cluster) {
    return options.computeIfAbsent(cluster == null ? "" : cluster, k -> new Properties());
  }

  public static int SetClusterOption(String cluster, String key, String value) {
    options(cluster).setProperty(key, value);
    return 0;
  }

  public static String GetClusterOption(String cluster, String key) {
    return options(cluster).getProperty(key);
  }

  public static void SetParsingDone() {
    parsingDone = true;
  }

  public static boolean IsParsingDone() {
    return parsingDone;
  }

  public static boolean IsSecurityEnabled(String cluster) {
    return Boolean.parseBoolean(GetClusterOption(cluster, "secure"));
  }

  public static boolean IsKerberosEnabled(String cluster) {
    return Boolean.parseBoolean(GetClusterOption(cluster, "kerberos"));
  }
}
