/*
 * Stand-in for the native RPC layer (the natives of com.galvitor.fs.Rpc, reached through
 * stubs/native/rpc.c) and for the cluster servers it reaches. Nothing goes over the network: a
 * binding is a cluster, the server's addresses and port, and the key type its calls are
 * authenticated with, and sendRequest answers as the server at that address would. A cluster's CLDB
 * is at the addresses its line of <mapr home>/conf/mapr-clusters.conf names (port 7222 unless
 * given), its file server at ClientNatives.FILESERVER_PORT; both run on this host only, so an
 * address of another host does not answer (sendRequest returns null). On a secure cluster a call
 * needs a ticket for the binding's key type that the cluster issued and that has not expired;
 * otherwise sendRequest throws MaprSecurityException.
 *
 * The CLDB answers from the cluster's data: ContainerLookupProc and ContainerOnFileServerFailProc
 * with where the containers are (every container's master is this host's file server, which never
 * fails), GetServerKeyProc with the cluster's key (SecurityNatives.clusterKey), IsCLDBMasterProc
 * with the cluster's zookeeper option (ENOENT without one). The file server answers
 * ContainerStatusProc: 0 when it holds the container, ENOENT when not. Other procedures get a
 * reply whose status (field 1 of every reply) is EINVAL.
 */
package com.galvitor.standin;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.galvitor.baseutils.BaseUtilsHelper;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.security.MaprSecurityException;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

public class RpcNatives {
  static final int CLDB_PORT = 7222;

  private static final Map<String, Long> bindings = new ConcurrentHashMap<String, Long>();

  static class Binding {
    final String cluster;
    final int[] ips;
    final int port;
    final int keyType;

    Binding(String cluster, int[] ips, int port, int keyType) {
      this.cluster = cluster;
      this.ips = ips;
      this.port = port;
      this.keyType = keyType;
    }
  }

  /** There are no sockets: the local port is the one asked for. */
  public static int initialize(int port, int numThreads, String clusterName) {
    return port;
  }

  public static long createBindingForIps(int[] ips, int port, String clusterName, int keyType) {
    return createBindingForIpsWithSrcPort(ips, port, 0, clusterName, keyType);
  }

  /**
   * The same cluster, addresses, port and key type give the same binding (the source port does not
   * matter without sockets); no addresses, none (0).
   */
  public static long createBindingForIpsWithSrcPort(int[] ips, int port, int srcPort, String clusterName,
      int keyType) {
    if (ips.length == 0) {
      return 0;
    }
    Binding b = new Binding(clusterName, ips.clone(), port, keyType);
    return bindings.computeIfAbsent(clusterName + " " + Arrays.toString(ips) + ":" + port + " " + keyType,
        k -> ClientNatives.add(b));
  }

