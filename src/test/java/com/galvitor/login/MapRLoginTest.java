/*
 * Runs each command of MapRLogin, and of FsShell, in a separate JVM against a LoginServer for a
 * secure cluster, and checks the exit code and the text it prints. The class setup starts the
 * service on a free port and writes two homes: one lists a non-secure default cluster followed by
 * the secure one, and the other lists only the secure one. Both homes share the service's
 * truststore. Each test uses its own ticket file under the temporary directory, so the tests don't
 * share login state. The static command and exec helpers are also used by the Kerberos,
 * server-ticket and HTTP tests.
 */
package com.galvitor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FsShell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galvitor.standin.LoginServer;

/**
 * The login program against the login service stand-in of a secure cluster, each command in a
 * JVM of its own as its user runs it (the program ends with System.exit). The home's default
 * cluster is my.cluster.local, not secure, as in the sample home.
 */
public class MapRLoginTest {
  /**
   * Also imported by KerberosLoginTest, which registers its service principal under this name.
   */
  static final String SECURE = "secure.cluster.local";
  static LoginServer service;
  static Path dir;
  static Path home;
  /**
   * Lists only the secure cluster, for the logout without -cluster.
   */
  static Path secureHome;

  @BeforeClass
  public static void startLoginService() throws Exception {
    // The path is made absolute because it is passed to child JVMs, which may resolve relative
    // paths differently.
    dir = Files.createTempDirectory(Paths.get("target"), "maprlogin").toAbsolutePath();
    home = dir.resolve("home");
    secureHome = dir.resolve("secure-home");
    // Port 0 lets the service take any free port, which port() then reports; the service writes
    // its truststore into home's conf.
    service = new LoginServer(SECURE, 0, Paths.get("stubs/login/users"), home.resolve("conf/ssl_truststore"));
    // Each cluster line gives the name, its options and a CLDB address; httpsport points clients
    // at the service's port.
    String secure = SECURE + " secure=true httpsport=" + service.port() + " 127.0.0.1:7222\n";
    // my.cluster.local comes first and serves as the default cluster, which
    // clusterWithoutSecurityIsNotLoggedInto relies on.
    Files.writeString(home.resolve("conf/mapr-clusters.conf"), "my.cluster.local 127.0.0.1:7222\n" + secure);
    Files.createDirectories(secureHome.resolve("conf"));
    Files.writeString(secureHome.resolve("conf/mapr-clusters.conf"), secure);
    // Copied so that commands run with secureHome trust the same service certificate.
    Files.copy(home.resolve("conf/ssl_truststore"), secureHome.resolve("conf/ssl_truststore"));
  }

  @AfterClass
  public static void stopLoginService() {
    service.stop();
  }

