package com.galvitor.login.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login with a Kerberos (SPNEGO) token, base64, asking for a ticket that lasts
 * ticketDurInSecs (null for the service's default).
 */
public class KerberosAuthRequest {
  private String token;
  private Long ticketDurInSecs;

  public void setToken(String token) {
    this.token = token;
  }

  public void setTicketDurInSecs(Long ticketDurInSecs) {
    this.ticketDurInSecs = ticketDurInSecs;
  }

  public static String toJSON(KerberosAuthRequest r) throws JSONException {
    return new JSONObject().put("token", r.token).putOpt("ticketDurInSecs", r.ticketDurInSecs).toString();
  }

  public static KerberosAuthRequest fromJSON(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    KerberosAuthRequest r = new KerberosAuthRequest();
    r.token = o.getString("token");
    r.ticketDurInSecs = o.has("ticketDurInSecs") ? o.getLong("ticketDurInSecs") : null;
    return r;
  }

  @Override
  public String toString() {
    return "KerberosAuthRequest[ticketDurInSecs=" + ticketDurInSecs + "]";
  }
}