  public static byte[] sendRequest(long binding, int programId, int procedureId, MessageLite request)
      throws Exception {
    Object o = ClientNatives.handles.get(binding);
    if (!(o instanceof Binding)) {
      return null;
    }
    Binding b = (Binding) o;
    Set<String> cldbs = cldbs(b.cluster);
    boolean cldb = false;
    boolean fileServer = false;
    for (int ip : b.ips) {
      InetAddress a = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(ip).array());
      if (a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null) {
        cldb |= cldbs.contains(ip + ":" + b.port);
        fileServer |= b.port == ClientNatives.FILESERVER_PORT;
      }
    }
    if (!cldb && !fileServer) {
      return null;
    }
    if (SecurityNatives.IsSecurityEnabled(b.cluster) && !SecurityNatives.hasUsableTicket(b.keyType, b.cluster)) {
      throw refused("no valid " + ServerKeyType.valueOf(b.keyType) + " ticket for cluster " + b.cluster);
    }
    Cluster c = Cluster.get(b.cluster);
    ByteString req = request.toByteString();
    if (cldb && programId == MapRProgramId.CldbProgramId_VALUE) {
      return cldb(c, procedureId, req).toByteArray();
    }
    if (fileServer && programId == MapRProgramId.FileServerProgramId_VALUE
        && procedureId == Fileserver.FSProg.ContainerStatusProc_VALUE) {
      int cid = Fileserver.ContainerStatusRequest.parseFrom(req).getContainerId();
      return status(Volumes.hasContainer(c, cid) ? 0 : SecurityNatives.ENOENT).toByteArray();
    }
    return status(SecurityNatives.EINVAL).toByteArray();
  }

  private static MessageLite cldb(Cluster c, int proc, ByteString req) throws IOException {
    if (proc == CLDBProto.CLDBProg.ContainerLookupProc_VALUE) {
      int[] cids = CLDBProto.ContainerLookupRequest.parseFrom(req).getContainerIdList().stream()
          .mapToInt(Integer::intValue).toArray();
      return ClientNatives.containers(c, cids);
    }
    if (proc == CLDBProto.CLDBProg.ContainerOnFileServerFailProc_VALUE) {
      int cid = CLDBProto.ContainerOnFileServerFailRequest.parseFrom(req).getContainerId();
      CLDBProto.ContainerLookupResponse found = ClientNatives.containers(c, new int[] { cid });
      CLDBProto.ContainerOnFileServerFailResponse.Builder resp =
          CLDBProto.ContainerOnFileServerFailResponse.newBuilder().setStatus(found.getStatus());
      if (found.getContainersCount() > 0) {
        resp.setContainer(found.getContainers(0));
      }
      return resp.build();
    }
    if (proc == CLDBProto.CLDBProg.GetServerKeyProc_VALUE) {
      Key key = Key.newBuilder().setKey(ByteString.copyFrom(SecurityNatives.clusterKey(c.name))).build();
      return CLDBProto.GetServerKeyResponse.newBuilder().setStatus(0).setServerKey(key).build();
    }
    if (proc == CLDBProto.CLDBProg.IsCLDBMasterProc_VALUE) {
      String zk = SecurityNatives.GetClusterOption(c.name, "zookeeper");
      return zk == null ? status(SecurityNatives.ENOENT)
          : CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(0).setZkconnect(zk).build();
    }
    return status(SecurityNatives.EINVAL);
  }

  /** A reply of only a status, which every reply holds as its field 1. */
  private static MessageLite status(int status) {
    return Fileserver.ContainerStatusResponse.newBuilder().setStatus(status).build();
  }

  /** The CLDB addresses, "ip:port" with the IPv4 address as an int, on the cluster's line of the conf file. */
  static Set<String> cldbs(String cluster) throws IOException {
    Set<String> addrs = new HashSet<String>();
    for (String line : Files.readAllLines(Paths.get(BaseUtilsHelper.getPathToMaprHome(), "conf",
        "mapr-clusters.conf"))) {
      String[] tokens = line.trim().split("\\s+");
      if (!tokens[0].equals(cluster)) {
        continue;
      }
      for (int i = 1; i < tokens.length; i++) {
        if (tokens[i].contains("=")) {
          continue;
        }
        for (String server : tokens[i].split(";")) {
          String[] hostPort = server.split(":");
          int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : CLDB_PORT;
          // [hostname,]address: either names the CLDB
          for (String host : hostPort[0].split(",")) {
            try {
              InetAddress a = InetAddress.getByName(host);
              if (a instanceof Inet4Address) {
                addrs.add(ByteBuffer.wrap(a.getAddress()).getInt() + ":" + port);
              }
            } catch (UnknownHostException e) {
              // not an address of the CLDB
            }
          }
        }
      }
    }
    return addrs;
  }

  /** MaprSecurityException's constructor is package-private (the native library builds it): called by reflection. */
  private static MaprSecurityException refused(String msg) throws ReflectiveOperationException {
    Constructor<MaprSecurityException> c = MaprSecurityException.class.getDeclaredConstructor(String.class);
    c.setAccessible(true);
    return c.newInstance(msg);
  }
}
