package com.galvitor.security;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.Test;

import com.galvitor.baseutils.cldbutils.CLDBRpcTest;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.login.MapRLogin;
import com.galvitor.login.MapRLoginTest;
import com.galvitor.standin.LoginServer;

/**
 * The server ticket of a node of a secure cluster, built in a JVM of its own with a home whose
 * default cluster is secure: its conf holds the server ticket (bob's service ticket) as
 * maprserverticket.
 */
public class ClusterServerTicketGenerationTest {
  public static final String SECURE = "secure.cluster.local";
  public static Path dir;
  /** alice's ticket file. */
  public static Path userTicket;
  private static Path home;

  /** The home, made once: the login service of the cluster issues alice's ticket and the server ticket. */
  public static synchronized Path secureHome() throws Exception {
    if (home == null) {
      dir = Files.createTempDirectory(Paths.get("target"), "server").toAbsolutePath();
      Path h = dir.resolve("home");
      LoginServer service = new LoginServer(SECURE, 0, Paths.get("stubs/login/users"), h.resolve("conf/ssl_truststore"));
      try {
        Files.writeString(h.resolve("conf/mapr-clusters.conf"),
            SECURE + " secure=true httpsport=" + service.port() + " 127.0.0.1:7222\n");
        userTicket = dir.resolve("alice");
        // No -cluster is given: the home's only cluster is the secure one.
        MapRLoginTest.exec(0, MapRLogin.class, h, userTicket, "wonderland\n", "password", "-user", "alice");
        // Made with alice's ticket; bob's service ticket goes to conf/maprserverticket, where the
        // server side of a node reads it.
        MapRLoginTest.exec(0, MapRLogin.class, h, userTicket, "", "generateticket", "-type", "service",
            "-user", "bob", "-out", h.resolve("conf/maprserverticket").toString());
      } finally {
        service.stop();
      }
      home = h;
    }
    return home;
  }

  /** Builds the server ticket, then opens the user ticket in the ticket file args[0] with the server key. */
  public static void main(String[] args) throws Exception {
    // Runs first, because the server-key lookup and DecryptTicket below use the key it sets.
    ClusterServerTicketGeneration.getInstance().generateTicketAndSetServerKey();
    MutableInt err = new MutableInt();
    TicketAndKey server = Security.GetTicketAndKeyForCluster(ServerKeyType.ServerKey, SECURE, err);
    TicketAndKey user = TicketAndKey.parseFrom(Base64.getDecoder().decode(
        Files.readString(Paths.get(args[0])).trim().split(" ")[1]));
    System.out.println("server ticket of " + server.getUserCreds().getUserName() + "; user ticket of "
        + Security.DecryptTicket(user.getEncryptedTicket().toByteArray(), err).getUserCreds().getUserName());
  }

  @Test
  public void serverTicketIsMadeWithTheKeyTheCldbGives() throws Exception {
    Path h = secureHome();
    Path none = dir.resolve("none");
    // The ticket file "none" does not exist, so the child has only the server ticket in the home's
    // conf.
    String out = MapRLoginTest.exec(0, getClass(), h, none, "", userTicket.toString());
    assertTrue(out, out.endsWith("server ticket of bob; user ticket of alice\n"));
    Path forged = dir.resolve("forged");
    Files.createDirectories(forged.resolve("conf"));
    Files.copy(h.resolve("conf/mapr-clusters.conf"), forged.resolve("conf/mapr-clusters.conf"));
    // A server ticket the CLDB did not issue, so generation must fail and main exits 1.
    CLDBRpcTest.writeForgedTicket(forged.resolve("conf/maprserverticket"), SECURE);
    out = MapRLoginTest.exec(1, getClass(), forged, none, "", userTicket.toString());
    assertTrue(out, out.contains("MaprSecurityException: no valid CldbKey ticket for cluster " + SECURE));
  }
}
