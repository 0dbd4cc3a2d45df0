package com.galvitor.baseutils.fsrpcutils;

/**
 * Given by the caller of FSRpcUtils.SendRequestToCid: parses a file server's reply into the
 * caller's response message and tells its status.
 */
public interface GetMsgStatus
{
    /**
     * Called first, with the raw reply bytes; throws when they do not parse.
     */
    void init(byte[] reply) throws Exception;

    int GetStatus();
}
