package com.galvitor.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import com.galvitor.fs.proto.Common.ServiceData;
import com.galvitor.security.JNISecurity;
import com.galvitor.util.zookeeper.LocalZooKeeperServer;

public class JobTrackerDiscoveryTest {

  /**
   * Builds a record of a running job tracker on localhost with the given port, serialized as a
   * ServiceData protobuf.
   */
  private static byte[] jobTracker(int port) {
    return ServiceData.newBuilder().setHost("localhost").setPort(port).setIsRunning(true).build().toByteArray();
  }

  @Test
  public void jobTrackerFoundThroughTheClustersZooKeeper() throws Exception {
    try (LocalZooKeeperServer zk = new LocalZooKeeperServer()) {
      zk.put("/services/jobtracker/$master$", jobTracker(9001));
      // Loaded before the JNISecurity call below that sets the cluster option.
      ShimLoader.load();
      // what a "zookeeper=..." option on the cluster's line of mapr-clusters.conf sets
      JNISecurity.SetClusterOption("zk.cluster", "zookeeper", zk.connectString());
      // Because it is built after the option is set, the file system takes the test server's
      // connect string for this cluster name, as the next assertion checks.
      MapRFileSystem fs = new MapRFileSystem("zk.cluster", new String[] { "127.0.0.1:7222" });
      assertEquals(zk.connectString(), fs.getZkConnectString());

      Configuration conf = new Configuration(false);
      conf.set("mapred.job.tracker", "maprfs:///");
      InetSocketAddress[] addrs = fs.getJobTrackerAddrs(conf);
      assertEquals("localhost", addrs[0].getHostName());
      assertEquals(9001, addrs[0].getPort());

      // without the $master$ node the older master node is read
      zk.client.delete("/services/jobtracker/$master$", -1);
      zk.put("/services/jobtracker/master", jobTracker(9002));
      assertEquals(9002, fs.getJobTrackerAddrs(conf)[0].getPort());
    }
  }

  /** Without a job tracker node the lookup retries until an interrupt, which ends it with an error. */
  @Test(timeout = 30000)
  public void interruptEndsTheLookup() throws Exception {
    try (LocalZooKeeperServer zk = new LocalZooKeeperServer()) {
      ShimLoader.load();
      JNISecurity.SetClusterOption("zk.nojt", "zookeeper", zk.connectString());
      MapRFileSystem fs = new MapRFileSystem("zk.nojt", new String[] { "127.0.0.1:7222" });
      Configuration conf = new Configuration(false);
      conf.set("mapred.job.tracker", "maprfs:///");
      // Runs the lookup on its own daemon thread, so the test can interrupt it and a lookup that
      // never ends cannot keep the JVM alive.
      FutureTask<InetSocketAddress[]> lookup = new FutureTask<>(() -> fs.getJobTrackerAddrs(conf));
      Thread t = new Thread(lookup);
      t.setDaemon(true);
      t.start();
      Thread.sleep(1500); // in the 2 s wait after the first attempt
      t.interrupt();
      try {
        // The lookup's IOException reaches the test wrapped in an ExecutionException.
        lookup.get(10, TimeUnit.SECONDS);
        fail();
      } catch (ExecutionException e) {
        assertTrue(e.getCause() instanceof IOException);
      }
    }
  }

  /** reconnect waits for its new session: with the server gone, until an interrupt ends it with false. */
  @Test(timeout = 30000)
  public void reconnectWaitsForTheNewSession() throws Exception {
    JobTrackerWatcher w;
    try (LocalZooKeeperServer zk = new LocalZooKeeperServer()) {
      // Connects while the server runs. Leaving the try block stops the server, so the reconnect
      // below cannot get a session.
      w = new JobTrackerWatcher(zk.connectString());
      assertTrue(w.connect());
    }
    FutureTask<Boolean> reconnect = new FutureTask<>(w::reconnect);
    Thread t = new Thread(reconnect);
    t.start();
    Thread.sleep(1500);
    t.interrupt();
    // get blocks until reconnect returns, and the interrupt is expected to make it return false.
    assertFalse(reconnect.get());
    w.close();
  }

  @Test
  public void jobTrackerListIsParsed() throws Exception {
    Configuration conf = new Configuration(false);
    conf.set("mapred.job.tracker", "localhost:9001, localhost:9002");
    // No server runs in this test, so the list form is parsed without ZooKeeper; the space after
    // the comma is tolerated.
    InetSocketAddress[] addrs = new MapRFileSystem().getJobTrackerAddrs(conf);
    assertEquals(2, addrs.length);
    assertEquals(9002, addrs[1].getPort());
  }
}
