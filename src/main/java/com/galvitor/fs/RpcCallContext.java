/*
 * Holds one RPC call's binding, peer, arrival time, program and procedure ids, flags and
 * credential bytes.
 */
package com.galvitor.fs;

public final class RpcCallContext {
    public long binding;
    public long context;
    public long peerIpPort;
    public long arrTime;
    public int programId;
    public int procedureId;
    public int bindingEpoch;
    public boolean allowsImpersonation;
    public boolean isCrossClusterCall;
    public byte[] credsArray;
};
