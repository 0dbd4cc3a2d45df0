/*
 * Runs a standalone ZooKeeper server on a free loopback port, with its data in a new temporary
 * directory. One client is connected to it, and tests use it to seed znodes through put. The
 * constructor starts the server before opening the client and waits up to 30 seconds for the
 * connection. close stops the client first, then the connection factory, then the server.
 */
package com.galvitor.util.zookeeper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/** A real ZooKeeper server on loopback for tests, with a client to write znodes. */
public class LocalZooKeeperServer implements AutoCloseable {
  private final ZooKeeperServer server;
  private final ServerCnxnFactory factory;
  public final ZooKeeper client;

  public LocalZooKeeperServer() throws Exception {
    File dir = Files.createTempDirectory("zk").toFile();
    // One temporary directory serves as both the snapshot and the log directory; 2000 is the tick
    // time in milliseconds.
    server = new ZooKeeperServer(dir, dir, 2000);
    // Port 0 lets the system pick a free port, which connectString reads back; at most 100 client
    // connections are allowed.
    factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
    factory.startup(server);
    final CountDownLatch connected = new CountDownLatch(1);
    client = new ZooKeeper(connectString(), 30000, event -> {
      if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
        connected.countDown();
      }
    });
    connected.await(30, TimeUnit.SECONDS);
  }

  public String connectString() {
    return "127.0.0.1:" + factory.getLocalPort();
  }

  /** Creates the znode, and its parents with no data, or sets its data when it exists. */
  public void put(String path, byte[] data) throws Exception {
    // Precondition: path starts with '/'. For "/a/b" the parent is "/a", and its parent "" ends
    // the recursion, so missing ancestors are made top down with empty data.
    String parent = path.substring(0, path.lastIndexOf('/'));
    if (!parent.isEmpty() && client.exists(parent, false) == null) {
      put(parent, new byte[0]);
    }
    if (client.exists(path, false) == null) {
      client.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    } else {
      // Version -1 overwrites whatever version the znode has.
      client.setData(path, data, -1);
    }
  }

  @Override
  public void close() throws Exception {
    client.close();
    factory.shutdown();
    server.shutdown();
  }
}
