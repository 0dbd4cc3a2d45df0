package com.galvitor.login.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login service's answer: a status (0 for success), an error message when it failed, the
 * Kerberos token for mutual authentication, and the new ticket (base64 of a TicketAndKey).
 */
public class AuthResponse {
  private int status;
  private String error;
  private String token;
  private String ticketAndKeyString;

  public static AuthResponse fromJSON(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    AuthResponse r = new AuthResponse();
    r.status = o.getInt("status");
    r.error = o.optString("error", null);
    r.token = o.optString("token", null);
    r.ticketAndKeyString = o.optString("ticketAndKeyString", null);
    return r;
  }

  public int getStatus() {
    return status;
  }

  public String getError() {
    return error;
  }

  public String getToken() {
    return token;
  }

  public String getTicketAndKeyString() {
    return ticketAndKeyString;
  }

  @Override
  public String toString() {
    return "AuthResponse[status=" + status + ", error=" + error
        + ", token=" + (token != null) + ", ticket=" + (ticketAndKeyString != null) + "]";
  }
}
