package com.galvitor.baseutils.cldbutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galvitor.baseutils.fsrpcutils.FSRpcUtils;
import com.galvitor.baseutils.fsrpcutils.GetMsgStatus;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.security.ClusterServerTicketGenerationTest;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.Security;
import com.google.protobuf.ByteString;

/**
 * CLDB and file server RPC through CLDBRpcCommonUtils and FSRpcUtils. The test home names two
 * CLDBs of rpc.cluster.local, the first on another host (192.0.2.1), which does not answer, and
 * that one alone for down.cluster.local; CLDBRpcCommonUtils reads the home at each init(), so
 * this class switches it and back.
 */
public class CLDBRpcTest {
  static final String CLUSTER = "rpc.cluster.local";
  static final String SECURE = ClusterServerTicketGenerationTest.SECURE;
  static final String DOWN = "down.cluster.local";
  static String sampleHome;

  @BeforeClass
  public static void useTestHome() throws Exception {
    Path home = Files.createTempDirectory(Paths.get("target"), "cldbrpc").toAbsolutePath();
    Files.createDirectories(home.resolve("conf"));
    Files.writeString(home.resolve("conf/mapr-clusters.conf"), CLUSTER
        + " zookeeper=127.0.0.1:5181 192.0.2.1:7222 127.0.0.1:7222\n" + SECURE + " secure=true 127.0.0.1:7222\n"
        + DOWN + " 192.0.2.1:7222\n");
    sampleHome = System.setProperty("mapr.home.dir", home.toString());
    CLDBRpcCommonUtils.getInstance().init();
  }

  @AfterClass
  public static void useSampleHome() {
    System.setProperty("mapr.home.dir", sampleHome);
    CLDBRpcCommonUtils.getInstance().init();
  }

  /** A ticket file line for the cluster with a ticket that no cluster issued. */
  public static void writeForgedTicket(Path file, String cluster) throws Exception {
    TicketAndKey tk = TicketAndKey.newBuilder().setEncryptedTicket(ByteString.copyFrom(new byte[64]))
        .setUserCreds(CredentialsMsg.newBuilder().setUserName("mapr"))
        .setExpiryTime(System.currentTimeMillis() / 1000 + 3600).build();
    Files.writeString(file, cluster + " " + Base64.getEncoder().encodeToString(tk.toByteArray()) + "\n");
  }

  @Test
  public void requestsFailOverToTheCldbThatAnswers() throws Exception {
    CLDBRpcCommonUtils cldb = CLDBRpcCommonUtils.getInstance();
    cldb.init();
    assertEquals(CLUSTER, cldb.getCurrentClusterName());
    assertEquals(2, cldb.getClusterMap().get(CLUSTER).size());
    assertEquals("127.0.0.1:5181", cldb.getZkConnect());
    assertEquals(Arrays.asList("127.0.0.1"), cldb.getCurrentValidIpPort(CLUSTER).getAddr());
    assertEquals(1, cldb.getClusterMap().get(CLUSTER).size());
    byte[] data = cldb.sendRequest(CLUSTER, MapRProgramId.CldbProgramId_VALUE,
        CLDBProto.CLDBProg.ContainerOnFileServerFailProc_VALUE,
        CLDBProto.ContainerOnFileServerFailRequest.newBuilder().setContainerId(1).build(),
        CLDBProto.ContainerOnFileServerFailResponse.class);
    CLDBProto.ContainerInfo info = CLDBProto.ContainerOnFileServerFailResponse.parseFrom(data).getContainer();
    assertEquals(5660, info.getMServer().getIps(0).getPort());

    assertNull(cldb.sendRequest(DOWN, MapRProgramId.CldbProgramId_VALUE, CLDBProto.CLDBProg.IsCLDBMasterProc_VALUE,
        CLDBProto.isCLDBMasterRequest.getDefaultInstance(), CLDBProto.isCLDBMasterResponse.class));
    assertNull("no CLDB of the cluster answered", cldb.getCurrentValidIpPort(DOWN));
  }

