/*
 * Stand-in for a secure cluster's HTTPS login service, the one MapRLoginHttpsClient posts to:
 * JSON requests on /login/password, /renew, /gentickettype and /login/kerberos, each answered
 * with HTTP 200 and the JSON that AuthResponse reads (status 0 and ticketAndKeyString, the base64
 * of a TicketAndKey; or a status and an error). It listens on loopback with a self-signed key
 * made at start (by the JDK's keytool), and writes that certificate into a trust store that the
 * clients are pointed at (<mapr home>/conf/ssl_truststore when started from main). Users come
 * from a file of lines name:password:uid:gid[,gid...][:admin]; tickets are minted with the
 * cluster's key (SecurityNatives.clusterKey), last DURATION unless asked otherwise, and can be
 * renewed until RENEWAL after they were made. A ticket for another user needs an admin's ticket.
 * Given a keytab, it takes Kerberos logins: it accepts the client's SPNEGO token with the service
 * keys in the keytab (a GSS-API acceptor, logged in through JAAS), answers with the token that
 * completes mutual authentication, and issues a ticket to the user named by the short name of the
 * client's principal (alice@EXAMPLE.COM: alice). The JVM finds the KDC's realm in the file that
 * java.security.krb5.conf names.
 *
 * Usage: LoginServer <cluster> <port> <users file> [<keytab>]   (port 0: any free port)
 */
package com.galvitor.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.json.JSONException;
import org.json.JSONObject;

