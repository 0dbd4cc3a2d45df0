package com.galvitor.login.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login with user name and password, asking for a ticket that lasts ticketDurInSecs (null for
 * the service's default).
 */
public class PasswordAuthRequest {
  private String userName;
  private String passWord;
  private Long ticketDurInSecs;

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setPassWord(String passWord) {
    this.passWord = passWord;
  }

  public void setTicketDurInSecs(Long ticketDurInSecs) {
    this.ticketDurInSecs = ticketDurInSecs;
  }

  public static String toJSON(PasswordAuthRequest r) throws JSONException {
    return new JSONObject().put("userName", r.userName).put("passWord", r.passWord)
        .putOpt("ticketDurInSecs", r.ticketDurInSecs).toString();
  }

  public static PasswordAuthRequest fromJSON(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    PasswordAuthRequest r = new PasswordAuthRequest();
    r.userName = o.getString("userName");
    r.passWord = o.getString("passWord");
    r.ticketDurInSecs = o.has("ticketDurInSecs") ? o.getLong("ticketDurInSecs") : null;
    return r;
  }

  /** Leaves the password out. */
  @Override
  public String toString() {
    return "PasswordAuthRequest[userName=" + userName + ", ticketDurInSecs=" + ticketDurInSecs + "]";
  }
}
