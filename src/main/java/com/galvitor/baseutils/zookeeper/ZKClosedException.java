package com.galvitor.baseutils.zookeeper;

/**
 * Thrown when the ZooKeeper session has expired or the connection is gone for good, so the
 * ZooKeeper client has to be rebuilt before it can be used again.
 */
public class ZKClosedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Wraps the ZooKeeper error that showed the session was lost.
     */
    public ZKClosedException(Throwable cause) {
        super(cause);
    }
}
