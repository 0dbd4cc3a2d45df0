/*
 * Drives a complete SASL authentication between a client and a server built in the same JVM,
 * passing each side's output straight to the other instead of over a network. Before the tests,
 * the process-wide current cluster is set to SECURE and a random server key is made. Each test
 * first calls ticket to put a ticket and the server key into Security's shared key store, then
 * creates both ends through their factories. The current cluster is reset after the class, so
 * later test classes see the default.
 */
package com.galvitor.security.maprsasl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.security.MutableInt;
import com.galvitor.security.Security;
import com.galvitor.security.callback.MaprSaslCallbackHandler;

/**
 * The MAPR-SECURITY exchange, in one process, between a client of the secure cluster of the
 * sample home, which holds a user's ticket, and a server, which holds the cluster's key.
 */
public class MaprSaslTest {
  /**
   * The same name is made the current cluster and given as the ticket's cluster, so the two agree.
   */
  static final String SECURE = "secure.cluster.local";
  /**
   * Generated once per class; after every call to ticket the server side holds this key, whatever
   * key sealed the ticket.
   */
  static Key serverKey;

  @BeforeClass
  public static void clientOfTheSecureCluster() {
    CLDBRpcCommonUtils.getInstance().setCurrentClusterName(SECURE);
    serverKey = Security.GenerateRandomKey();
  }

  @AfterClass
  public static void defaultCluster() {
    CLDBRpcCommonUtils.getInstance().resetCurrentClusterName();
  }

  /** Gives the client alice's ticket sealed with key, and the server the server key. */
  static void ticket(Key key) {
    // The key installed while GenerateTicketAndKey runs seals the ticket, so key goes in first and
    // serverKey is put back after. When key is serverKey the server can open the ticket; with any
    // other key it cannot.
    Security.SetKey(ServerKeyType.ServerKey, key);
    // The ticket names alice, with 2001 as the id and as the only group; the time argument is
    // epoch seconds one hour ahead of now.
    Security.SetTicketAndKey(ServerKeyType.ServerKey, SECURE, Security.GenerateTicketAndKey(ServerKeyType.ServerKey,
        "alice", 2001, new int[] { 2001 }, System.currentTimeMillis() / 1000 + 3600, 0L, false, new MutableInt()));
    Security.SetKey(ServerKeyType.ServerKey, serverKey);
  }

  static SaslClient client() throws SaslException {
    // No properties and no callback handler are given, so the QOP the client ends with is the one
    // the server asks for, as the tests check.
    return new MaprSaslClient.SaslMaprClientFactory().createSaslClient(new String[] { "MAPR-SECURITY" }, null,
        "rpc", "localhost", null, null);
  }

  static SaslServer server() {
    // This server allows only auth-conf, authentication with integrity and confidentiality, so a
    // completed exchange can wrap data.
    return new MaprSaslServer.SaslMaprServerFactory().createSaslServer("MAPR-SECURITY", "rpc", "localhost",
        Collections.singletonMap(Sasl.QOP, "auth-conf"), new MaprSaslCallbackHandler());
  }

  @Test
  public void exchangeAgreesOnTheServersQopAndWrapsBothWays() throws Exception {
    ticket(serverKey);
    SaslClient client = client();
    SaslServer server = server();
    // Round one: the client's initial response, made from an empty challenge, goes to the server,
    // whose reply is the challenge for round two.
    byte[] challenge = server.evaluateResponse(client.evaluateChallenge(new byte[0]));
    // Round two: a null from the server means it needs nothing more, so the exchange is complete.
    assertNull(server.evaluateResponse(client.evaluateChallenge(challenge)));
    assertEquals("alice", server.getAuthorizationID());
    assertEquals("auth-conf", client.getNegotiatedProperty(Sasl.QOP));
    byte[] data = "rows of a table".getBytes(StandardCharsets.UTF_8);
    // Each direction is checked: the server unwraps what the client wraps, then the reverse.
    byte[] sealed = client.wrap(data, 0, data.length);
    assertArrayEquals(data, server.unwrap(sealed, 0, sealed.length));
    sealed = server.wrap(data, 0, data.length);
    assertArrayEquals(data, client.unwrap(sealed, 0, sealed.length));
  }

  @Test
  public void serverGivenNoQopAuthenticatesOnly() throws Exception {
    ticket(serverKey);
    SaslClient client = client();
    // The properties hold SERVER_AUTH but no QOP, so the server falls back to plain
    // authentication, which both sides then report.
    SaslServer server = new MaprSaslServer.SaslMaprServerFactory().createSaslServer("MAPR-SECURITY", "rpc",
        "localhost", Collections.singletonMap(Sasl.SERVER_AUTH, "true"), new MaprSaslCallbackHandler());
    byte[] challenge = server.evaluateResponse(client.evaluateChallenge(new byte[0]));
    assertNull(server.evaluateResponse(client.evaluateChallenge(challenge)));
    assertEquals("auth", server.getNegotiatedProperty(Sasl.QOP));
    assertEquals("auth", client.getNegotiatedProperty(Sasl.QOP));
  }

  @Test
  public void ticketSealedWithAnotherKeyIsRefused() throws Exception {
    // The ticket is sealed with a fresh key the server does not hold.
    ticket(Security.GenerateRandomKey());
    try {
      // The server's first evaluateResponse must throw; reaching fail means the ticket was
      // accepted.
      server().evaluateResponse(client().evaluateChallenge(new byte[0]));
      fail();
    } catch (SaslException e) {
      // The cause's message is compared exactly, so a change in its wording or its code fails the
      // test.
      assertEquals("Error while trying to decrypt ticket: 22", e.getCause().getMessage());
    }
  }
}
