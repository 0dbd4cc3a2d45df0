package com.galvitor.login.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renews the ticket given (base64 of a TicketAndKey) for ticketDurInSecs more (null for the
 * service's default).
 */
public class RenewRequest {
  private String ticketAndKeyString;
  private Long ticketDurInSecs;

  public void setTicketAndKeyString(String ticketAndKeyString) {
    this.ticketAndKeyString = ticketAndKeyString;
  }

  public void setTicketDurInSecs(Long ticketDurInSecs) {
    this.ticketDurInSecs = ticketDurInSecs;
  }

  public static String toJSON(RenewRequest r) throws JSONException {
    return new JSONObject().put("ticketAndKeyString", r.ticketAndKeyString)
        .putOpt("ticketDurInSecs", r.ticketDurInSecs).toString();
  }

  public static RenewRequest fromJSON(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    RenewRequest r = new RenewRequest();
    r.ticketAndKeyString = o.getString("ticketAndKeyString");
    r.ticketDurInSecs = o.has("ticketDurInSecs") ? o.getLong("ticketDurInSecs") : null;
    return r;
  }

  @Override
  public String toString() {
    return "RenewRequest[ticketDurInSecs=" + ticketDurInSecs + "]";
  }
}
