/*
 * Reads cluster membership, per-service node data, service masters and per-node configuration
 * properties from ZooKeeper and keeps them in in-memory caches. A public getter fills its cache on
 * the first call that finds it empty, making up to three passes, and later calls get the cached
 * collection back. The class is also the ZooKeeper watcher. process() counts down the connect
 * latch, and on node creation, deletion, data change or child change under the watched paths it
 * rereads the affected znodes and replaces just those cache entries. On session expiry process()
 * sets a flag and notifies a daemon thread. That thread closes the client and reconnects through
 * init(), which empties the server list, service maps and master map so the getters refill them
 * from the new session.
 */
package com.galvitor.util.zookeeper;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.zookeeper.ZKClosedException;
import com.galvitor.baseutils.zookeeper.ZKUtils;
import com.galvitor.fs.proto.Common.ServiceData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * 1. Map of all services for this cluster and corresponding nodes. If service is not "cldb" will look for
 * proto data under prefix. Otherwise will return the name of the node.
 * 2. Map of all properties (as Properties) for all services and corresponding nodes for this cluster
 * 3. List of all nodes in this cluster
 *
 * Resets the ZooKeeper connection when the session expires.
 */
public class ZKDataRetrieval implements Watcher {

  private static final Logger LOG = Logger.getLogger(ZKDataRetrieval.class);

  /**
   * The cldb master is read from this path instead of SERVICES_PATH/cldb/master. Its data is text,
   * not a ServiceData protobuf, and parseCLDBMasterName turns it into one.
   */
  public static final String CLDB_SERVICE_MASTER_PATH = "/datacenter/controlnodes/cldb/active/CLDBMaster";
  public static final String SERVER_PATH              = "/servers";
  public static final String SERVICES_PATH            = "/services";
  public static final String CONF_SERVICES_PATH       = "/services_config";
  /**
   * Used as the ZooKeeper session timeout and as the length of each wait for the connection, in
   * milliseconds.
   */
  public static final int    TIMEOUT_SERVER           = 30000;

  private static final String CLDB_SERVICE_NAME = "cldb";
  /**
   * Bounds the outer retry loops of the getters and is also passed to every ZKUtils call as its
   * retry argument.
   */
  private static final int MAXIMUM_ZK_RETRIES = 3;

  /**
   * Set only by the two-argument constructor. While it is false, getActiveRMZNodeData returns null
   * without touching ZooKeeper.
   */
  private boolean watchRMHAZNode = false;
  private String rmHAZNodeToWatch = null;

  /**
   * Cached data of rmHAZNodeToWatch, where null means not loaded. process() reloads or clears it
   * when events arrive for that path.
   */
  private byte[] rmHAZNodeData = null;
  /**
   * Host names taken from the data of each child of SERVER_PATH. An empty list counts as not
   * loaded, so getServersInfo reads ZooKeeper again.
   */
  private List<String> serversInfo;
  /**
   * Service name to its node names under CONF_SERVICES_PATH. It is filled together with
   * serviceToProperties.
   */
  private Map<String, List<String>> configServicesMap;
  /**
   * Service name to its node names under SERVICES_PATH, with the "master" child removed. A
   * non-empty map stops getServicesMap from reloading.
   */
  private Map<String, List<String>> servicesMap;
  /**
   * Service name to its master's ServiceData. For cldb the entry carries only the host parsed from
   * CLDB_SERVICE_MASTER_PATH.
   */
  private Map<String, ServiceData> serviceToMasterMap;
  /**
   * Service to node to Properties parsed from the node data under CONF_SERVICES_PATH. init() does
   * not recreate it, so entries survive a reset.
   */
  private Map<String, Map<String, Properties>> serviceToProperties;
  /**
   * Service to node to the ServiceData protobuf stored on each non-master node under
   * SERVICES_PATH. Like serviceToProperties, it survives a reset.
   */
  private Map<String, Map<String, ServiceData>> serviceToData;

  /**
   * process() releases it on SyncConnected, and init() waits on it. zooKeeperReset installs a new
   * latch before reconnecting, so the old count cannot satisfy the new wait.
   */
  private CountDownLatch lock;
  /**
   * Handshake between process() on the ZooKeeper event thread and the reset thread, which waits
   * for it to become true.
   */
  private volatile boolean isSessionExpired = false;
  private String zkConnectString;

  /**
   * Current client. A reset closes it and replaces it, so a reference obtained earlier through
   * getZKObject then points at a closed client.
   */
  private ZooKeeper s_zk;

  /**
   * Creates the caches, connects on the caller's thread and starts the reset thread. init() keeps
   * waiting until the first SyncConnected arrives, so a successful return means the client is
   * connected.
   */
  public ZKDataRetrieval(String zkConnectString) {
    serversInfo = new Vector<String>();
    configServicesMap = new ConcurrentHashMap<String, List<String>>();
    servicesMap = new ConcurrentHashMap<String, List<String>>();
    serviceToMasterMap = new ConcurrentHashMap<String, ServiceData>();
    serviceToProperties = new ConcurrentHashMap<String, Map<String, Properties>>();
    serviceToData = new ConcurrentHashMap<String, Map<String, ServiceData>>();
    this.lock = new CountDownLatch(1);
    this.zkConnectString = zkConnectString;
    initThread();
  }

