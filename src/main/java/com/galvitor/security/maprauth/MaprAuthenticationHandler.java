/*
 * Runs the server side of the MAPR-Negotiate handshake for a multi-mechanism HTTP authentication
 * filter. init generates the server ticket and key once, before any request is handled.
 * getAuthBasedEntity picks this handler for MAPR-Negotiate headers, and addHeader advertises the
 * scheme. maprAuthenticate decodes the client request, decrypts its ticket, and answers the
 * client's random secret, encrypted with the ticket's user key. Every failure sets the
 * WWW-MAPR-Err-Authenticate header and status 401, then returns null instead of a token.
 */
package com.galvitor.security.maprauth;

import com.galvitor.fs.proto.Security;
import com.galvitor.security.ClusterServerTicketGeneration;
import com.galvitor.security.MutableInt;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.hadoop.security.authentication.server.AuthenticationToken;
import org.apache.hadoop.security.authentication.server.MultiMechsAuthenticationHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaprAuthenticationHandler extends MultiMechsAuthenticationHandler {
  private static Logger LOG = LoggerFactory.getLogger(MaprAuthenticationHandler.class);

  public static final String TYPE = "maprauth";

  @Override
  public void init(Properties config) throws ServletException {
    try {
      // If ticket generation fails, the handler does not start, because the exception is wrapped
      // into a ServletException.
      ClusterServerTicketGeneration.getInstance().generateTicketAndSetServerKey();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  @Override
  public void destroy() {
  }

  /**
   * performs MapR authentication 
   *
   * @param request the HTTP client request.
   * @param response the HTTP client response.
   *
   * @return an authentication token if the request carries an Authorization
   * header and the MapR authentication succeeds, <code>null</code> otherwise.
   *
   * @throws IOException thrown if an IO error occurred.
   * @throws AuthenticationException thrown if an Authentication error occurred.
   */
  @Override
  public AuthenticationToken postauthenticate(HttpServletRequest request, HttpServletResponse response)
      throws IOException, AuthenticationException  {
    // Only requests that carry an Authorization header reach the MapR check; others get null and
    // the response is left untouched.
    if (request.getHeader("Authorization") != null) {
      return maprAuthenticate(request, response);
    } else {
      return null;
    }
  }
  
  /**
   * performs MapR authentication 
   *
   * @param request the HTTP client request.
   * @param response the HTTP client response.
   *
   * @return an authentication token if the MapR authentication
   * is completed.
   *
   * @throws IOException thrown if an IO error occurred.
   * @throws AuthenticationException thrown if an Authentication error occurred.
   */
  public AuthenticationToken maprAuthenticate(HttpServletRequest request,
        HttpServletResponse response) throws IOException, AuthenticationException {
    String authorization = request.getHeader("Authorization");
    // A header with another scheme returns null without setting an error header or status.
    if (!authorization.startsWith("MAPR-Negotiate")) {
      return null;
    }
    // Removes the scheme name and trims, leaving the Base64 payload; for example, 'MAPR-Negotiate
    // abc=' becomes 'abc='.
    authorization = authorization.substring("MAPR-Negotiate".length()).trim();
    try {
      byte[] base64decoded = Base64.decodeBase64(authorization);
      LOG.trace("MaprAuthentication is started");
      // The decoded bytes must be a serialized AuthenticationReqFull that holds the client's
      // encrypted ticket and encrypted random secret; a parse failure lands in the catch below.
      Security.AuthenticationReqFull req = Security.AuthenticationReqFull.parseFrom(base64decoded);
      if (req == null ||
          req.getEncryptedTicket() == null) {
        String clientRequestError = "Malformed client request";
        LOG.error(clientRequestError);
        response.setHeader("WWW-MAPR-Err-Authenticate", clientRequestError);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return null;
      }
      byte[] encryptedTicket = req.getEncryptedTicket().toByteArray();
      MutableInt err = new MutableInt();
      // A nonzero code in err or a null ticket ends with 401, and the code is put into the error
      // header text.
      Security.Ticket decryptedTicket = com.galvitor.security.Security.DecryptTicket(encryptedTicket, err);
      if (err.GetValue() != 0 || decryptedTicket == null) {
        String decryptError = "Error while decrypting ticket and key " + err.GetValue();
        response.setHeader("WWW-MAPR-Err-Authenticate", decryptError);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return null;
      }
      
      // The decrypted ticket supplies both the user's identity and the key the client used to
      // encrypt its random secret.
      Security.CredentialsMsg userCreds = decryptedTicket.getUserCreds();
      Security.Key userKey = decryptedTicket.getUserKey();
      String userName = userCreds.getUserName();
      byte[] secretNumberBytes = req.getEncryptedRandomSecret().toByteArray();
      byte[] secretNumberBytesDecrypted = com.galvitor.security.Security.Decrypt(userKey,
          secretNumberBytes, err);
      // The secret must decrypt to exactly 8 bytes, which hold one long.
      if (secretNumberBytesDecrypted.length != 8) {
        String badSecretError = "Bad random secret";
        LOG.error(badSecretError);
        response.setHeader("WWW-MAPR-Err-Authenticate", badSecretError);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return null;
      }
      // Rebuilds the long in big-endian order. Only the first byte is unmasked, so it carries the
      // sign. For example, bytes 00 00 00 00 00 00 01 02 give 258.
      long returnLong = ((long) (secretNumberBytesDecrypted[0]) << 56)
          + ((long) (secretNumberBytesDecrypted[1] & 255) << 48)
          + ((long) (secretNumberBytesDecrypted[2] & 255) << 40)
          + ((long) (secretNumberBytesDecrypted[3] & 255) << 32)
          + ((long) (secretNumberBytesDecrypted[4] & 255) << 24)
          + ((secretNumberBytesDecrypted[5] & 255) << 16)
          + ((secretNumberBytesDecrypted[6] & 255) << 8)
          + ((secretNumberBytesDecrypted[7] & 255) << 0);
      LOG.trace("Received secret number");
      // The client accepts the reply only if it equals its secret plus one, so 258 is answered
      // with 259.
      returnLong += 1;
      
      Security.AuthenticationResp.Builder authResp = Security.AuthenticationResp.newBuilder();
      authResp.setChallengeResponse(returnLong);
      authResp.setStatus(0);
      byte[] resp = authResp.build().toByteArray();
      // The reply is encrypted with the ticket's user key and sent as Base64 without line breaks
      // in the response's Authorization header, which the client's readResponse decrypts.
      byte[] respEncrypted = com.galvitor.security.Security.Encrypt(userKey, resp, err);
      Base64 base64 = new Base64(0);
      String authenticate = base64.encodeToString(respEncrypted);
      response.setHeader("Authorization", "MAPR-Negotiate" + " " + authenticate);
      LOG.trace("MaprAuthentication is completed on server side");
      // The ticket's user name is used as both name and principal, and the type comes from
      // getType().
      return new AuthenticationToken(userName, userName, getType());
    } catch (Throwable t) {
      String serverKeyError = "Bad server key";
      LOG.error(serverKeyError, t);
      response.setHeader("WWW-MAPR-Err-Authenticate", serverKeyError);
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
  }
  
  @Override
  public void addHeader(HttpServletResponse response) {
    // The client's isNegotiate looks for this WWW-Authenticate value on a 401 response.
    response.addHeader("WWW-Authenticate", "MAPR-Negotiate");
  }

  @Override
  public MultiMechsAuthenticationHandler getAuthBasedEntity(String authorization) {
    // Returns this handler for any Authorization value that begins with MAPR-Negotiate, and null
    // for any other or missing value.
    if (authorization != null && authorization.startsWith("MAPR-Negotiate")) {
      return this;
    }
    return null; 
  }
}
