/*
 * A base handler whose requestArrived takes a call context and data, and does nothing here.
 */
package com.galvitor.fs;

public class RpcProgram {
  public void requestArrived(RpcCallContext c,
		      byte[] data) {
  }
}