  /**
   * The RM HA fields are set only after this(...) has connected and started the reset thread. The
   * znode is not read here; getActiveRMZNodeData loads it on its first call.
   */
  public ZKDataRetrieval(String zkConnectString, String rmHAZNode){
    this(zkConnectString);
    watchRMHAZNode = true;
    rmHAZNodeToWatch = rmHAZNode;
  }

  public String getZKString() {
    return zkConnectString;
  }

  /**
   * Shares the instance monitor with zooKeeperReset, so a call made during a reset waits until the
   * new client exists and is connected.
   */
  public synchronized ZooKeeper getZKObject() {
    return s_zk;
  }

  private void init() {
    // The caches are emptied before the new client is created, so data from an expired session is
    // reloaded through the getters instead of being served as cached.
    this.serversInfo = new Vector<String>();
    this.configServicesMap = new ConcurrentHashMap<String, List<String>>();
    this.servicesMap = new ConcurrentHashMap<String, List<String>>();
    this.serviceToMasterMap = new ConcurrentHashMap<String, ServiceData>();

    // With no connect string no client is created, and s_zk keeps its previous value.
    if (zkConnectString == null) {
      LOG.fatal("Could not create ZooKeeper instance. Zookeeper connection string is missing");
      return;
    }

    try {
      // Passing this as the default watcher sends connection-state events, including SyncConnected
      // and Expired, to process().
      s_zk = new ZooKeeper(zkConnectString, TIMEOUT_SERVER, this);
      // Each 30000 ms without SyncConnected logs an error and waits again. The constructor or a
      // reset therefore blocks until the connection succeeds or the thread is interrupted.
      while (!lock.await(TIMEOUT_SERVER, TimeUnit.MILLISECONDS)) {
        LOG.error("Could not connect to ZK within: " + TIMEOUT_SERVER + " ms. " +
            "Check if ZK connection defined correctly: " + zkConnectString + ". No data from ZK will be returned.");
      }
      LOG.info("Connected to ZK: " + zkConnectString);
    } catch (IOException e) {
      LOG.fatal("Could not create ZooKeeper instance. Due to IOException. " +
          "No data from ZK with connect string: " + zkConnectString + " will be returned.", e);
    } catch (InterruptedException e) {
      // An interrupt ends the wait without a connection. The created client is kept and can still
      // connect and release the latch later.
      LOG.error("InterruptedException during wait for ZK to be connected");
    }
  }

