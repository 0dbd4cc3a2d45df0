/*
 * Runs the client side of the MAPR-Negotiate handshake, with PseudoAuthenticator as the fallback.
 * authenticate first sends an OPTIONS probe. If the server answers 401 and offers MAPR-Negotiate,
 * doMaprHandshake gets a ticket and user key from the login client. It encrypts a random 8-byte
 * secret, sends the request in an Authorization header on a second OPTIONS connection, and reads
 * back the encrypted answer. The fields conn, url and userkey carry state between these private
 * steps: sendToken replaces conn, and readResponse needs the userkey stored by doMaprHandshake.
 * The token is extracted only after the answer equals the secret plus one.
 */
package com.galvitor.security.maprauth;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.JVMProperties;
import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.client.MapRLoginClient;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.hadoop.security.authentication.client.Authenticator;
import org.apache.hadoop.security.authentication.client.ConnectionConfigurator;
import org.apache.hadoop.security.authentication.client.PseudoAuthenticator;

public class MaprAuthenticator implements  Authenticator {
  public static final String WWW_ERR_AUTHENTICATE = "WWW-MAPR-Err-Authenticate";
  public static final String NEGOTIATE = "MAPR-Negotiate";

  /**
   * Holds the connection of the latest request. authenticate sets it, and sendToken replaces it,
   * so readResponse reads the handshake reply rather than the probe.
   */
  private HttpURLConnection conn;
  private URL url;
  /**
   * The user key from the login ticket. doMaprHandshake sets it before readResponse uses it to
   * decrypt the server's reply.
   */
  private Security.Key userkey;
  private ConnectionConfigurator connConfigurator;

  public MaprAuthenticator() {
  }

  @Override
  public void authenticate(URL url, AuthenticatedURL.Token token) 
      throws IOException, AuthenticationException {
    JVMProperties.init();
    this.url = url;
    conn = (HttpURLConnection) url.openConnection();
    if (connConfigurator != null) {
      conn = connConfigurator.configure(conn);
    }
    // The first request is an OPTIONS probe without credentials, used only to see which scheme the
    // server offers.
    conn.setRequestMethod("OPTIONS");
    conn.connect();
    if (isNegotiate()) {
      // The shim is loaded only on the MapR path, before the security calls in doMaprHandshake.
      ShimLoader.load();
      doMaprHandshake(token);
    } else {
      // Servers that do not offer MAPR-Negotiate on a 401 are handled by PseudoAuthenticator,
      // which gets the same connection configurator.
      getFallbackAuthenticator().authenticate(url, token);
    }
  }
  
  @Override
  public void setConnectionConfigurator(ConnectionConfigurator configurator) {
    connConfigurator = configurator;
  }

  private void doMaprHandshake(AuthenticatedURL.Token token) 
      throws IOException, AuthenticationException {
    try {
      MapRLoginClient client = new MapRLoginHttpsClient();
      Security.TicketAndKey ticketKey = client.authenticateIfNeeded();
      // A null ticket and key ends the handshake with AuthenticationException.
      if (ticketKey == null) {
        throw new AuthenticationException("ServerTicketKey was not set");
      }
      MutableInt err = new MutableInt();
      userkey = ticketKey.getUserKey();
      long randomSecret = JNISecurity.GenerateRandomNumber();
      randomSecret = Math.abs(randomSecret);
      byte[] writeBuffer = new byte[8];
      // Writes the secret in big-endian order, most significant byte first, which matches the
      // server's reassembly; for example, 258 becomes 00 00 00 00 00 00 01 02.
      writeBuffer[0] = (byte) (randomSecret >>> 56);
      writeBuffer[1] = (byte) (randomSecret >>> 48);
      writeBuffer[2] = (byte) (randomSecret >>> 40);
      writeBuffer[3] = (byte) (randomSecret >>> 32);
      writeBuffer[4] = (byte) (randomSecret >>> 24);
      writeBuffer[5] = (byte) (randomSecret >>> 16);
      writeBuffer[6] = (byte) (randomSecret >>> 8);
      writeBuffer[7] = (byte) (randomSecret >>> 0);
      Security.AuthenticationReqFull.Builder bld = Security.AuthenticationReqFull.newBuilder();
      // The secret is encrypted with the user key, and the server recovers that key from the
      // encrypted ticket sent with it.
      byte[] secretBytesEncrypted = com.galvitor.security.Security.Encrypt(userkey, writeBuffer, err);
      if (err.GetValue() != 0) {
        throw new AuthenticationException("Error while encrypting data: " + err.GetValue());
      }
      bld.setEncryptedRandomSecret(ByteString.copyFrom(secretBytesEncrypted));
      bld.setEncryptedTicket(ticketKey.getEncryptedTicket());
      byte[] authRequestBytes = bld.build().toByteArray();
      // Sends the Base64 request on a new OPTIONS connection, so readResponse reads from that
      // connection.
      sendBytes(authRequestBytes);
      Security.AuthenticationResp authResponse = readResponse();
      if (!authResponse.hasChallengeResponse()) {
        throw new AuthenticationException("No response secret");
      }
      long responseSecret = authResponse.getChallengeResponse();
      // The server must return the secret plus one; for example, a secret of 258 must come back as
      // 259, and any other value fails.
      if (responseSecret != randomSecret + 1) {
        throw new AuthenticationException("Incorrect challenge response");
      }
      // The auth token is taken from the handshake connection's response only after the check
      // passes.
      AuthenticatedURL.extractToken(conn, token);
    } catch (Throwable t) {
      t.printStackTrace();
      if (t instanceof AuthenticationException) {
        throw (AuthenticationException) t;
      } else {
        throw new AuthenticationException("Exception while getting ticket and key", t);
      }
    }    
  }

