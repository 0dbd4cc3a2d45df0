package com.galvitor.fs.jni;

/**
 * Filled by the native gateway lookup: where the gateways were found, a
 * Dbserver.GatewayLookupSource number.
 */
public class GatewaySource
{
  /**
   * An out-parameter: the caller passes the object and reads the number after the lookup.
   */
  public int source;
}
