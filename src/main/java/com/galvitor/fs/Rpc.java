package com.galvitor.fs;

import com.google.protobuf.MessageLite;

import com.galvitor.security.MaprSecurityException;

/**
 * Native RPC layer: bindings to a server's addresses, authenticated with a key of the cluster,
 * and request/reply calls over them.
 */
public class Rpc {
  /** Sets up the RPC layer for the cluster; returns the local port, negative on failure. */
  public static native int initialize(int port, int numThreads, String clusterName);

  /** A binding to a server at any of the IPv4 addresses; 0 when none could be made. */
  public static native long createBindingForIps(int[] ips, int port, String clusterName, int keyType);

  /**
   * Same as createBindingForIps, with srcPort as the local port the binding sends from.
   */
  public static native long createBindingForIpsWithSrcPort(int[] ips, int port, int srcPort,
                                                         String clusterName, int keyType);

  /** Sends the request and returns the reply's bytes, or null when the server could not be reached. */
  public static native byte[] sendRequest(long binding, int programId, int procedureId,
                                          MessageLite request) throws MaprSecurityException;
}
