package com.galvitor.fs.jni;

/**
 * A mutation of one row, put or delete, handed to the native table calls.
 */
public class MapRPut
{
  /** Set by the native check-and-mutate call: 1 when the check matched and the mutation ran. */
  public int status;
}
