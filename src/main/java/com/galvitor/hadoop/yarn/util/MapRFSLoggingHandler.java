package com.galvitor.hadoop.yarn.util;

import com.galvitor.baseutils.BaseUtilsHelper;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.exceptions.YarnRuntimeException;
import org.apache.hadoop.yarn.util.DFSLoggingHandler;
import org.apache.hadoop.yarn.util.TaskLogUtil;

/**
 * Logging handler for MapRFS based Logging
 * Logs are stored per application and container on every node manager
 * under a directory inside mapr volume, found via a configured glob
 * in which the host part is "*"
 */
public class MapRFSLoggingHandler extends DFSLoggingHandler {

    private final static String MAPR_INSTALL_DIR = BaseUtilsHelper.getPathToMaprHome();
    private FileSystem fs;

    /*Local volume to write logs to*/
    private Path localVolumeLogPath;

    private Path globPath;

    public MapRFSLoggingHandler () {
        try {
            fs = FileSystem.get(TaskLogUtil.getConf());
        } catch (IOException io) {
            throw new YarnRuntimeException(io);
        }
        String glob = TaskLogUtil.getPropertyValue("yarn.dfs-logging.dir-glob");
        // Reads keep the raw glob so logs from all hosts are found, while writes go under this
        // host's path alone.
        this.globPath = new Path(glob);
        String hostRegex = "*";
        // String.replace swaps every "*" in the glob for this host, not just the host part, so a
        // glob with other wildcards yields a path with those filled in too.
        String hostPath = glob.replace(hostRegex, BaseUtilsHelper.getMapRHostName());
        this.localVolumeLogPath = new Path(hostPath);
    }

    /**
     * Get command to write output of the container to MapRFS
     * @param filePath path where the container's stdout/stderr are redirected to
     * @return the command to be executed by container which takes care of
     * streaming contents of stdout/stderr to appropriate logs file on maprfs
     */
    @Override
    public String getStdOutCommand(String filePath) {
        Path parent = new Path(filePath).getParent();
        // The filePath argument is handed to maprcp after "-", which streams stdin into that file
        // with autoflush; its own output is discarded.
        return MAPR_INSTALL_DIR + "/bin/maprcp - "
                + filePath + " -autoflush 1>/dev/null 2>/dev/null";
    }

    @Override
    public String getStdErrCommand (String stderrFile) {
        // No cmd reqd to separate stderr
        return "";
    }

    /**
     * Get the path where logs should be written for this container. Called once per container
     * @param relativeContainerLogDir relative container log dir
     * @return path where Container needs to write logs
     * @throws IOException while determining path
     */
    @Override
    public Path getLogDirForWrite(String relativeContainerLogDir) throws IOException {
        // Plain string join, so a leading "/" on the relative dir gives a double separator in the
        // path.
        return new Path (this.localVolumeLogPath.toString() + "/" + relativeContainerLogDir);
    }

    /**
     * Get path where logs are stored in MapRFS for a particular application
     *
     * @return the matching log directories
     */
    @Override
    public Path[] getLogDir(ApplicationId applicationId) throws IOException {
        return globSearch(applicationId.toString());
    }

    /**
     * Get path where logs are stored in MapRFS for a particular container
     *
     * @return the first matching log directory
     */
    @Override
    public Path getLogDir(ContainerId containerId) throws IOException {
        ApplicationId applicationId =
                containerId.getApplicationAttemptId().getApplicationId();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(applicationId.toString());
        stringBuilder.append(Path.SEPARATOR);
        stringBuilder.append(containerId.toString());
        // The glob is "<glob>/<appId>/<containerId>"; if several hosts match, only the first path
        // is used.
        Path[] paths = globSearch(stringBuilder.toString());
        if (paths == null || paths.length == 0) {
            throw new YarnRuntimeException("Log dir not present for container: " + containerId);
        }
        return paths[0];
    }

    private Path[] globSearch(String suffix) throws IOException {
        Path finalGlobPath = new Path(this.globPath, suffix);
        FileStatus[] globStatus = fs.globStatus(finalGlobPath);
        // globStatus may return null when nothing matches; callers check for both null and empty.
        return FileUtil.stat2Paths(globStatus);
    }

}