  /** The command that runs a program in a new JVM with this home and ticket file (and more JVM options). */
  public static List<String> command(List<String> options, Class<?> main, Path home, Path ticket, String... args) {
    // The child gets this JVM's native library path and standin root, and the home and ticket file
    // as system properties.
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-Dgalvitor.standin.root=" + System.getProperty("galvitor.standin.root"),
        "-Dmapr.home.dir=" + home, "-Dgalvitor.standin.ticketfile=" + ticket));
    // Extra options go before -cp so the JVM reads them as its own options, not as program
    // arguments.
    cmd.addAll(options);
    // stubs/home/conf is put ahead of this JVM's class path.
    cmd.addAll(Arrays.asList("-cp", "stubs/home/conf" + File.pathSeparator + System.getProperty("java.class.path"),
        main.getName()));
    cmd.addAll(Arrays.asList(args));
    return cmd;
  }

  public static List<String> command(Class<?> main, Path home, Path ticket, String... args) {
    return command(Collections.<String>emptyList(), main, home, ticket, args);
  }

  /** Runs a program in a new JVM with this home and ticket file; its output (and error output). */
  public static String exec(int exit, Class<?> main, Path home, Path ticket, String stdin, String... args)
      throws Exception {
    return exec(exit, Collections.<String>emptyList(), main, home, ticket, stdin, args);
  }

  /** The same, with more options for the JVM. */
  public static String exec(int exit, List<String> options, Class<?> main, Path home, Path ticket, String stdin,
      String... args) throws Exception {
    // Error output is merged into standard output, so the returned string and the failure messages
    // hold both.
    Process p = new ProcessBuilder(command(options, main, home, ticket, args)).redirectErrorStream(true).start();
    // Closing stdin after writing gives the child end of input; an empty stdin just closes it.
    try (OutputStream in = p.getOutputStream()) {
      in.write(stdin.getBytes());
    }
    // All output is read before waitFor, so a child that fills the pipe cannot block waiting for a
    // reader.
    String out = new String(p.getInputStream().readAllBytes());
    // The output serves as the assertion message, so a wrong exit code shows what the program
    // printed.
    assertEquals(out, exit, p.waitFor());
    return out;
  }

  static String maprlogin(int exit, Path ticket, String... args) throws Exception {
    return exec(exit, MapRLogin.class, home, ticket, "", args);
  }

  /** Logs alice in to the secure cluster, the password on standard input. */
  static String login(Path ticket, String... args) throws Exception {
    // Extra args come after the fixed ones; wonderland is alice's password at the service.
    List<String> all = new ArrayList<String>(Arrays.asList("password", "-user", "alice", "-cluster", SECURE));
    all.addAll(Arrays.asList(args));
    return exec(0, MapRLogin.class, home, ticket, "wonderland\n", all.toArray(new String[0]));
  }

  /** The created, expires and RenewalTill times that print shows, in milliseconds. */
  static long[] times(String print) throws Exception {
    Matcher m = Pattern.compile("created = '(.*)', expires = '(.*)', RenewalTill = '(.*)'").matcher(print);
    assertTrue(print, m.find());
    // The pattern matches the Date.toString form; Locale.US is needed to parse the English day and
    // month names.
    SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
    return new long[] { f.parse(m.group(1)).getTime(), f.parse(m.group(2)).getTime(), f.parse(m.group(3)).getTime() };
  }

  @Test
  public void passwordLogsInAndAWrongOneIsRefused() throws Exception {
    Path t = dir.resolve("password");
    // The ticket file path is in the message, so the test checks where the credentials were
    // written.
    assertTrue(login(t).contains("credentials of user 'alice' for cluster '" + SECURE + "' are written to '" + t + "'"));
    String out = exec(1, MapRLogin.class, home, t, "wrong\n", "password", "-user", "alice", "-cluster", SECURE);
    assertTrue(out, out.endsWith("\nAuthentication failed for user 'alice': wrong user name or password\n"));
  }

  /** The service's certificate names 127.0.0.1 and localhost, not the name that the cluster's line gives. */
  @Test
  public void serviceWhoseCertificateDoesNotNameTheHostIsRefused() throws Exception {
    Path named = dir.resolve("named-home");
    Files.createDirectories(named.resolve("conf"));
    Files.writeString(named.resolve("conf/mapr-clusters.conf"),
        SECURE + " secure=true httpsport=" + service.port() + " cldb.example:7222\n");
    Files.copy(home.resolve("conf/ssl_truststore"), named.resolve("conf/ssl_truststore"));
    Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 cldb.example\n");
    String out = exec(1, Arrays.asList("-Djdk.net.hosts.file=" + hosts), MapRLogin.class, named, dir.resolve("named"),
        "wonderland\n", "password", "-user", "alice");
    assertTrue(out, out.endsWith("\nUnable to connect to any of the cluster's CLDBs. CLDBs tried: cldb.example:"
        + service.port() + ". Please check your cluster configuration.\n"));
  }

  @Test
  public void checkvalidityAsksNoPasswordWhenTheTicketIsValid() throws Exception {
    Path t = dir.resolve("valid");
    login(t);
    // With a valid ticket the command exits 0 even though stdin is empty, so no password was read.
    maprlogin(0, t, "password", "-cluster", SECURE, "-checkvalidity");
    // With no ticket file it tries to read a password from the console, which a child process
    // lacks, and exits 1.
    String out = maprlogin(1, dir.resolve("none"), "password", "-cluster", SECURE, "-checkvalidity");
    assertTrue(out, out.contains("Error obtaining user password from console"));
  }

  @Test
  public void printShowsTheTicket() throws Exception {
    Path t = dir.resolve("print");
    // The duration is hours:minutes, so 1:0 is one hour, which gives the 3600000 ms checked below.
    login(t, "-duration", "1:0");
    String out = maprlogin(0, t, "print");
    assertTrue(out, out.startsWith("Opening keyfile " + t + "\n" + SECURE + ": user = alice, created = '"));
    assertTrue(out, out.endsWith(", uid = 2001, gids = 2001, 3000\n"));
    long[] times = times(out);
    assertEquals(3600000L, times[1] - times[0]);
    // Renewal is 30 × 86400000 = 2592000000 ms after creation, a value the service sets no matter
    // what duration was asked for.
    assertEquals("the service's tickets can be renewed for 30 days", 30 * 86400000L, times[2] - times[0]);
  }

  @Test
  public void renewExtendsTheTicket() throws Exception {
    Path t = dir.resolve("renew");
    // A bare number is seconds, so this ticket lasts one minute before renew sets an hour.
    login(t, "-duration", "60");
    assertTrue(maprlogin(0, t, "renew", "-cluster", SECURE, "-duration", "1:0").contains("written to"));
    long[] times = times(maprlogin(0, t, "print"));
    // The check accepts expires minus created from 3600000 up to, but not including, 3660000 ms.
    assertTrue(times[1] - times[0] >= 3600000L && times[1] - times[0] < 3660000L);
  }

  @Test
  public void authtestPicksUpTheTicketUntilItExpires() throws Exception {
    Path t = dir.resolve("authtest");
    String out = maprlogin(1, t, "authtest", "-cluster", SECURE);
    assertTrue(out, out.endsWith("\nUnable to authenticate as ticket is not available\n"));
    // The expiry is estimated before the login, with a duration of 15 s in the bare-seconds form.
    long expiry = System.currentTimeMillis() + 15000;
    login(t, "-duration", "15");
    out = maprlogin(0, t, "authtest", "-cluster", SECURE);
    assertTrue(out, out.endsWith("Successfully obtained credentials.\n"));
    // The test sleeps until one second past the estimate; Math.max keeps the argument from going
    // negative, because Thread.sleep throws on negative values.
    Thread.sleep(Math.max(0, expiry + 1000 - System.currentTimeMillis()));
    out = maprlogin(1, t, "authtest", "-cluster", SECURE);
    assertTrue(out, out.endsWith("Found ticket for cluster '" + SECURE + "' but it has expired.\n"));
  }

  @Test
  public void generateticketWritesAServiceTicket() throws Exception {
    Path t = dir.resolve("gen");
    String svc = dir.resolve("service").toString();
    login(t);
    // A ticket for bob of type service is written to svc; print then reads svc by passing it as
    // the ticket file.
    maprlogin(0, t, "generateticket", "-type", "service", "-user", "bob", "-out", svc, "-cluster", SECURE);
    assertTrue(maprlogin(0, Paths.get(svc), "print").contains(SECURE + ": user = bob"));
    // The three calls below each drop or break one rule: no -type, no -out, and a duration of 2
    // hours against a renewal of 1 hour.
    String out = maprlogin(1, t, "generateticket", "-out", svc, "-cluster", SECURE);
    assertTrue(out, out.startsWith("Specify the type of the ticket\n"));
    out = maprlogin(1, t, "generateticket", "-type", "service", "-cluster", SECURE);
    assertTrue(out, out.startsWith("Specify the  of location of the ticket\n"));
    out = maprlogin(1, t, "generateticket", "-type", "service", "-out", svc, "-duration", "2:0", "-renewal", "1:0",
        "-cluster", SECURE);
    assertEquals("Duration value cannot be more than renewal value\n", out);
  }

  @Test
  public void logoutRemovesTheClusterOrEveryTicket() throws Exception {
    Path t = dir.resolve("logout");
    login(t);
    maprlogin(0, t, "logout", "-cluster", SECURE);
    // Logging out of one cluster leaves the file in place, but empty.
    assertEquals("", Files.readString(t));
    login(t);
    // With secureHome and no -cluster, the logout removes the file itself.
    exec(0, MapRLogin.class, secureHome, t, "", "logout");
    assertFalse(Files.exists(t));
  }

  @Test
  public void badDurationsAreRefused() throws Exception {
    Path t = dir.resolve("durations");
    // A minute value of 99 fails, a value that is not a number fails, and a total of zero fails.
    assertTrue(maprlogin(1, t, "password", "-duration", "1:99").startsWith("Invalid minutes specified\n"));
    assertTrue(maprlogin(1, t, "password", "-duration", "1h").startsWith(
        "Invalid input for duration 1h Please enter a numeric value\n"));
    assertTrue(maprlogin(1, t, "password", "-duration", "0:0").startsWith("Invalid time specified\n"));
  }

  @Test
  public void clusterWithoutSecurityIsNotLoggedInto() throws Exception {
    // Without -cluster the default my.cluster.local is used; it is not secure, so the program
    // exits 0 without a ticket.
    String out = maprlogin(0, dir.resolve("insecure"), "authtest");
    assertTrue(out, out.startsWith("Security is not enabled on the cluster: my.cluster.local."));
  }

  @Test
  public void fileSystemOfTheSecureClusterTakesTheTicket() throws Exception {
    Path t = dir.resolve("fs");
    // The nanoTime suffix gives each run a new directory, so the mkdir cannot find one left from
    // an earlier run.
    String user = "/mapr/" + SECURE + "/user/alice-" + System.nanoTime();
    // With no ticket yet, the file system of the secure cluster refuses the mkdir.
    String out = exec(1, FsShell.class, home, t, "", "-mkdir", "-p", user);
    assertTrue(out, out.endsWith("mkdir: failure to authenticate to cluster " + SECURE + "\n"));
    login(t);
    exec(0, FsShell.class, home, t, "", "-mkdir", "-p", user);
    assertTrue(exec(0, FsShell.class, home, t, "", "-ls", "-d", user).contains(" " + user + "\n"));
  }
}
