/*
 * Stand-in for a class of the Hadoop fork the code was written for (Apache hadoop-auth has no
 * such class): an HTTP authentication handler for servlet filters whose subclasses each handle
 * one Authorization scheme.
 */
package org.apache.hadoop.security.authentication.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.security.authentication.client.AuthenticationException;

public abstract class MultiMechsAuthenticationHandler implements AuthenticationHandler {
  public static final String TYPE = "multiauth";

  /** Authenticates a request whose Authorization header this mechanism handles. */
  public abstract AuthenticationToken postauthenticate(HttpServletRequest request,
      HttpServletResponse response) throws IOException, AuthenticationException;

  /** Adds this mechanism's challenge to a 401 reply. */
  public abstract void addHeader(HttpServletResponse response);

  /** The mechanism that handles the Authorization header, or null. */
  public abstract MultiMechsAuthenticationHandler getAuthBasedEntity(String authorization);

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public boolean managementOperation(AuthenticationToken token, HttpServletRequest request,
      HttpServletResponse response) {
    return true;
  }

  /**
   * Without an Authorization header, or with one no mechanism handles, replies 401 with the
   * challenge; otherwise the mechanism authenticates the request.
   */
  @Override
  public AuthenticationToken authenticate(HttpServletRequest request, HttpServletResponse response)
      throws IOException, AuthenticationException {
    String authorization = request.getHeader("Authorization");
    MultiMechsAuthenticationHandler mech = authorization == null ? null : getAuthBasedEntity(authorization);
    if (mech == null) {
      addHeader(response);
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
    return mech.postauthenticate(request, response);
  }
}
