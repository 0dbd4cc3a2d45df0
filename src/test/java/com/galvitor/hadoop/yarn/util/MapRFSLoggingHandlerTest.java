/*
 * Checks that MapRFSLoggingHandler keeps container logs in per-host directories found through a
 * configured glob. The write path fills the glob's wildcard with the local canonical host name and
 * appends the container's relative path. The application lookup returns a match on every host, and
 * the container lookup resolves to the single existing directory or throws YarnRuntimeException.
 * The test also checks the exact command string that the handler builds for a container's standard
 * output.
 */
package com.galvitor.hadoop.yarn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.exceptions.YarnRuntimeException;
import org.apache.hadoop.yarn.util.TaskLogUtil;
import org.junit.Test;

import com.galvitor.baseutils.BaseUtilsHelper;
import com.galvitor.fs.MapRFileSystem;

public class MapRFSLoggingHandlerTest {

  @Test
  public void logDirsOnTheClusterPerHostApplicationAndContainer() throws Exception {
    // The nanoTime suffix gives each run a fresh root, so directories from earlier runs cannot add
    // to the count checked further down.
    String logs = "/yarnlogs-" + System.nanoTime();
    Configuration conf = TaskLogUtil.getConf();
    conf.set("fs.maprfs.impl", MapRFileSystem.class.getName());
    conf.set("fs.defaultFS", "maprfs:///");
    // The wildcard stands for the host, so the write path for this host becomes logs + "/" + host
    // + "/containerlogs".
    conf.set("yarn.dfs-logging.dir-glob", logs + "/*/containerlogs");
    MapRFSLoggingHandler handler = new MapRFSLoggingHandler();

    String host = InetAddress.getLocalHost().getCanonicalHostName();
    Path forWrite = handler.getLogDirForWrite("application_1_0001/container_1_0001_01_000001");
    assertEquals(logs + "/" + host + "/containerlogs/application_1_0001/container_1_0001_01_000001",
        forWrite.toString());

    ApplicationId app = ApplicationId.newInstance(1, 1);
    ContainerId container = ContainerId.newContainerId(ApplicationAttemptId.newInstance(app, 1), 1);
    FileSystem fs = FileSystem.get(conf);
    fs.mkdirs(forWrite);
    // A second host with the same application directory makes two matches for the application:
    // this host's, created as the parent of forWrite, and this one.
    fs.mkdirs(new Path(logs + "/otherhost/containerlogs/" + app));
    assertEquals(2, handler.getLogDir(app).length);
    // ContainerId for attempt 1, id 1 prints as container_1_0001_01_000001, and toUri().getPath()
    // drops the scheme so it can match the schemeless forWrite.
    assertEquals(forWrite.toString(), handler.getLogDir(container).toUri().getPath());
    try {
      // Container 2 has a directory on no host, so the lookup must throw.
      handler.getLogDir(ContainerId.newContainerId(ApplicationAttemptId.newInstance(app, 1), 2));
      fail("no dir for that container");
    } catch (YarnRuntimeException expected) {
    }
    assertEquals(BaseUtilsHelper.getPathToMaprHome() + "/bin/maprcp - /logs/stdout -autoflush 1>/dev/null 2>/dev/null",
        handler.getStdOutCommand("/logs/stdout"));
  }
}
