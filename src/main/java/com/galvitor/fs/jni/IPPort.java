package com.galvitor.fs.jni;

/**
 * One gateway address, as the native gateway lookup returns it.
 */
public class IPPort
{
  public String ip;
  public int port;

  public IPPort(String ip, int port)
  {
    this.ip = ip;
    this.port = port;
  }

  @Override
  public String toString()
  {
    return ip + ":" + port;
  }
}
