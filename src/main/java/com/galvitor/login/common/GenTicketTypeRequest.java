package com.galvitor.login.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for a ticket of another type (a service or cross-cluster ticket) for targetUserName,
 * authorised by the caller's own ticket (base64 of a TicketAndKey).
 */
public class GenTicketTypeRequest {

  public enum TicketType {
    SERVICE, CROSSCLUSTER
  }

  private String ticketAndKeyString;
  private Long ticketDurInSecs;
  private Long ticketRenewInSecs;
  private String targetUserName;
  private TicketType ticketType;

  public void setTicketAndKeyString(String ticketAndKeyString) {
    this.ticketAndKeyString = ticketAndKeyString;
  }

  public void setTicketDurInSecs(Long ticketDurInSecs) {
    this.ticketDurInSecs = ticketDurInSecs;
  }

  public void setTicketRenewInSecs(Long ticketRenewInSecs) {
    this.ticketRenewInSecs = ticketRenewInSecs;
  }

  public void setTargetUserName(String targetUserName) {
    this.targetUserName = targetUserName;
  }

  public void setTicketType(TicketType ticketType) {
    this.ticketType = ticketType;
  }

  public static String toJSON(GenTicketTypeRequest r) throws JSONException {
    return new JSONObject().put("ticketAndKeyString", r.ticketAndKeyString)
        .putOpt("ticketDurInSecs", r.ticketDurInSecs).putOpt("ticketRenewInSecs", r.ticketRenewInSecs)
        .putOpt("targetUserName", r.targetUserName)
        .putOpt("ticketType", r.ticketType == null ? null : r.ticketType.name()).toString();
  }

  public static GenTicketTypeRequest fromJSON(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    GenTicketTypeRequest r = new GenTicketTypeRequest();
    r.ticketAndKeyString = o.getString("ticketAndKeyString");
    r.ticketDurInSecs = o.has("ticketDurInSecs") ? o.getLong("ticketDurInSecs") : null;
    r.ticketRenewInSecs = o.has("ticketRenewInSecs") ? o.getLong("ticketRenewInSecs") : null;
    r.targetUserName = o.optString("targetUserName", null);
    r.ticketType = o.has("ticketType") ? TicketType.valueOf(o.getString("ticketType")) : null;
    return r;
  }

  @Override
  public String toString() {
    return "GenTicketTypeRequest[type=" + ticketType + ", targetUserName=" + targetUserName
        + ", ticketDurInSecs=" + ticketDurInSecs + ", ticketRenewInSecs=" + ticketRenewInSecs + "]";
  }
}
