/*
 * Checks ZKUtils reads against a local ZooKeeper server: data and children of an existing node,
 * and a missing node. It also checks that a closed client raises ZKClosedException until
 * resetZookeeper builds a new client from the connect string.
 */
package com.galvitor.baseutils.zookeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.junit.Test;

import com.galvitor.util.zookeeper.LocalZooKeeperServer;

public class ZKUtilsTest {

  @Test
  public void readsNodesAndReportsAClosedClient() throws Exception {
    try (LocalZooKeeperServer zk = new LocalZooKeeperServer()) {
      zk.put("/a/b", "data".getBytes());
      ZooKeeper client = zk.client;
      assertArrayEquals("data".getBytes(), ZKUtils.getData(client, "/a/b", null, null, ZKUtils.ZK_RETRIALS));
      assertEquals(Arrays.asList("b"), ZKUtils.getZkNodeChildren(client, "/a", null, ZKUtils.ZK_RETRIALS));
      // A missing node gives null from the existence check but an exception from getData below.
      assertNull(ZKUtils.checkZKNodeForExistence(client, "/a/c", null, ZKUtils.ZK_RETRIALS));
      try {
        ZKUtils.getData(client, "/a/c", null, null, ZKUtils.ZK_RETRIALS);
        fail();
      } catch (KeeperException.NoNodeException expected) {
      }

      client.close();
      try {
        ZKUtils.getData(client, "/a/b", null, null, ZKUtils.ZK_RETRIALS);
        fail("a closed client must be rebuilt");
      } catch (ZKClosedException expected) {
      }
      // The old, closed client is passed in with the connect string, and a lambda that ignores
      // every event serves as the new client's watcher.
      ZooKeeper rebuilt = ZKUtils.resetZookeeper(zk.connectString(), client, event -> { });
      assertArrayEquals("data".getBytes(), ZKUtils.getData(rebuilt, "/a/b", null, null, ZKUtils.ZK_RETRIALS));
      rebuilt.close();
    }
  }
}
