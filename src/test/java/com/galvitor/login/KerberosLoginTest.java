package com.galvitor.login;

import static com.galvitor.login.MapRLoginTest.SECURE;
import static com.galvitor.login.MapRLoginTest.exec;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.minikdc.MiniKdc;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galvitor.standin.LoginServer;

/**
 * The login program's Kerberos login against a KDC on loopback: alice logs in with her keytab,
 * and the login service stand-in accepts her token with the keys of its service principal,
 * mapr/<cluster>, which offers Kerberos (kerberos=true). The home names a second cluster (not its
 * default) at the same service, whose principal, named by its option principal=, the KDC knows but
 * the service has no keys for.
 */
public class KerberosLoginTest {
  static final String OTHER = "other.cluster.local";
  static MiniKdc kdc;
  static LoginServer service;
  static Path dir;
  static Path home;
  static List<String> options;

  @BeforeClass
  public static void startKdcAndLoginService() throws Exception {
    dir = Files.createTempDirectory(Paths.get("target"), "kerberos").toAbsolutePath();
    home = dir.resolve("home");
    kdc = new MiniKdc(MiniKdc.createConf(), dir.toFile());
    kdc.start();
    kdc.createPrincipal(dir.resolve("alice.keytab").toFile(), "alice");
    kdc.createPrincipal(dir.resolve("service.keytab").toFile(), "mapr/" + SECURE);
    // The KDC knows this principal by password, but no keytab is written for it, so the service
    // holds no key for its tokens.
    kdc.createPrincipal("cldb/" + OTHER, "secret");
    service = new LoginServer(SECURE, 0, Paths.get("stubs/login/users"), home.resolve("conf/ssl_truststore"),
        dir.resolve("service.keytab"));
    // Both clusters share this one service and CLDB address; only the options before it differ per
    // cluster.
    String line = " secure=true httpsport=" + service.port() + " 127.0.0.1:7222\n";
    Files.writeString(home.resolve("conf/mapr-clusters.conf"),
        SECURE + " kerberos=true" + line + OTHER + " principal=cldb/" + OTHER + line);
    // The client entry takes alice's key from her keytab without prompting, so the child JVM needs
    // nothing on standard input.
    Path jaas = Files.writeString(dir.resolve("jaas.conf"), "MAPR_CLIENT_KERBEROS {\n"
        + "  com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true\n"
        + "  keyTab=\"" + dir.resolve("alice.keytab") + "\" principal=\"alice\" doNotPrompt=true;\n};\n");
    // Passed to each child JVM so that its Kerberos login uses the loopback KDC and this JAAS
    // entry.
    options = Arrays.asList("-Djava.security.krb5.conf=" + kdc.getKrb5conf(),
        "-Djava.security.auth.login.config=" + jaas);
  }

  @AfterClass
  public static void stop() {
    service.stop();
    kdc.stop();
  }

  @Test
  public void kerberosLogsInAndATokenForAnotherServiceIsRefused() throws Exception {
    Path t = dir.resolve("ticket");
    String out = exec(0, options, MapRLogin.class, home, t, "", "kerberos", "-cluster", SECURE);
    assertTrue(out, out.endsWith("user 'alice' for cluster '" + SECURE + "' are written to '" + t + "'\n"));
    // The KDC issues alice a ticket for cldb/OTHER, but the service cannot accept it, so the login
    // exits 1.
    out = exec(1, options, MapRLogin.class, home, t, "", "kerberos", "-cluster", OTHER);
    assertTrue(out, out.contains("\nKerberos authentication failed: "));
  }

  /** With kerberos=true on the cluster's line and no ticket file, a client logs in through Kerberos by itself. */
  @Test
  public void authtestFallsBackToKerberos() throws Exception {
    String out = exec(0, options, MapRLogin.class, home, dir.resolve("none"), "", "authtest", "-cluster", SECURE);
    assertTrue(out, out.endsWith("Successfully obtained credentials.\n"));
  }
}
