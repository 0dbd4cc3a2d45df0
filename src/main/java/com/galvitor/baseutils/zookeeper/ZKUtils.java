package com.galvitor.baseutils.zookeeper;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZKUtils {

    public static final int ZK_RETRIALS = 3 ;// DEFAULT ZK RETRIALS
    public static final int TIMEOUT = 30 * 1000;
    public static final int TIMEOUT_SERVER = 30 * 1000;
    public static final String SERVICE_MASTER_NODE = "master";
    private static final Logger LOG = Logger.getLogger(ZKUtils.class);

 /**
     * Tries to get the Data on the provided zookeeper and returns all of them in byte[] format.
     * It does not parse the data into any object format.
     *
     * @param s_zk , Zookeeper object (which can be null in which case this function might throw NPE)
     * @param nodeName , Znode whose data is to be retrieved.
     * @param watcher , Watcher object that should be set on the Znode
     * @param stat , Stat object that will contain the znode information.
     * @param retrials , no. of times to retry zookeeper
     * @return byte[] , data contained in the Zookeeper Node
     * @throws org.apache.zookeeper.KeeperException, (with particular focus on ConnectionLoss exception),
     *          InterruptedException
     */
    public static byte[] getData(final ZooKeeper s_zk, String nodeName, Watcher watcher,
                                 Stat stat, final int retrials)
            throws KeeperException, InterruptedException, ZKClosedException {
        byte[] data = null;

        try {
            // A connection loss is retried recursively while the client is alive, up to retrials
            // more attempts, so retrials 3 allows four calls in total.
            data = s_zk.getData(nodeName, watcher, stat);
        } catch (KeeperException.ConnectionLossException e) {

            LOG.error("Lost connection to ZK while trying to get data. Reconnecting...");

            // A dead client or exhausted retries is reported as ZKClosedException rather than the
            // original KeeperException.
            if (retrials > 0 && s_zk.getState().isAlive()) {
                data = getData(s_zk, nodeName, watcher, stat, retrials - 1);
            } else {
                if (!s_zk.getState().isAlive())
                    LOG.error("ZK is not alive. Throwing KeeperException after retrials: " + retrials);

                throw new ZKClosedException(e);
            }
        } catch (KeeperException.SessionExpiredException see) {

            LOG.error("ZK Session expired. Need to reset ZK completely for node: "
                    + nodeName);
            throw new ZKClosedException(see);
        }

        return data;
    }

    public static Stat checkZKNodeForExistence(final ZooKeeper s_zk, String nodeName,
                                               Watcher watcher, final int retrials) throws KeeperException,
            InterruptedException, ZKClosedException {

        Stat stat = null;

        try {
            // Same retry rule as getData: ConnectionLoss is retried while alive, session expiry is
            // rethrown as ZKClosedException.
            stat = s_zk.exists(nodeName, watcher);
        } catch (KeeperException.ConnectionLossException e) {

            LOG.error(Thread.currentThread().getId() + " Lost connection to ZK while trying to get data. Reconnecting...");

            if (retrials > 0 && s_zk.getState().isAlive()) {
                stat = checkZKNodeForExistence(s_zk, nodeName, watcher, retrials - 1);
            } else {
                if (!s_zk.getState().isAlive())
                    LOG.error("ZK is not alive. Throwing KeeperException after retrials: " + retrials);

                throw new ZKClosedException(e);
            }
        } catch (KeeperException.SessionExpiredException see) {
            LOG.error("ZK Session expired. Need to reset ZK completely for node: " + nodeName);
            throw new ZKClosedException(see);
        }

        return stat;
    }

    public static List<String> getZkNodeChildren(final ZooKeeper s_zk, String nodeName,
                                                 Watcher watcher, final int retrials) throws KeeperException,
            InterruptedException, ZKClosedException {

        List<String> children = null;

        try {
            // Same retry rule as getData; other KeeperExceptions pass through to the caller
            // unchanged.
            children = s_zk.getChildren(nodeName, watcher);
        } catch (KeeperException.ConnectionLossException e) {

            LOG.error(Thread.currentThread().getId() + " Lost connection to ZK while trying to get data. Reconnecting...");

            if (retrials > 0 && s_zk.getState().isAlive()) {
                children = getZkNodeChildren(s_zk, nodeName, watcher, retrials - 1);
            } else {
                if (!s_zk.getState().isAlive())
                    LOG.error("ZK is not alive. Throwing KeeperException after retrials: " + retrials);

                throw new ZKClosedException(e);
            }
        } catch (KeeperException.SessionExpiredException see) {
            LOG.error("ZK Session expired. Need to reset ZK completely for node: " + nodeName);

            throw new ZKClosedException(see);
        }

        return children;
    }

    public static ZooKeeper resetZookeeper(String zkAddresses, ZooKeeper s_zk, Watcher watcher)
            throws IOException {
        if (s_zk != null) {
            try {
                s_zk.close();
            } catch (InterruptedException e) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Interrupted Exception during ZK closure", e);
                }
            }
        }

        // s_zk is a parameter, so the new client reaches the caller as the return value.
        return new ZooKeeper(zkAddresses, TIMEOUT_SERVER, watcher);
    }

}