import com.galvitor.baseutils.BaseUtilsHelper;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.security.JNISecurity.MutableErr;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class LoginServer {
  static final long DURATION = 14 * 24 * 3600L;
  static final long RENEWAL = 30 * 24 * 3600L;
  static final int EPERM = 1;

  final String cluster;
  final Map<String, String[]> users = new HashMap<String, String[]>();
  final HttpsServer server;
  /** Accepts tokens for every service principal of the keytab; null when Kerberos logins are not offered. */
  final GSSCredential service;

  public static void main(String[] args) throws Exception {
    if (args.length != 3 && args.length != 4) {
      System.err.println("Usage: LoginServer <cluster> <port> <users file> [<keytab>]");
      System.exit(1);
    }
    Path trustStore = Paths.get(BaseUtilsHelper.getPathToMaprHome(), "conf", "ssl_truststore");
    LoginServer s = new LoginServer(args[0], Integer.parseInt(args[1]), Paths.get(args[2]), trustStore,
        args.length == 4 ? Paths.get(args[3]) : null);
    System.out.println("Login service of cluster " + args[0] + " at https://127.0.0.1:" + s.port()
        + "; its certificate is in " + trustStore);
  }

  public LoginServer(String cluster, int port, Path usersFile, Path trustStore) throws Exception {
    this(cluster, port, usersFile, trustStore, null);
  }

  public LoginServer(String cluster, int port, Path usersFile, Path trustStore, Path keytab) throws Exception {
    this.cluster = cluster;
    service = keytab == null ? null : service(keytab);
    for (String line : Files.readAllLines(usersFile)) {
      if (!line.isBlank() && !line.startsWith("#")) {
        String[] f = line.trim().split(":");
        users.put(f[0], f);
      }
    }
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext(trustStore)));
    server.createContext("/login/password", ex -> answer(ex, this::password));
    server.createContext("/renew", ex -> answer(ex, this::renew));
    server.createContext("/gentickettype", ex -> answer(ex, this::generate));
    server.createContext("/login/kerberos", ex -> answer(ex, this::kerberos));
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** A new self-signed key for 127.0.0.1 and localhost; its certificate goes to trustStore. */
  private static SSLContext sslContext(Path trustStore) throws Exception {
    Path dir = Files.createTempDirectory("login-key");
    Path keyStore = dir.resolve("key.p12");
    char[] pass = Long.toHexString(SecurityNatives.GenerateRandomNumber()).toCharArray();
    Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "login", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
        "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
        "-keystore", keyStore.toString(), "-storepass", new String(pass))
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool could not make the login service's key");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStore)) {
      keys.load(in, pass);
    }
    Files.delete(keyStore);
    Files.delete(dir);
    // the clients load it with no password, which JKS allows for certificates
    KeyStore trust = KeyStore.getInstance("JKS");
    trust.load(null, null);
    trust.setCertificateEntry("login", keys.getCertificate("login"));
    Files.createDirectories(trustStore.toAbsolutePath().getParent());
    try (OutputStream out = Files.newOutputStream(trustStore)) {
      trust.store(out, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    return ssl;
  }

  /** Logs in, without a password, as an acceptor of every service principal in the keytab. */
  private static GSSCredential service(Path keytab) throws LoginException, PrivilegedActionException {
    Map<String, String> options = new HashMap<String, String>();
    options.put("useKeyTab", "true");
    options.put("keyTab", keytab.toString());
    options.put("principal", "*");
    options.put("isInitiator", "false");
    options.put("storeKey", "true");
    options.put("doNotPrompt", "true");
    AppConfigurationEntry[] entry = { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
    LoginContext login = new LoginContext("", new Subject(), null, new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return entry;
      }
    });
    login.login();
    return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<GSSCredential>) () -> GSSManager
        .getInstance().createCredential(null, GSSCredential.INDEFINITE_LIFETIME, new Oid("1.3.6.1.5.5.2"),
        GSSCredential.ACCEPT_ONLY));
  }

  /** Answers a request, always with HTTP 200 and a JSON body. */
  private void answer(HttpExchange ex, Function<JSONObject, JSONObject> service) throws IOException {
    JSONObject reply;
    try (InputStream in = ex.getRequestBody()) {
      reply = service.apply(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    } catch (JSONException | IllegalArgumentException e) {
      reply = refuse(SecurityNatives.EINVAL, "Malformed request: " + e.getMessage());
    }
    byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private static JSONObject refuse(int status, String error) {
    return new JSONObject().put("status", status).put("error", error);
  }

  private JSONObject password(JSONObject req) {
    String user = req.getString("userName");
    String[] entry = users.get(user);
    if (entry == null || !entry[1].equals(req.getString("passWord"))) {
      return refuse(EPERM, "Authentication failed for user '" + user + "': wrong user name or password");
    }
    long now = System.currentTimeMillis() / 1000;
    return ticket(creds(entry), now, req.optLong("ticketDurInSecs", DURATION), RENEWAL);
  }

  private JSONObject kerberos(JSONObject req) {
    if (service == null) {
      return refuse(EPERM, "Kerberos login is not offered by this login service");
    }
    byte[] token = Base64.getDecoder().decode(req.getString("token"));
    try {
      GSSContext context = GSSManager.getInstance().createContext(service);
      byte[] reply = context.acceptSecContext(token, 0, token.length);
      if (!context.isEstablished()) {
        return refuse(EPERM, "Kerberos authentication needs more than one round");
      }
      String principal = context.getSrcName().toString();
      String[] entry = users.get(principal.split("[/@]")[0]);
      if (entry == null) {
        return refuse(SecurityNatives.ENOENT, "Kerberos principal '" + principal + "' is not a user of cluster "
            + cluster);
      }
      return ticket(creds(entry), System.currentTimeMillis() / 1000, req.optLong("ticketDurInSecs", DURATION),
          RENEWAL).put("token", Base64.getEncoder().encodeToString(reply));
    } catch (GSSException e) {
      return refuse(EPERM, "Kerberos authentication failed: " + e.getMessage());
    }
  }

  private JSONObject renew(JSONObject req) {
    Ticket t = holder(req);
    long now = System.currentTimeMillis() / 1000;
    long till = t == null ? 0 : (long) t.getCreationTimeSec() + t.getMaxRenewalDurationSec();
    if (t == null || t.getExpiryTime() <= now) {
      return refuse(EPERM, "The ticket is not a valid ticket of cluster " + cluster + " or has expired");
    }
    if (till <= now) {
      return refuse(EPERM, "The ticket can no longer be renewed; log in again");
    }
    long duration = Math.min(req.optLong("ticketDurInSecs", DURATION), till - now);
    return ticket(t.getUserCreds(), t.getCreationTimeSec(), now + duration - t.getCreationTimeSec(),
        t.getMaxRenewalDurationSec());
  }

  private JSONObject generate(JSONObject req) {
    Ticket t = holder(req);
    if (t == null || t.getExpiryTime() <= System.currentTimeMillis() / 1000) {
      return refuse(EPERM, "The ticket is not a valid ticket of cluster " + cluster + " or has expired");
    }
    String caller = t.getUserCreds().getUserName();
    String[] target = users.get(req.optString("targetUserName", caller));
    String[] callerEntry = users.get(caller);
    if (target == null) {
      return refuse(SecurityNatives.ENOENT, "Unknown user '" + req.optString("targetUserName") + "'");
    }
    if (!target[0].equals(caller) && (callerEntry == null || !"admin".equals(callerEntry[callerEntry.length - 1]))) {
      return refuse(EPERM, "User '" + caller + "' may not generate tickets for '" + target[0] + "'");
    }
    return ticket(creds(target), System.currentTimeMillis() / 1000, req.optLong("ticketDurInSecs", DURATION),
        req.optLong("ticketRenewInSecs", RENEWAL));
  }

  /** The Ticket inside the request's ticketAndKeyString, or null if this cluster did not issue it. */
  private Ticket holder(JSONObject req) {
    try {
      TicketAndKey tk = TicketAndKey.parseFrom(Base64.getDecoder().decode(req.getString("ticketAndKeyString")));
      return SecurityNatives.open(SecurityNatives.clusterKey(cluster), tk.getEncryptedTicket().toByteArray(),
          new MutableErr());
    } catch (IOException e) {
      return null;
    }
  }

  private static CredentialsMsg creds(String[] entry) {
    CredentialsMsg.Builder c = CredentialsMsg.newBuilder().setUserName(entry[0]).setUid(Integer.parseInt(entry[2]));
    for (String gid : entry[3].split(",")) {
      c.addGids(Integer.parseInt(gid));
    }
    return c.build();
  }

  /** A ticket made at created that lasts duration seconds, renewable until created + renewal. */
  private JSONObject ticket(CredentialsMsg creds, long created, long duration, long renewal) {
    try {
      TicketAndKey tk = SecurityNatives.mint(SecurityNatives.clusterKey(cluster), creds, (int) created,
          created + Math.min(duration, renewal), (int) renewal);
      return new JSONObject().put("status", 0).put("ticketAndKeyString",
          Base64.getEncoder().encodeToString(tk.toByteArray()));
    } catch (IOException e) {
      return refuse(SecurityNatives.EIO, "Cannot read the key of cluster " + cluster + ": " + e.getMessage());
    }
  }
}
