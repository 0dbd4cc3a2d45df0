/*
 * Carries the identity a native call acts for: a user name from construction plus a uid, group ids
 * and an impersonation flag set through setters. idInfoIsPopulated records that the ids are filled
 * and infoIsComplete reports that mark. SetGroupIDList stores the caller's array itself, so later
 * changes to it show through GetGroupIDList.
 */
package com.galvitor.fs.jni;

public class MapRUserInfo
{
  private int userID;
  private int[] groupIDList;
  private boolean ImpersonatedUser = false;
  private boolean IDInfoComplete = false;
  public String userName = null;

  public MapRUserInfo(String user)
  {
    this.userName = user;
  }

  public void SetUserID(int userid)
  {
    this.userID = userid;
  }

  public int GetUserID() { return this.userID; }

  public void SetGroupIDList(int[] groupids)
  {
    this.groupIDList = groupids;
  }

  public void SetImpersonationStatus(boolean isImpersonated)
  {
    this.ImpersonatedUser = isImpersonated;
  }

  public boolean IsImpersonatedUser()
  {
    return this.ImpersonatedUser;
  }

  public int[] GetGroupIDList()
  {
    return this.groupIDList;
  }

  public void idInfoIsPopulated()
  {
    this.IDInfoComplete = true;
  }

  public boolean infoIsComplete()
  {
    return this.IDInfoComplete;
  }
}