  /**
   * Performs the first connect on the caller's thread, then starts a daemon thread that sleeps on
   * the client's monitor until process() reports an expired session and then rebuilds the client.
   */
  private void initThread() {
    init();
    Thread reinitThread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
          // Locks the same client object that process() notifies. The flag is tested in a loop, so
          // a spurious wakeup waits again, and a notify sent before the wait began is not lost.
          synchronized (s_zk) {
            while (!isSessionExpired) {
              try {
                s_zk.wait();
              } catch (InterruptedException e) {
                LOG.error("InterruptedException during wait for ZK for: " + zkConnectString);
              }
            }
            // Cleared before the reset, so an expiry reported during the reconnect sets it again
            // and the new client is reset in turn.
            isSessionExpired = false;
          }
          // The reset runs outside the client's monitor.
          zooKeeperReset();
        }
      }
    });
    // As a daemon, the endlessly looping reset thread does not keep the JVM alive.
    reinitThread.setDaemon(true);
    reinitThread.start();
  }

  /**
   * getServicesMap fills serviceToData as a side effect of its first load. The live field is
   * returned, so later updates from process() show through it.
   */
  public Map<String, Map<String, ServiceData>> getServiceToNodeMap() {
    this.getServicesMap();
    return serviceToData;
  }

  /**
   * Entries can also be added later by getServiceMasterData or by master-node events in process().
   */
  public Map<String, ServiceData> getServiceToMasterMap() {
    this.getServicesMap();
    return serviceToMasterMap;
  }

  /**
   * getConfigServicesMap fills serviceToProperties per service as it loads. The returned field is
   * the same map that process() updates.
   */
  public Map<String, Map<String, Properties>> getServiceToPropertiesMap() {
    this.getConfigServicesMap();
    return serviceToProperties;
  }

  /**
   * Returns the cached RM HA znode data and reads it on first use. A failed read returns null and
   * leaves the cache empty, so the next call tries again.
   */
  public byte[] getActiveRMZNodeData() {

    if(!watchRMHAZNode){
      LOG.error("Not watching any RM HA ZNode, unable to get Active RM Data");
      return null;
    }

    if (rmHAZNodeData == null) {
      try {
        try {
          // This instance is passed as the watcher so that process() can refresh rmHAZNodeData on
          // later events for the path.
          rmHAZNodeData = ZKUtils.getData(s_zk, rmHAZNodeToWatch, this, null, MAXIMUM_ZK_RETRIES);
        } catch (Exception e) {
          LOG.error("Unable to get Active RM Data at " + rmHAZNodeToWatch + " with error: " + e.getLocalizedMessage());
          // On any failure, including a missing znode, an existence check is made with this
          // instance as watcher. process() can then load the data when NodeCreated arrives for the
          // path.
          ZKUtils.checkZKNodeForExistence(s_zk, rmHAZNodeToWatch, this, MAXIMUM_ZK_RETRIES);
          return null;
        }
      } catch (KeeperException e) {
        LOG.error("Unable to get Active RM Data at " + rmHAZNodeToWatch + " with error: " + e.getLocalizedMessage());
      } catch (InterruptedException e) {
        LOG.error("Unable to get Active RM Data at " + rmHAZNodeToWatch + " with error: " + e.getLocalizedMessage());
      } catch (ZKClosedException e) {
        LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
      }
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Getting CACHED RMHAZNodeData");
      }
    }
    return rmHAZNodeData;
  }

  /**
   * Returns the cached host list when it is non-empty. Otherwise it reads each child of
   * SERVER_PATH and decodes the child's data with the platform charset into a host name.
   */
  public List<String> getServersInfo() {
    if (!serversInfo.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Getting CACHED list of servers");
      }
      return serversInfo;
    }
    int retries = 0;
    // retries++ < 3 runs passes with retries 0, 1 and 2, so there are at most three passes. A
    // failed pass continues the loop, and a successful one reaches the break.
    while (retries++ < MAXIMUM_ZK_RETRIES) {
      LOG.info("Getting list of servers");
      List<String> nodes = new ArrayList<String>();
      try {
        // Children are listed with this instance as watcher. process() rebuilds serversInfo the
        // same way when NodeChildrenChanged arrives for SERVER_PATH.
        List<String> znodes = ZKUtils.getZkNodeChildren(s_zk, SERVER_PATH, this, MAXIMUM_ZK_RETRIES);
        for (String znode : znodes) {
          // These per-child reads set no watch, so a change to one server znode's data alone does
          // not refresh the cache.
          byte[] znodeData = s_zk.getData(SERVER_PATH + "/" + znode, false, null);
          String znodeName = new String(znodeData);
          nodes.add(znodeName);
        }
        // The new list replaces the field only after every child was read. A failed pass therefore
        // leaves the previous list in place, and concurrent readers see either the old list or the
        // complete new one.
        serversInfo = nodes;
      } catch (KeeperException e) {
        LOG.error("Can not get children of " + SERVER_PATH + "with error: " + e.getLocalizedMessage());
        continue;
      } catch (InterruptedException e) {
        LOG.error("Can not get children of " + SERVER_PATH + "with error: " + e.getLocalizedMessage());
        continue;
      } catch (ZKClosedException e) {
        LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
        continue;
      }
      break;
    }
    // After three failed passes the list is still empty, and that empty list is returned.
    return serversInfo;
  }

  /**
   * On first load, reads every service under CONF_SERVICES_PATH, lists its nodes and parses each
   * node's data as java.util.Properties into serviceToProperties.
   */
  public Map<String, List<String>> getConfigServicesMap() {
    if (!configServicesMap.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Getting CACHED configServicesMap");
      }
      return configServicesMap;
    }
    int retries = 0;
    while (retries++ < MAXIMUM_ZK_RETRIES) {
      try {
        LOG.info("Getting configServicesMap");
        // Both the service listing and each per-service listing pass this as watcher.
        // NodeChildrenChanged events then reach the CONF_SERVICES_PATH branch of process().
        List<String> services = ZKUtils.getZkNodeChildren(s_zk, CONF_SERVICES_PATH, this, MAXIMUM_ZK_RETRIES);
        for (String service : services) {
          List<String> nodes = ZKUtils.getZkNodeChildren(s_zk, CONF_SERVICES_PATH + "/" + service, this, MAXIMUM_ZK_RETRIES);
          configServicesMap.put(service, nodes);
          Map<String, Properties> nodeProperties = getPropertiesHelper(CONF_SERVICES_PATH, service, nodes);
          serviceToProperties.put(service, nodeProperties);
        }
      } catch (KeeperException e) {
        LOG.error("Can not get children of " + CONF_SERVICES_PATH + " or it's children with error: " + e.getLocalizedMessage());
        continue;
      } catch (InterruptedException e) {
        LOG.error("Can not get children of " + CONF_SERVICES_PATH + " or it's children with error: " + e.getLocalizedMessage());
        continue;
      } catch (ZKClosedException e) {
        LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
        continue;
      }
      break;
    }
    return configServicesMap;
  }

  /**
   * Returns the cached master when the map has an entry for serviceName. Otherwise it reads the
   * master once and returns whatever the map then holds, which may be null.
   */
  public ServiceData getServiceMasterData(String serviceName) {
    if (!serviceToMasterMap.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Getting serviceData for master node of " + serviceName + " service from CACHED serviceToMasterMap");
      }
      ServiceData serviceMasterData = serviceToMasterMap.get(serviceName);
      if (serviceMasterData != null) {
        return serviceToMasterMap.get(serviceName);
      }
    }
    int retries = 0;
    // retries starts at 0, so the test holds and exactly one attempt is made. Unlike the other
    // getters, there is no loop here.
    if (retries++ < MAXIMUM_ZK_RETRIES) {
      try {
        LOG.info("Getting serviceData for master node of " + serviceName);
        // The cldb test ignores case, so "CLDB" also reads CLDB_SERVICE_MASTER_PATH. The entry is
        // still stored under the name as given.
        if (!serviceName.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
          try {
            byte[] byteData = ZKUtils.getData(s_zk, SERVICES_PATH + "/" + serviceName + "/" + "master", this, null, MAXIMUM_ZK_RETRIES);
            addServiceDataToMasterMap(serviceName, byteData);
          } catch (KeeperException.NoNodeException e) {
            LOG.warn("Can not get children of " + SERVICES_PATH + "/" + serviceName + "/" +
                "master" + " with error: " + e.getLocalizedMessage());
            ZKUtils.checkZKNodeForExistence(s_zk, SERVICES_PATH + "/" + serviceName + "/" +
                "master", this, MAXIMUM_ZK_RETRIES);
          }
        }
        if (serviceName.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
          try {
            byte[] cldbByteData = ZKUtils.getData(s_zk, CLDB_SERVICE_MASTER_PATH, this, null, MAXIMUM_ZK_RETRIES);
            serviceToMasterMap.put(serviceName, parseCLDBMasterName(cldbByteData));
          } catch (KeeperException.NoNodeException e) {
            LOG.warn("Can not get data for " + CLDB_SERVICE_MASTER_PATH + e.getLocalizedMessage());
            ZKUtils.checkZKNodeForExistence(s_zk, CLDB_SERVICE_MASTER_PATH, this, MAXIMUM_ZK_RETRIES);
          }
        }
      } catch (KeeperException e) {
        LOG.error("Can not get children of " + SERVICES_PATH + "/" + serviceName + "/" +
            "master" + " with error: " + e.getLocalizedMessage());
      } catch (InterruptedException e) {
        LOG.error("Can not get children of " + SERVICES_PATH + "/" + serviceName + "/" +
            "master" + " with error: " + e.getLocalizedMessage());
      } catch (ZKClosedException e) {
        LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
      }
    }
    return serviceToMasterMap.get(serviceName);
  }

  /**
   * On first load walks SERVICES_PATH. For each service it lists the children, drops "master",
   * loads per-node ServiceData, records the master and stores the node list.
   */
  public Map<String, List<String>> getServicesMap() {
    if (!servicesMap.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Getting CACHED servicesMap");
      }
      return servicesMap;
    }
    int retries = 0;
    // Same three-pass loop as getServersInfo. A ZooKeeper failure anywhere in the walk restarts it
    // from the first service.
    while (retries++ < MAXIMUM_ZK_RETRIES) {
      try {
        LOG.info("Getting servicesMap");
        List<String> services = ZKUtils.getZkNodeChildren(s_zk, SERVICES_PATH, this, MAXIMUM_ZK_RETRIES);
        for (String service : services) {
          List<String> nodes = ZKUtils.getZkNodeChildren(s_zk, SERVICES_PATH + "/" + service, this, MAXIMUM_ZK_RETRIES);
          // "master" is removed from the list before the node data is loaded, so serviceToData
          // holds the ordinary nodes only.
          nodes.remove("master");
          // getNodeDataHelper skips nodes that vanished or hold invalid protobuf, so serviceToData
          // can have fewer entries than the node list.
          serviceToData.put(service, getNodeDataHelper(SERVICES_PATH, service, nodes));
          // Masters of services other than cldb are read from the service's own "master" child as
          // a ServiceData protobuf.
          if (!service.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
            try {
              byte[] byteData = ZKUtils.getData(s_zk, SERVICES_PATH + "/" + service + "/" + "master", this, null, MAXIMUM_ZK_RETRIES);
              addServiceDataToMasterMap(service, byteData);
            } catch (KeeperException.NoNodeException e) {
                LOG.warn("Can not get children of " + SERVICES_PATH + " or it's children with error: " + e.getLocalizedMessage());
                ZKUtils.checkZKNodeForExistence(s_zk, SERVICES_PATH + "/" + service + "/" +
                  "master", this, MAXIMUM_ZK_RETRIES);
            }
          }
          // servicesMap is written after the node data and the master lookup. An entry here
          // therefore means both were attempted for that service.
          servicesMap.put(service, nodes);
          // Example: for children [master, n1] of /services/cldb, servicesMap gets [n1], and the
          // master comes from CLDB_SERVICE_MASTER_PATH, not /services/cldb/master.
          if (service.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
            try {
              byte[] cldbByteData = ZKUtils.getData(s_zk, CLDB_SERVICE_MASTER_PATH, this, null, MAXIMUM_ZK_RETRIES);
              serviceToMasterMap.put(service, parseCLDBMasterName(cldbByteData));
            } catch (KeeperException.NoNodeException e) {
              LOG.warn("Can not get data for " + CLDB_SERVICE_MASTER_PATH + e.getLocalizedMessage());
              ZKUtils.checkZKNodeForExistence(s_zk, CLDB_SERVICE_MASTER_PATH, this, MAXIMUM_ZK_RETRIES);
            }
          }
        }
      } catch (KeeperException e) {
        LOG.error("Can not get children of " + SERVICES_PATH + " or it's children with error: " + e.getLocalizedMessage());
        continue;
      } catch (InterruptedException e) {
        LOG.error("Can not get children of " + SERVICES_PATH + " or it's children with error: " + e.getLocalizedMessage());
        continue;
      } catch (ZKClosedException e) {
        LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
        continue;
      }
      break;
    }
    return servicesMap;
  }

  @Override
  public void process(WatchedEvent event) {
    String path = event.getPath();
    LOG.info("Process path: " + path + ". Event state: " + event.getState() + ". Event type: " + event.getType());
    // Counting down a latch that is already at zero has no effect, so repeated SyncConnected
    // events are harmless.
    if (event.getState() == Event.KeeperState.SyncConnected) {
      lock.countDown();
    }

    /**
     * If Session Expires then set isSessionExpired to true and ZK instance:
     * 1. Notify waiting threads
     * 2. Notify thread that will reset ZK
     */
    if (event.getState() == Event.KeeperState.Expired) {
      LOG.warn("ZK Reset due to SessionExpiration for ZK: " + zkConnectString);
      synchronized (s_zk) {
        // The flag is set under the client's monitor before notify, and the reset thread tests it
        // in a loop. The signal therefore holds even if that thread is not waiting yet. The return
        // skips the event-type switch.
        isSessionExpired = true;
        s_zk.notify();
      }
      return;
    }
    switch (event.getType()) {
      case NodeCreated:
        if (path.endsWith("master")) {
          // "/services/hoststats/master".split("/") gives ["", "services", "hoststats", "master"],
          // length 4, so index length - 2 picks "hoststats".
          String[] servicesPath = path.split("/");
          if (servicesPath.length > 1) {
            // e.g. /services/hoststats/master
            String service = servicesPath[servicesPath.length - 2];
            if (!service.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
              try {
                // The existence check runs first, so a node deleted again before the event is
                // handled is watched for re-creation instead of failing getData.
                Stat stat = ZKUtils.checkZKNodeForExistence(s_zk, path, this, MAXIMUM_ZK_RETRIES);
                if (stat != null) {//means that node exists
                  byte[] byteData = ZKUtils.getData(s_zk, path, this, null, MAXIMUM_ZK_RETRIES);
                  addServiceDataToMasterMap(service, byteData);
                }
              } catch (KeeperException e) {
                LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
              } catch (InterruptedException e) {
                LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
              } catch (ZKClosedException e) {
                LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
              }
            }
          }
        }
        // The cldb master lives outside /services, so it has its own branch, and its data is
        // parsed as text rather than protobuf.
        if (path.equalsIgnoreCase(CLDB_SERVICE_MASTER_PATH)) {
          try {
            try {
              byte[] cldbByteData = ZKUtils.getData(s_zk, CLDB_SERVICE_MASTER_PATH, this, null, MAXIMUM_ZK_RETRIES);
              serviceToMasterMap.put(CLDB_SERVICE_NAME, parseCLDBMasterName(cldbByteData));
            } catch (KeeperException.NoNodeException e) {
              LOG.warn("Can not get data for " + CLDB_SERVICE_MASTER_PATH + e.getLocalizedMessage());
              ZKUtils.checkZKNodeForExistence(s_zk, CLDB_SERVICE_MASTER_PATH, this, MAXIMUM_ZK_RETRIES);
            }
          } catch (KeeperException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        }
        // Checked even when no RM znode is watched. With rmHAZNodeToWatch null, equalsIgnoreCase
        // returns false.
        if (path.equalsIgnoreCase(rmHAZNodeToWatch)) {
          try {
            rmHAZNodeData = ZKUtils.getData(s_zk, path, this, null, MAXIMUM_ZK_RETRIES);
          } catch (KeeperException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        }
        break;
      // On deletion the master entry is removed first, then the path is checked again. If a new
      // master already exists its data is loaded; otherwise the existence check waits for its
      // creation.
      case NodeDeleted:
        if (path.endsWith("master")) {
          String[] servicesPath = path.split("/");
          if (servicesPath.length > 1) {
            String service = servicesPath[servicesPath.length - 2];
            if (!service.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
              serviceToMasterMap.remove(service);
              try {
                Stat stat = ZKUtils.checkZKNodeForExistence(s_zk, path, this, MAXIMUM_ZK_RETRIES);
                if (stat != null) {//means that node exists
                  byte[] byteData = ZKUtils.getData(s_zk, path, this, null, MAXIMUM_ZK_RETRIES);
                  addServiceDataToMasterMap(service, byteData);
                }
              } catch (KeeperException e) {
                LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
              } catch (InterruptedException e) {
                LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
              } catch (ZKClosedException e) {
                LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
              }
            }
          }
        }
        if (path.equalsIgnoreCase(CLDB_SERVICE_MASTER_PATH)) {
          try {
            serviceToMasterMap.remove(CLDB_SERVICE_NAME);
            Stat stat = ZKUtils.checkZKNodeForExistence(s_zk, path, this, MAXIMUM_ZK_RETRIES);
            if (stat != null) {//means that node exists
              byte[] cldbByteData = ZKUtils.getData(s_zk, path, this, null, MAXIMUM_ZK_RETRIES);
              serviceToMasterMap.put(CLDB_SERVICE_NAME, parseCLDBMasterName(cldbByteData));
            }
          } catch (KeeperException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        }
        if (path.equalsIgnoreCase(rmHAZNodeToWatch)) {
          try {
            // Cleared before the re-check, so getActiveRMZNodeData rereads the znode if it is
            // still absent afterwards.
            rmHAZNodeData = null;
            Stat stat = ZKUtils.checkZKNodeForExistence(s_zk, path, this, MAXIMUM_ZK_RETRIES);
            if (stat != null) {
              rmHAZNodeData = ZKUtils.getData(s_zk, path, this, null, MAXIMUM_ZK_RETRIES);
            }
          } catch (KeeperException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        }
        break;
      // A data change can refresh masters, config properties, per-node service data and RM data.
      // Each test matches the path on its own, with no else between them.
      case NodeDataChanged:
        if (path.endsWith("master")) {
          String[] servicesPath = path.split("/");
          if (servicesPath.length > 1) {
            String service = servicesPath[servicesPath.length - 2];
            if (!service.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
              try {
                try {
                  byte[] byteData = ZKUtils.getData(s_zk, path, this, null, MAXIMUM_ZK_RETRIES);
                  addServiceDataToMasterMap(service, byteData);
                } catch (KeeperException.NoNodeException e) {
                  LOG.warn("Can not get data from " + path + " with error: " + e.getLocalizedMessage());
                  ZKUtils.checkZKNodeForExistence(s_zk, path, this, MAXIMUM_ZK_RETRIES);
                }
              } catch (KeeperException e) {
                LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
              } catch (InterruptedException e) {
                LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
              } catch (ZKClosedException e) {
                LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
              }
            }
          }
        }
        if (path.equalsIgnoreCase(CLDB_SERVICE_MASTER_PATH)) {
          try {
            try {
              byte[] cldbByteData = ZKUtils.getData(s_zk, path, this, null, MAXIMUM_ZK_RETRIES);
              serviceToMasterMap.put(CLDB_SERVICE_NAME, parseCLDBMasterName(cldbByteData));
            } catch (KeeperException.NoNodeException e) {
              LOG.warn("Can not get data from " + path + " with error: " + e.getLocalizedMessage());
              ZKUtils.checkZKNodeForExistence(s_zk, path, this, MAXIMUM_ZK_RETRIES);
            }
          } catch (KeeperException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        }
        // A path such as /services_config/s1/n1 splits into 4 segments: the service is s1 and the
        // node is n1.
        if (path.startsWith(CONF_SERVICES_PATH)) {
          try {
            String[] servicesPath = path.split("/");
            if (servicesPath.length >= 3) {
              String service = servicesPath[servicesPath.length - 2];
              String node = servicesPath[servicesPath.length - 1];
              // The per-service map is copied, updated and put back, so a reader holding the old
              // inner map never sees it change.
              Map<String, Properties> nodeProperties = new HashMap<String, Properties>(serviceToProperties.get(service));
              byte[] byteData = ZKUtils.getData(s_zk, path, this, null, MAXIMUM_ZK_RETRIES);
              ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
              Properties properties = new Properties();
              try {
                // If parsing fails, the node keeps its previous Properties, because the copied map
                // is still put back.
                properties.load(bais);
                nodeProperties.put(node, properties);
              } catch (IOException e) {
                LOG.error("Unable to load properties for path: " + path, e);
              }
              serviceToProperties.put(service, nodeProperties);
            }
          } catch (KeeperException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        }
        // The trailing slash keeps /services_config paths out of this branch, since they also
        // begin with "/services".
        if (path.startsWith(SERVICES_PATH + "/")) {
          try {
            String[] servicesPath = path.split("/");
            // Master children are skipped here because their data belongs in serviceToMasterMap,
            // which the earlier branch updated.
            if (servicesPath.length >= 3 && !servicesPath[servicesPath.length - 1].equals("master")) {
              String service = servicesPath[servicesPath.length - 2];
              String node = servicesPath[servicesPath.length - 1];
              Map<String, ServiceData> nodeData = new HashMap<String, ServiceData>(serviceToData.get(service));
              byte[] byteData = ZKUtils.getData(s_zk, SERVICES_PATH + "/" + service + "/" + node, this, null, MAXIMUM_ZK_RETRIES);
              ServiceData hostInfo = ServiceData.parseFrom(byteData);
              nodeData.put(node, hostInfo);
              serviceToData.put(service, nodeData);
            }
          } catch (KeeperException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          } catch (InvalidProtocolBufferException e) {
            LOG.error("Did not receive valid Protobuf");
          }
        }
        if (path.equalsIgnoreCase(rmHAZNodeToWatch)) {
          try {
            try {
              rmHAZNodeData = ZKUtils.getData(s_zk, path, this, null, MAXIMUM_ZK_RETRIES);
            } catch (KeeperException.NoNodeException e) {
              LOG.warn("Can not get data from " + path + " with error: " + e.getLocalizedMessage());
              ZKUtils.checkZKNodeForExistence(s_zk, path, this, MAXIMUM_ZK_RETRIES);
            }
          } catch (KeeperException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get data from " + path + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        }
        break;
      // A child change on a root path reloads every service below it. A change on a service path
      // reloads only that service's node list and data.
      case NodeChildrenChanged:
        String servicePath;
        // CONF_SERVICES_PATH is tested before SERVICES_PATH. "/services_config" also starts with
        // "/services", and the else-if chain would otherwise route it to the wrong branch.
        if (path.startsWith(CONF_SERVICES_PATH)) {
          try {
            servicePath = event.getPath();
            if (servicePath.equalsIgnoreCase(CONF_SERVICES_PATH)) {
              List<String> services = ZKUtils.getZkNodeChildren(s_zk, servicePath, this, MAXIMUM_ZK_RETRIES);
              for (String service : services) {
                List<String> nodes = ZKUtils.getZkNodeChildren(s_zk, servicePath + "/" + service, this, MAXIMUM_ZK_RETRIES);
                configServicesMap.put(service, nodes);
                Map<String, Properties> nodeProperties = getPropertiesHelper(CONF_SERVICES_PATH, service, nodes);
                serviceToProperties.put(service, nodeProperties);
                serviceToProperties.put(service, nodeProperties);
              }
              // break leaves the switch, skipping the single-service reload that follows.
              break;
            }
            List<String> nodes = ZKUtils.getZkNodeChildren(s_zk, servicePath, this, MAXIMUM_ZK_RETRIES);
            String[] servicesPath = servicePath.split("/");
            // For /services_config/<service> the last segment is the service name.
            String service = servicesPath[servicesPath.length - 1];
            configServicesMap.put(service, nodes);
            Map<String, Properties> nodeProperties = getPropertiesHelper(CONF_SERVICES_PATH, service, nodes);
            serviceToProperties.put(service, nodeProperties);
          } catch (KeeperException e) {
            LOG.error("Can not get children of " + event.getPath() + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get children of " + event.getPath() + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        } else if (path.startsWith(SERVICES_PATH)) {
          try {
            servicePath = event.getPath();
            // A change on /services itself rereads the master and node data of every service, in
            // the same way as getServicesMap.
            if (servicePath.equalsIgnoreCase(SERVICES_PATH)) {
              List<String> services = ZKUtils.getZkNodeChildren(s_zk, servicePath, this, MAXIMUM_ZK_RETRIES);
              for (String service : services) {
                List<String> nodes = ZKUtils.getZkNodeChildren(s_zk, servicePath + "/" + service, this, MAXIMUM_ZK_RETRIES);
                if (!service.equalsIgnoreCase(CLDB_SERVICE_NAME)) {
                  try {
                    byte[] byteData = ZKUtils.getData(s_zk, servicePath + "/" + service + "/" + "master", this, null, MAXIMUM_ZK_RETRIES);
                    addServiceDataToMasterMap(service, byteData);
                  } catch (KeeperException.NoNodeException e) {
                    LOG.warn("Can not get children of " + SERVICES_PATH + " or it's children with error: " + e.getLocalizedMessage());
                    ZKUtils.checkZKNodeForExistence(s_zk, servicePath + "/" + service + "/" +
                        "master", this, MAXIMUM_ZK_RETRIES);
                  }
                } else {
                  try {
                    byte[] cldbByteData = ZKUtils.getData(s_zk, CLDB_SERVICE_MASTER_PATH, this, null, MAXIMUM_ZK_RETRIES);
                    serviceToMasterMap.put(service, parseCLDBMasterName(cldbByteData));
                  } catch (KeeperException.NoNodeException e) {
                    LOG.warn("Can not get data for " + CLDB_SERVICE_MASTER_PATH + e.getLocalizedMessage());
                    ZKUtils.checkZKNodeForExistence(s_zk, CLDB_SERVICE_MASTER_PATH, this, MAXIMUM_ZK_RETRIES);
                  }
                }
                // "master" is removed only after its data has been read, so the stored node list
                // matches getServicesMap's.
                nodes.remove("master");
                servicesMap.put(service, nodes);
                serviceToData.put(service, getNodeDataHelper(SERVICES_PATH, service, nodes));
              }
              break;
            }
            List<String> nodes = ZKUtils.getZkNodeChildren(s_zk, servicePath, this, MAXIMUM_ZK_RETRIES);
            String[] servicesPath = servicePath.split("/");
            String service = servicesPath[servicesPath.length - 1];
            nodes.remove("master");
            servicesMap.put(service, nodes);
            serviceToData.put(service, getNodeDataHelper(SERVICES_PATH, service, nodes));
          } catch (KeeperException e) {
            LOG.error("Can not get children of " + event.getPath() + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get children of " + event.getPath() + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        } else if (path.equalsIgnoreCase(SERVER_PATH)) {
          List<String> nodes = new ArrayList<String>();
          try {
            List<String> znodes = ZKUtils.getZkNodeChildren(s_zk, SERVER_PATH, this, MAXIMUM_ZK_RETRIES);
            for (String znode : znodes) {
              // As in getServersInfo, the server znode data is read without a watch.
              byte[] znodeData = s_zk.getData(SERVER_PATH + "/" + znode, false, null);
              String znodeName = new String(znodeData);
              nodes.add(znodeName);
            }
            serversInfo = nodes;
          } catch (KeeperException e) {
            LOG.error("Can not get children of " + SERVER_PATH + "with error: " + e.getLocalizedMessage());
          } catch (InterruptedException e) {
            LOG.error("Can not get children of " + SERVER_PATH + "with error: " + e.getLocalizedMessage());
          } catch (ZKClosedException e) {
            LOG.error("Most likely SessionExpirationException. Need to reset ZK and call myself again", e);
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Runs on the reset thread and holds the instance monitor across close and reconnect, so
   * getZKObject blocks until the new client is connected.
   */
  private synchronized void zooKeeperReset() {
    LOG.info("Close zk for: " + zkConnectString);
    if (s_zk != null) {
      try {
        s_zk.close();
      } catch (InterruptedException e) {
        LOG.error("InterruptedException during ZK closure");
      }
    }
    // A new latch is needed because the old one is already at zero and would let init() return
    // before the new session connects.
    lock = new CountDownLatch(1);
    init();
  }

  /**
   * Parse errors are logged and leave any previous master entry for the service unchanged.
   */
  private void addServiceDataToMasterMap(String service, byte[] data) {
    try {
      ServiceData hostInfo = ServiceData.parseFrom(data);
      serviceToMasterMap.put(service, hostInfo);
    } catch (InvalidProtocolBufferException e) {
      LOG.error("Did not get valid ProtoBuf.", e);
    }
  }

  /**
   * Takes everything after the first "HostName: " up to the end of the data as the host. For
   * example, text "... HostName: n1" yields a ServiceData with host n1. Null data, or text without
   * the marker, gives null.
   */
  private static ServiceData parseCLDBMasterName(byte[] data) {
    if (data == null) {
      return null;
    }
    // Decoded with the platform default charset. Any text after the host name, such as a trailing
    // newline, stays in the host string.
    String masterData = new String(data);
    int i = masterData.indexOf("HostName: ");
    if (i >= 0 && i <= masterData.length()) {
      String CLDBMasterName = masterData.substring(i + "HostName: ".length(), masterData.length());
      ServiceData.Builder zkData = ServiceData.newBuilder();
      zkData.setHost(CLDBMasterName);
      return zkData.build();
    }
    return null;
  }

  /**
   * Builds a new node-to-ServiceData map for one service. A missing node is skipped and watched,
   * and invalid protobuf is logged and skipped. Other ZooKeeper errors propagate and end the
   * caller's pass.
   */
  private Map<String, ServiceData> getNodeDataHelper(String prefix, String service, List<String> nodes)
      throws KeeperException, InterruptedException, ZKClosedException {
    Map<String, ServiceData> nodeData = new HashMap<String, ServiceData>();
    for (String node : nodes) {
      try {
        byte[] byteData = ZKUtils.getData(s_zk, prefix + "/" + service + "/" + node, this, null, MAXIMUM_ZK_RETRIES);
        ServiceData dataInfo = ServiceData.parseFrom(byteData);
        nodeData.put(node, dataInfo);
      } catch (KeeperException.NoNodeException e) {
        LOG.warn("Can not get children of " + service + " or it's children with error: " + e.getLocalizedMessage());
        ZKUtils.checkZKNodeForExistence(s_zk, prefix + "/" + service + "/" + node, this, MAXIMUM_ZK_RETRIES);
      } catch (InvalidProtocolBufferException e) {
        LOG.error("Did not get valid ProtoBuf.", e);
      }
    }
    return nodeData;
  }

  /**
   * Parses each node's data as a Properties file into a new map. Unlike getNodeDataHelper it does
   * not catch NoNodeException, so a node deleted between listing and reading fails the caller's
   * whole pass.
   */
  private Map<String, Properties> getPropertiesHelper(String prefix, String service, List<String> nodes)
      throws KeeperException, InterruptedException, ZKClosedException {
    Map<String, Properties> nodeProperties = new HashMap<String, Properties>();
    for (String node : nodes) {
      byte[] byteData = ZKUtils.getData(s_zk, prefix + "/" + service + "/" + node, this, null, MAXIMUM_ZK_RETRIES);
      ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
      Properties properties = new Properties();
      try {
        // A node whose data cannot be loaded is logged and left out of the map, while the other
        // nodes are still read.
        properties.load(bais);
        nodeProperties.put(node, properties);
      } catch (IOException e) {
        LOG.error("Unable to load properties for node: " + node + " and service: " + service, e);
      }
    }
    return nodeProperties;
  }
}
