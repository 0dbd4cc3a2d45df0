package com.galvitor.login;

/**
 * A login, renewal or ticket operation that could not be completed.
 */
public class MapRLoginException extends Exception {
  private static final long serialVersionUID = 1L;

  public MapRLoginException(String message) {
    super(message);
  }

  public MapRLoginException(String message, Throwable cause) {
    super(message, cause);
  }

  public MapRLoginException(Throwable cause) {
    super(cause);
  }
}
