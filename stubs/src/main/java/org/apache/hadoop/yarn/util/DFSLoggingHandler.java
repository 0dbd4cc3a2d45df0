/*
 * Stand-in for a class of the Hadoop fork the code was written for (Apache YARN has no such
 * class): decides where container logs go on a distributed file system.
 */
package org.apache.hadoop.yarn.util;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ContainerId;

public abstract class DFSLoggingHandler {

  /** Shell text that sends a container's stdout to filePath. */
  public abstract String getStdOutCommand(String filePath);

  /** Shell text that sends a container's stderr to stderrFile. */
  public abstract String getStdErrCommand(String stderrFile);

  public abstract Path getLogDirForWrite(String relativeContainerLogDir) throws IOException;

  public abstract Path[] getLogDir(ApplicationId applicationId) throws IOException;

  public abstract Path getLogDir(ContainerId containerId) throws IOException;
}
