package com.galvitor.fs;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import com.galvitor.fs.proto.Common.ServiceData;
import com.galvitor.security.JNISecurity;
import com.galvitor.util.zookeeper.LocalZooKeeperServer;

public class JobTrackerDiscoveryTest {

  private static byte[] jobTracker(int port) {
    return ServiceData.newBuilder().setHost("localhost").setPort(port).setIsRunning(true).build().toByteArray();
  }

  @Test
  public void jobTrackerFoundThroughTheClustersZooKeeper() throws Exception {
    try (LocalZooKeeperServer zk = new LocalZooKeeperServer()) {
      zk.put("/services/jobtracker/$master$", jobTracker(9001));
      ShimLoader.load();
      // what a "zookeeper=..." option on the cluster's line of mapr-clusters.conf sets
      JNISecurity.SetClusterOption("zk.cluster", "zookeeper", zk.connectString());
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

  @Test
  public void jobTrackerListIsParsed() throws Exception {
    Configuration conf = new Configuration(false);
    conf.set("mapred.job.tracker", "localhost:9001, localhost:9002");
    InetSocketAddress[] addrs = new MapRFileSystem().getJobTrackerAddrs(conf);
    assertEquals(2, addrs.length);
    assertEquals(9002, addrs[1].getPort());
  }
}
