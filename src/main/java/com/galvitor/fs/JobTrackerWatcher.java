/*
 * Finds the running JobTracker's address by reading a service node from ZooKeeper. connect() opens
 * a session with this object as watcher and blocks until process() sees SyncConnected.
 * findJobTrackerAddr() is called after that; it reads the node, falling back to the old path, and
 * parses it as ServiceData. It retries with growing sleeps until the service reports a running
 * host and port. Session expiry, moved sessions and connection loss are rethrown so the caller can
 * use reconnect(), and a reference count starting at 1 lets several users share one watcher.
 */
package com.galvitor.fs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.proto.Common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.net.NetUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class JobTrackerWatcher implements Watcher {

  public static final String SERVICE_MASTER_NODE = "$master$";
  public static final Log LOG = LogFactory.getLog(JobTrackerWatcher.class);
  public static final int ZK_CONNECTION_TIMEOUT = 30000;
  
  /**
   * Current node path, '/services/jobtracker/$master$'; JT_ZK_SERVICE_PATH_OLD is read only when
   * this one does not exist.
   */
  public static String JT_ZK_SERVICE_PATH = "/services/jobtracker/" + SERVICE_MASTER_NODE;
  
  public static String JT_ZK_SERVICE_PATH_OLD = "/services/jobtracker/master";
  
  /**
   * Used as the ZooKeeper session timeout, as the wait per connect try and as the longest retry
   * sleep, all in milliseconds.
   */
  private static final int TIMEOUT = 30000; 
  private ZooKeeper s_zk;
  private InetSocketAddress jobTrackAddr;
  private volatile boolean isConnected = false;
  /**
   * Released by process() on SyncConnected; connect() makes a new latch for each connection and
   * waits on it.
   */
  private CountDownLatch lock = new CountDownLatch(1);
  private String zkConnectString;
  /**
   * Starts at 1 for the creator; incCount and decCount change it under the object lock, and
   * isZeroReference reports when it reaches 0.
   */
  private int refCount = 1;

  public JobTrackerWatcher(String zkConnectString) {
    this.zkConnectString = zkConnectString;
    this.isConnected = false;
    this.jobTrackAddr = null;
  }

  public String getZKString() {
    return this.zkConnectString;
  }
  
  public synchronized void incCount() { refCount++; }
  
  public synchronized void decCount() { refCount--; }
  
  public synchronized boolean isZeroReference() {
	return refCount == 0;
  }
  

  /**
   * The latch is created before the ZooKeeper object because the client can report SyncConnected
   * to process() at any point after construction. The wait has no overall limit: it logs an error
   * every 30000 ms and keeps waiting until connected or interrupted. Returns false if no connect
   * string was set, the client cannot be created, or the wait is interrupted.
   */
  public synchronized boolean connect() {
    if (zkConnectString == null) {
      LOG.error("Zookeeper credentials were not specified. Client will not be able to reconnect on Jobtracker Failover.");
      return false;
    }
    try {
        lock = new CountDownLatch(1);
        s_zk = new ZooKeeper(zkConnectString, TIMEOUT, this);
        while (!lock.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
          LOG.error("Could not connect to ZK within: " + TIMEOUT + " ms. Check if ZK connection defined correctly: " + zkConnectString
              + ". No data from ZK will be returned." );
        }
        if(LOG.isDebugEnabled()) {
          LOG.debug("Connected to ZK: " + zkConnectString);
        }
        return true;
    } catch (IOException e) {
      LOG.error("Could not create ZooKeeper instance.", e);
      return false;
    } catch (InterruptedException e) {
      LOG.error("InterruptedException during wait for ZK to be connected");
      return false;
    }
  }

  /**
   * Drops the current session before opening a new one; close() does nothing when none exists.
   */
  public synchronized boolean reconnect() {
    close();
    return connect();
  }

  /**
   * Not synchronized; s_zk is cleared in finally, so a later close() returns at once even if this
   * one was interrupted.
   */
  public void close() {
    if(s_zk == null) {
      return;
    }

    try {
      s_zk.close();
    } catch (InterruptedException e) {
      LOG.error("Unable to close ZooKeeper connection", e);
    } finally {
      s_zk = null;
    }
  }

  // Returns socket address of current running Jobtracker.
  public InetSocketAddress findJobTrackerAddr() 
  throws KeeperException.SessionExpiredException, KeeperException.SessionMovedException, KeeperException.ConnectionLossException {

    byte[] byteData;
    int attempts = 0;
    boolean isInfoEnabled = LOG.isInfoEnabled();

    while (true) {
      try {
        String jtMasterNode = JT_ZK_SERVICE_PATH;
        // If the current node is missing, the old path is tried; when neither exists, getData
        // throws NoNodeException and the loop retries.
        Stat stat = s_zk.exists(JT_ZK_SERVICE_PATH, false);
        if (stat == null) {
          stat = s_zk.exists(JT_ZK_SERVICE_PATH_OLD, false);
          jtMasterNode = JT_ZK_SERVICE_PATH_OLD;
        }
        byteData = s_zk.getData(jtMasterNode, false, stat);        
        Common.ServiceData jtData = Common.ServiceData.parseFrom(byteData);
        // Data for a stopped service, or one without a host or port, is not an error: the loop
        // sleeps and reads again.
        if (jtData.getIsRunning() && jtData.hasHost() && jtData.hasPort()) {
          synchronized(this) {
            String jtAddress = jtData.getHost() + ":" + jtData.getPort();
            jobTrackAddr = NetUtils.createSocketAddr(jtAddress);
            if(isInfoEnabled) {
            	LOG.info("Current running JobTracker is: " + jobTrackAddr);
            }
            return jobTrackAddr;
          }
        }
      } catch (InterruptedException ie) {
        LOG.error("Interrupted Exception while waiting for " +
            "ZooKeeper service to send jobtracker address", ie);
        // An interrupt during a ZooKeeper call leaves the loop and returns null.
        break;
      }  catch (KeeperException.NoNodeException knne) {
          if(isInfoEnabled) {
              LOG.info("findJobTrackerAddr: NoNodeFound, Retrying... Current ZooKeeper Server: " + getZKString());
            } 
      } catch (KeeperException.OperationTimeoutException kto) {
          if(isInfoEnabled) {
              LOG.info("findJobTrackerAddr: TimedOut, Retrying... Current ZooKeeper Server: " + getZKString());
            }
      } catch (KeeperException.SessionExpiredException kse) {
          if(isInfoEnabled) {
              LOG.info("findJobTrackerAddr: SessionExpired, Reconnecting... Current ZooKeeper Server: " + getZKString());
            } 
          throw kse;
      } catch (KeeperException.SessionMovedException ksm) {
          if(isInfoEnabled) {
              LOG.info("findJobTrackerAddr: SessionMoved, Reconnecting... Current ZooKeeper Server: " + getZKString());
            } 
          throw ksm;
      } catch (KeeperException.ConnectionLossException kcle) {
          if(isInfoEnabled) {
              LOG.info("findJobTrackerAddr: ConnectionLost, Reconnecting... Current ZooKeeper Server: " + getZKString());
          } 
          throw kcle;
      } catch (KeeperException e) {
        // Something really bad happened
        LOG.error("While trying to get JobTracker address Zookeeper received " + e + ". Can not reconnect to zookeeper service for " + getZKString() + ". Bailing out.");
        // Any other ZooKeeper error ends the search with null instead of retrying.
        return null;
    } catch (InvalidProtocolBufferException e) {
      LOG.info("Not a valid ProtoBuf in JobTrackerWatcher.findJobTrackerAddr(): " + getZKString());
    }

      if(isInfoEnabled) {
        LOG.info("Retrying to connect ZooKeeper Attempt# " + attempts + " Current ZooKeeper Server: " + getZKString());
      }

      attempts++;
      try {
        // After n failures the sleep is 2n seconds while 2n is at most 30, so attempt 3 sleeps
        // 6000 ms and attempt 15 sleeps 30000 ms; from attempt 16 on it is TIMEOUT, 30000 ms.
        if(attempts * 2 > 30) { // throttle the # of connect attempts to max 30 secs wait b/w each calls
          Thread.sleep(TIMEOUT);
        } else {
          Thread.sleep(attempts*2*1000);
        }
      } catch(InterruptedException ie) {
        // The interrupt flag is restored before returning null, so callers can still see it.
        Thread.currentThread().interrupt();
        break;
      }
    }
    return null;
  }

  @Override
  public void process(WatchedEvent event) {
    String path = event.getPath();
    
    if(LOG.isDebugEnabled()) {
      LOG.debug("Process path: " + path + ". Event state: " + event.getState() +
          ". Event type: " + event.getType());
    }

    // Only SyncConnected releases connect(); other events are only logged at debug level.
    if(event.getState() == Watcher.Event.KeeperState.SyncConnected) {
        lock.countDown();
    }
  }
}
