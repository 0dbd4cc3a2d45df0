/*
 * Runs HTTP authentication between two JVMs. A child JVM on the secure cluster's home runs an
 * embedded Jetty server, and this JVM acts as the client with alice's ticket. The child prints its
 * port, serves until its standard input closes, and answers an authenticated GET with the remote
 * user's name. The test checks that a request with no credentials is refused and that the
 * AuthenticatedURL handshake returns alice's signed cookie. It also checks that the cookie alone
 * is accepted, that an edited cookie is refused, and that a fresh handshake opens three
 * connections.
 */
package com.galvitor.security.maprauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.apache.hadoop.security.authentication.server.AuthenticationFilter;
import org.apache.hadoop.security.authentication.util.SignerSecretProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.login.MapRLoginTest;
import com.galvitor.security.ClusterServerTicketGeneration;
import com.galvitor.security.ClusterServerTicketGenerationTest;
import com.galvitor.security.Security;

/**
 * MAPR-Negotiate over HTTP: the server, in a JVM of its own on a node of the secure cluster (see
 * ClusterServerTicketGenerationTest), is an embedded Jetty whose AuthenticationFilter uses
 * MaprAuthenticationHandler and signs its cookie with MaprSignatureSecretFactory's secret; the
 * client is this JVM with alice's ticket.
 */
public class MaprHttpAuthTest {
  /**
   * The same name as in the home built by secureHome, whose conf holds the server ticket.
   */
  static final String SECURE = ClusterServerTicketGenerationTest.SECURE;

  /** The server: prints its port, stops at the end of its input. */
  public static void main(String[] args) throws Exception {
    // Port 0 on loopback lets the server take any free port, which it prints after starting.
    Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    ServletContextHandler context = new ServletContextHandler();
    // the secret is read when a cookie is signed or checked, after the handler has set the server key
    context.setAttribute(AuthenticationFilter.SIGNER_SECRET_PROVIDER_ATTRIBUTE, new SignerSecretProvider() {
      public void init(Properties config, ServletContext servletContext, long tokenValidity) {
      }

      public byte[] getCurrentSecret() {
        // A new factory is used on each call, so the secret is built at the moment of signing, not
        // when the context is set up.
        return new MaprSignatureSecretFactory().getSignatureSecret().getBytes(StandardCharsets.UTF_8);
      }

      public byte[][] getAllSecrets() {
        // There is only one secret, so a cookie must carry a signature made with the current one.
        return new byte[][] { getCurrentSecret() };
      }
    });
    FilterHolder filter = context.addFilter(AuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    // The filter is given the handler's class name as its authentication type.
    filter.setInitParameter(AuthenticationFilter.AUTH_TYPE, MaprAuthenticationHandler.class.getName());
    context.addServlet(new ServletHolder(new HttpServlet() {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The remote user is whatever the filter set after authentication, so the body shows who
        // logged in.
        resp.getWriter().print("hello " + req.getRemoteUser());
      }
    }), "/*");
    server.setHandler(context);
    server.start();
    // This must be the first line written to standard output, because the test reads the port from
    // it.
    System.out.println("port " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    // Blocks until the test closes this process's standard input.
    System.in.read();
    server.stop();
  }

  /**
   * Returns only the status code, sending the auth cookie when one is given and nothing otherwise.
   */
  static int get(URL url, String cookie) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    if (cookie != null) {
      conn.setRequestProperty("Cookie", AuthenticatedURL.AUTH_COOKIE + "=" + cookie);
    }
    return conn.getResponseCode();
  }

  @Test
  public void requestIsAuthenticatedWithTheTicket() throws Exception {
    Path home = ClusterServerTicketGenerationTest.secureHome();
    // The ticket file points at a file that does not exist, so the server works from the server
    // ticket in home's conf; error output goes to the test's own output.
    Process server = new ProcessBuilder(MapRLoginTest.command(MaprHttpAuthTest.class, home,
        ClusterServerTicketGenerationTest.dir.resolve("none"))).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    try {
      String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
      assertTrue(line, line.startsWith("port "));
      // substring(5) drops the "port " prefix and leaves the number.
      URL url = new URL("http://127.0.0.1:" + line.substring(5) + "/hello");
      assertEquals("no ticket", 401, get(url, null));
      // This JVM now acts as a client of the secure cluster with alice's ticket; the finally block
      // resets the cluster name.
      CLDBRpcCommonUtils.getInstance().setCurrentClusterName(SECURE);
      Security.SetTicketAndKeyFile(ClusterServerTicketGenerationTest.userTicket.toString());
      AuthenticatedURL.Token token = new AuthenticatedURL.Token();
      HttpURLConnection conn = new AuthenticatedURL(new MaprAuthenticator()).openConnection(url, token);
      assertEquals("hello alice", new String(conn.getInputStream().readAllBytes()));
      String cookie = token.toString();
      // The token holds the signed cookie that the handshake returned, with alice as both user and
      // principal.
      assertTrue(cookie, cookie.startsWith("u=alice&p=alice&t=multiauth&e="));
      assertEquals(200, get(url, cookie));
      // Changing the names changes the signed content, so the signature no longer matches and the
      // server answers 401.
      assertEquals("the cookie's signature does not fit", 401, get(url, cookie.replace("alice", "bob")));
      List<HttpURLConnection> configured = new ArrayList<HttpURLConnection>();
      // The configurator sees every connection that AuthenticatedURL opens, and records each one.
      new AuthenticatedURL(new MaprAuthenticator(), c -> { configured.add(c); return c; })
          .openConnection(url, new AuthenticatedURL.Token()).getResponseCode();
      assertEquals("the probe, the handshake and the request", 3, configured.size());
    } finally {
      CLDBRpcCommonUtils.getInstance().resetCurrentClusterName();
      // Closing the server's stdin ends its read, so it stops and waitFor returns.
      server.getOutputStream().close();
      server.waitFor();
    }
  }
}