  static class Reply implements GetMsgStatus {
    int status = -1;

    public void init(byte[] reply) throws Exception {
      status = Fileserver.ContainerStatusResponse.parseFrom(reply).getStatus();
    }

    public int GetStatus() {
      return status;
    }
  }

  static int sendToCid(FSRpcUtils fs, int cid, Reply reply) throws Exception {
    return fs.SendRequestToCid(cid, true, MapRProgramId.FileServerProgramId_VALUE,
        Fileserver.FSProg.ContainerStatusProc_VALUE,
        Fileserver.ContainerStatusRequest.newBuilder().setContainerId(cid).build(), reply);
  }

  @Test
  public void requestToAContainerReachesItsMaster() throws Exception {
    FSRpcUtils fs = new FSRpcUtils(CLUSTER, CredentialsMsg.getDefaultInstance(), 0, ServerKeyType.ServerKey, 0);
    Reply reply = new Reply();
    assertEquals(0, sendToCid(fs, 1, reply));
    assertEquals(0, reply.GetStatus());
    assertTrue(fs.CHasMServer(1));
    assertEquals("the CLDB has no such container", 2, sendToCid(fs, 4242, new Reply()));
  }

  /** A container found while the user had a ticket: once the ticket is gone, the request fails unsent. */
  @Test
  public void requestWithoutATicketFails() throws Exception {
    ClusterServerTicketGenerationTest.secureHome();
    assertEquals(0, Security.SetTicketAndKeyFile(ClusterServerTicketGenerationTest.userTicket.toString()));
    FSRpcUtils fs = new FSRpcUtils(SECURE, CredentialsMsg.getDefaultInstance(), 0, ServerKeyType.ServerKey, 0);
    assertEquals(0, sendToCid(fs, 1, new Reply()));
    Path other = Files.createTempFile(Paths.get("target"), "other", "");
    writeForgedTicket(other, CLUSTER);
    assertEquals(0, Security.SetTicketAndKeyFile(other.toString()));
    assertEquals("no such ticket", 2, sendToCid(fs, 1, new Reply()));
  }

  /** A lookup that throws leaves the container to the next request, of another thread too. */
  @Test
  public void requestAfterAFailedLookupIsServed() throws Exception {
    ClusterServerTicketGenerationTest.secureHome();
    Path forged = Files.createTempFile(Paths.get("target"), "forged", "");
    writeForgedTicket(forged, SECURE);
    assertEquals(0, Security.SetTicketAndKeyFile(forged.toString()));
    FSRpcUtils fs = new FSRpcUtils(SECURE, CredentialsMsg.getDefaultInstance(), 0, ServerKeyType.ServerKey, 0);
    try {
      sendToCid(fs, 1, new Reply());
      fail("the CLDB answered");
    } catch (MaprSecurityException expected) {
    }
    assertEquals(0, Security.SetTicketAndKeyFile(ClusterServerTicketGenerationTest.userTicket.toString()));
    ExecutorService other = Executors.newSingleThreadExecutor();
    try {
      assertEquals(0, (int) other.submit(() -> sendToCid(fs, 1, new Reply())).get(30, TimeUnit.SECONDS));
    } finally {
      other.shutdownNow();
    }
  }

  @Test
  public void secureClusterRefusesATicketItDidNotIssue() throws Exception {
    Path file = Files.createTempFile(Paths.get("target"), "forged", "");
    writeForgedTicket(file, SECURE);
    assertEquals(0, Security.SetTicketAndKeyFile(file.toString()));
    try {
      CLDBRpcCommonUtils.getInstance().sendRequest(SECURE, MapRProgramId.CldbProgramId_VALUE,
          CLDBProto.CLDBProg.IsCLDBMasterProc_VALUE, CLDBProto.isCLDBMasterRequest.getDefaultInstance(),
          CLDBProto.isCLDBMasterResponse.class);
      fail("the CLDB answered");
    } catch (MaprSecurityException e) {
      assertEquals("no valid ClusterKey ticket for cluster " + SECURE, e.getMessage());
    }
  }
}