  /**
   * Sends Authorization: token request header
   *
   * @param authorizationToken encrypted mapr authentication token.
   *
   * @throws IOException thrown if an IO error occurred.
   * @throws AuthenticationException thrown if an Authentication error occurred.
   */
  private void sendToken(String authorizationToken) throws IOException,
      AuthenticationException {
    conn = (HttpURLConnection) url.openConnection();
    if (connConfigurator != null) {
      conn = connConfigurator.configure(conn);
    }
    conn.setRequestMethod("OPTIONS");
    // The token travels as 'MAPR-Negotiate <base64>', which the server handler strips and decodes.
    conn.setRequestProperty("Authorization", NEGOTIATE + " " + authorizationToken);
    conn.connect();
  }

  /**
   * Sends array of bytes by encoding in Base64 and sending header
   * Authorization: with the encoded string
   *
   * @param authRequestBytes array of bytes.
   * @throws IOException thrown if an IO error occurred.
   * @throws AuthenticationException thrown if an Authentication error occurred.
   */
  private void sendBytes(byte[] authRequestBytes) throws IOException, AuthenticationException {
    // Base64(0) turns off line wrapping, so the encoded value stays on one header line.
    Base64 base64 = new Base64(0);
    String token = base64.encodeToString(authRequestBytes);
    sendToken(token);
  }

  /**
   * Reads http response and converts into Authentication response
   * 
   * @throws IOException thrown if an IO error occurred.
   * @throws AuthenticationException throws authentication exception
   */
  private Security.AuthenticationResp readResponse() 
      throws IOException, AuthenticationException {
    int status = conn.getResponseCode();
    // An error header from the server takes precedence over the status code, and its trimmed text
    // becomes the exception message.
    String authorizationError = conn.getHeaderField(WWW_ERR_AUTHENTICATE);
    if (authorizationError != null) {
      String err = authorizationError.trim();
      throw new AuthenticationException("Exception in server: "  + err);
    }
    if (status == HttpURLConnection.HTTP_OK) {
      String authHeader = null;
      // get response
      Map<String, List<String>> headers = conn.getHeaderFields();
      List<String> wwwAuthHeaders = headers.get("Authorization");
      if (wwwAuthHeaders == null) {
        throw new AuthenticationException("No header : "  + 
       "Authorization" + " is present");
      }
      // If several Authorization values start with MAPR-Negotiate, the last one is used.
      for (String header : wwwAuthHeaders) {
        if (header != null && header.trim().startsWith(NEGOTIATE)) {
          authHeader = header;
        }
      }
      if (authHeader == null) {
        throw new AuthenticationException("Invalid sequence, "
            + "incorrect header" + wwwAuthHeaders);
      }
      // Removes 'MAPR-Negotiate ' and trims, leaving the Base64 text written by the server.
      String negotiation = authHeader.trim().substring((NEGOTIATE + " ").length()).trim();
      Base64 base64 = new Base64(0);
      byte[] base64Bytes = base64.decode(negotiation);
      MutableInt err = new MutableInt();
      // Uses the userkey stored by doMaprHandshake, which is the same key the server took from the
      // ticket to encrypt its reply.
      byte[] decodedResponse = com.galvitor.security.Security.Decrypt(userkey, base64Bytes, err);
      if (err.GetValue() != 0) {
        throw new AuthenticationException("Error while decrypting response " + 
       err.GetValue());
      }
      Security.AuthenticationResp authResponse = null;
      authResponse = Security.AuthenticationResp.parseFrom(decodedResponse);
      if (authResponse == null) {
        throw new AuthenticationException("Response is null");
      }
      return authResponse;
    } else {
      // Any status other than 200 without an error header fails the handshake.
      throw new AuthenticationException("Incorrect status" + status);
    }
  }
    
  /**
   * This method will be used as a fallback mechanism
   * when the server does not offer MapR negotiation
   * 
   * @return Authenticator
   */
  private Authenticator getFallbackAuthenticator() {
    Authenticator auth = new PseudoAuthenticator();
    auth.setConnectionConfigurator(connConfigurator);
    return auth;
  }

  /**
   * Checks if the request should be proceeded 
   * with the MapR authentication
   *
   * @throws IOException thrown if an IO error occurred.
   * @return true if should be proceeded with the MapR authentication
   */
  private boolean isNegotiate() throws IOException {
    // MapR is chosen only when the probe got 401 and at least one trimmed WWW-Authenticate value
    // starts with MAPR-Negotiate; any other status returns false.
    if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
      Map<String, List<String>> headers = conn.getHeaderFields();
      List<String> wwwAuthHeaders = headers.get("WWW-Authenticate");
      if (wwwAuthHeaders != null) {
        for (String authHeader : wwwAuthHeaders) {
          if (authHeader != null && authHeader.trim().startsWith(NEGOTIATE)) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
