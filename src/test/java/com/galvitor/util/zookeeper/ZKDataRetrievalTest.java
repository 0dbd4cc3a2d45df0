/*
 * Tests ZKDataRetrieval against a real ZooKeeper server started once for the class. The server is
 * seeded with servers, services, a CLDB master record and service configs before the shared
 * instance is built. The first test checks the views read at start, then changes znodes and uses
 * eventually to wait for the watches to refresh each cache. The second test builds its own
 * instance and checks, through captured log output, that two expiry events each lead to a reset.
 * Teardown closes the instance's ZooKeeper client before stopping the server.
 */
package com.galvitor.util.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galvitor.fs.proto.Common.ServiceData;

public class ZKDataRetrievalTest {
  private static LocalZooKeeperServer zk;
  private static ZKDataRetrieval retrieval;

  /**
   * Serialized ServiceData as the /services znodes hold it: host, port and a running flag.
   */
  private static byte[] service(String host, int port) {
    return ServiceData.newBuilder().setHost(host).setPort(port).setIsRunning(true).build().toByteArray();
  }

  @BeforeClass
  public static void startZooKeeper() throws Exception {
    zk = new LocalZooKeeperServer();
    // The child names s1 and s2 differ from their data, yet the test expects node1 and node2, so
    // server names are taken from the znodes' data.
    zk.put("/servers/s1", "node1".getBytes());
    zk.put("/servers/s2", "node2".getBytes());
    zk.put("/services/nfs/node1", service("node1", 2049));
    zk.put("/services/nfs/node2", service("node2", 2049));
    // The nfs master record names node2, though node1 is listed first.
    zk.put("/services/nfs/master", service("node2", 2049));
    zk.put("/services/cldb/node1", service("node1", 7222));
    // The CLDB has no master znode under /services; its master host is taken from this text
    // record, which the first test expects to give node1.
    zk.put("/datacenter/controlnodes/cldb/active/CLDBMaster", "ServerID: 42 HostName: node1".getBytes());
    zk.put("/services_config/nfs/node1", "enabled=1\nport=2049\n".getBytes());
    // hbase has a config but no /services entry, so it has no master data.
    zk.put("/services_config/hbase/node1", "enabled=0\n".getBytes());
    retrieval = new ZKDataRetrieval(zk.connectString());
  }

  @AfterClass
  public static void stopZooKeeper() throws Exception {
    retrieval.getZKObject().close();
    zk.close();
  }

  /**
   * Polls every 20 ms, sleeping before each call, for up to 10 seconds until the value equals
   * expected. A NullPointerException, such as one from a map entry not there yet, counts as no
   * value. The last value seen is what the final assertion reports.
   */
  private static <T> void eventually(T expected, Callable<T> actual) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    Object seen = null;
    while (!expected.equals(seen) && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      try {
        seen = actual.call();
      } catch (NullPointerException notYet) {
      }
    }
    assertEquals(expected, seen);
  }

  /**
   * Sorts a copy, so the assertions do not depend on the order the lists come in and the returned
   * list is left as it is.
   */
  private static List<String> sorted(List<String> list) {
    List<String> copy = new java.util.ArrayList<String>(list);
    Collections.sort(copy);
    return copy;
  }

  @Test
  public void readsTheClusterViewAndFollowsChanges() throws Exception {
    assertEquals(Arrays.asList("node1", "node2"), sorted(retrieval.getServersInfo()));
    assertEquals(Arrays.asList("node1", "node2"), sorted(retrieval.getServicesMap().get("nfs")));
    assertEquals(Arrays.asList("node1"), retrieval.getServicesMap().get("cldb"));
    assertEquals(7222, retrieval.getServiceToNodeMap().get("cldb").get("node1").getPort());
    assertEquals(Arrays.asList("node1", "node2"), sorted(new ArrayList<String>(retrieval.getServiceToNodeMap().get("nfs").keySet())));
    assertEquals("node2", retrieval.getServiceMasterData("nfs").getHost());
    assertEquals("node1", retrieval.getServiceMasterData("cldb").getHost());
    // hbase has a master in neither place, so the result is null rather than an exception.
    assertNull(retrieval.getServiceMasterData("hbase"));
    assertEquals(Arrays.asList("node1"), retrieval.getConfigServicesMap().get("nfs"));
    assertEquals("2049", retrieval.getServiceToPropertiesMap().get("nfs").get("node1").getProperty("port"));

    // the caches follow changes through the watches
    zk.put("/services/nfs/node3", service("node3", 2050));
    // Watches fire on ZooKeeper's event thread, so the caches change some time after put returns.
    eventually(Arrays.asList("node1", "node2", "node3"), () -> sorted(retrieval.getServicesMap().get("nfs")));
    // The expected 2050 boxes to an Integer, which equals the boxed port the lambda returns.
    eventually(2050, () -> retrieval.getServiceToNodeMap().get("nfs").get("node3").getPort());

    zk.put("/services/nfs/master", service("node3", 2050));
    eventually("node3", () -> retrieval.getServiceToMasterMap().get("nfs").getHost());

    zk.put("/datacenter/controlnodes/cldb/active/CLDBMaster", "ServerID: 43 HostName: node2".getBytes());
    eventually("node2", () -> retrieval.getServiceToMasterMap().get("cldb").getHost());

    zk.put("/services_config/nfs/node1", "enabled=1\nport=3049\n".getBytes());
    eventually("3049", () -> retrieval.getServiceToPropertiesMap().get("nfs").get("node1").getProperty("port"));

    // a config node changes whose service has no nodes under /services
    zk.put("/services_config/hbase/node1", "enabled=1\n".getBytes());
    // The event is given to process directly and the result is asserted at once, so process must
    // reread the node before it returns; no watch on this node is relied on.
    retrieval.process(new WatchedEvent(Watcher.Event.EventType.NodeDataChanged,
        Watcher.Event.KeeperState.SyncConnected, "/services_config/hbase/node1"));
    assertEquals("1", retrieval.getServiceToPropertiesMap().get("hbase").get("node1").getProperty("enabled"));

    zk.put("/servers/s3", "node3".getBytes());
    eventually(Arrays.asList("node1", "node2", "node3"), () -> sorted(retrieval.getServersInfo()));
  }

  /** An expiry reported while the reset of an earlier one is pending gets its own reset. */
  @Test
  public void anExpiryDuringAResetIsNotLost() throws Exception {
    // A separate instance, so its resets cannot disturb the shared one the other test uses.
    ZKDataRetrieval own = new ZKDataRetrieval(zk.connectString());
    StringWriter logged = new StringWriter();
    Logger log = Logger.getLogger(ZKDataRetrieval.class);
    WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
    log.addAppender(appender);
    // INFO lets the "Close zk for" messages through to the captured writer.
    log.setLevel(Level.INFO);
    try {
      WatchedEvent expired = new WatchedEvent(Watcher.Event.EventType.None, Watcher.Event.KeeperState.Expired, null);
      // Holding the instance's monitor keeps the reset for the first expiry waiting, so the second
      // expiry arrives while that reset is pending.
      synchronized (own) {
        own.process(expired);
        Thread.sleep(1000); // the reset thread wakes and waits for this monitor to reset
        own.process(expired);
      }
      // Splitting on the message gives one more piece than it has occurrences: two resets log it
      // twice, giving three pieces.
      eventually(2, () -> logged.toString().split("Close zk for").length - 1);
    } finally {
      log.removeAppender(appender);
      // A null level makes the logger inherit its level again, undoing the INFO set above.
      log.setLevel(null);
      own.getZKObject().close();
    }
  }
}
