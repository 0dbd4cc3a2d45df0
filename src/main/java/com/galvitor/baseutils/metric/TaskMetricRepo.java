/*
 * Turns one task metric message into writes to the task table and at most one status event; it
 * never contributes counters. executeDBOperations inserts the task row, treating a duplicate as no
 * error, and then always runs an update by task id that fills columns still null and replaces the
 * status when a new one is given. The insert must come before the update so that a first report
 * creates the row the update matches. Both statements are closed in finally blocks whether or not
 * the write fails.
 */
package com.galvitor.baseutils.metric;

import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Counters;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.MetricAttributes;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Pair;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.TaskMetric;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TaskMetricRepo extends MetricRepoBase implements MetricRepo {
    private static final Logger LOG = Logger.getLogger(TaskMetricRepo.class);
    /**
     * The five placeholders are bound by executeDBOperations in column order, with status and
     * start time bound as NULL when absent.
     */
    private static final String taskInsertSQL = "insert into metrics.TASK (TASK_ID, JOB_ID, TYPE, STATUS, " +
            "TIME_STARTED) values(?, ?, ?, ?, ?)";
    /**
     * IFNULL keeps the first non-null value of each column but STATUS, which takes the latest
     * status reported. A bound NULL leaves the column untouched.
     */
    private static final String taskUpdateSQL =
            "update metrics.TASK set SUCCESS_ATTEMPT_ID = IFNULL(SUCCESS_ATTEMPT_ID, ?), INPUT_SPLIT_LOCATIONS = " +
                    "IFNULL(INPUT_SPLIT_LOCATIONS, ?), INPUT_SPLIT_INFO = IFNULL(INPUT_SPLIT_INFO, ?), " +
                    "STATUS = IFNULL(?, STATUS), TIME_STARTED = IFNULL(TIME_STARTED, ?), " +
                    "TIME_FINISHED = IFNULL(TIME_FINISHED, ?) WHERE TASK_ID = ?";
    /**
     * The message given to the constructor and read by every method.
     */
    private TaskMetric taskMetric;

    public TaskMetricRepo(TaskMetric taskMetric) {
        this.taskMetric = taskMetric;
    }

    @Override
    public List<Counters> prepareTransactions() {
        // Task reports supply no counters, so a new empty list is returned on every call.
        return new ArrayList<Counters>();
    }

    @Override
    public MetricAttributes getMetricAttributes() {
        // Returns null rather than an empty object when the message has no attributes.
        if (taskMetric.hasAttributes()) {
            return taskMetric.getAttributes();
        }
        return null;
    }

    @Override
    public MetricType getMetricType() {
        return MetricType.TASK;
    }

    @Override
    public void executeDBOperations(Connection dbConnection) throws SQLException {
        // Nothing is written unless the message has a final metric.
        if (taskMetric.hasFinalMetric()) {
            TaskMetric.FinalMetric tFinalMetric = taskMetric.getFinalMetric();
            String taskId = tFinalMetric.getId();

            PreparedStatement taskInsertPrepStmt = dbConnection.prepareStatement(taskInsertSQL);
            try {
                taskInsertPrepStmt.setString(1, taskId);
                // Job id and type are bound without a presence check, unlike status and start
                // time.
                taskInsertPrepStmt.setString(2, tFinalMetric.getJobId());
                taskInsertPrepStmt.setString(3, tFinalMetric.getType());
                if (tFinalMetric.hasStatus()) {
                    taskInsertPrepStmt.setString(4, tFinalMetric.getStatus());
                } else {
                    taskInsertPrepStmt.setNull(4, Types.CHAR);
                }
                // Start time is also bound in the update, so a row that already existed with no
                // start time gets one there.
                if (tFinalMetric.hasStartTime()) {
                    taskInsertPrepStmt.setLong(5, tFinalMetric.getStartTime());
                } else {
                    taskInsertPrepStmt.setNull(5, Types.BIGINT);
                }
                // A duplicate insert is ignored so that a repeated report of the same task still
                // reaches the update; other errors are logged and rethrown.
                try {
                    taskInsertPrepStmt.executeUpdate();
                } catch (SQLException e) {
                    // 1062: duplicate entry, the row already exists
                    if (e.getErrorCode() != 1062) {
                        LOG.error("Exception while trying to insert Task: ", e);
                        throw e;
                    }
                }
            }
            finally {
                taskInsertPrepStmt.close();
            }

            // Unlike the attempt update, this one runs unconditionally: a report carrying only the
            // id binds six NULLs, and IFNULL then leaves every column as it was.
            PreparedStatement taskUpdatePrepStmt = dbConnection.prepareStatement(taskUpdateSQL);
            try {
                if (tFinalMetric.hasSuccessTaskAttemptId()) {
                    taskUpdatePrepStmt.setString(1, tFinalMetric.getSuccessTaskAttemptId());
                } else {
                    taskUpdatePrepStmt.setNull(1, Types.CHAR);
                }
                if (tFinalMetric.hasInputSplitLocations()) {
                    taskUpdatePrepStmt.setString(2, tFinalMetric.getInputSplitLocations());
                } else {
                    taskUpdatePrepStmt.setNull(2, Types.CHAR);
                }
                if (tFinalMetric.hasInputSplitInfo()) {
                    taskUpdatePrepStmt.setString(3, tFinalMetric.getInputSplitInfo());
                } else {
                    taskUpdatePrepStmt.setNull(3, Types.CHAR);
                }
                if (tFinalMetric.hasStatus()) {
                    taskUpdatePrepStmt.setString(4, tFinalMetric.getStatus());
                } else {
                    taskUpdatePrepStmt.setNull(4, Types.CHAR);
                }
                if (tFinalMetric.hasStartTime()) {
                    taskUpdatePrepStmt.setLong(5, tFinalMetric.getStartTime());
                } else {
                    taskUpdatePrepStmt.setNull(5, Types.BIGINT);
                }
                if (tFinalMetric.hasEndTime()) {
                    taskUpdatePrepStmt.setLong(6, tFinalMetric.getEndTime());
                } else {
                    taskUpdatePrepStmt.setNull(6, Types.BIGINT);
                }
                // The task id is the WHERE key, so the update changes at most the rows with this
                // id.
                taskUpdatePrepStmt.setString(7, taskId);
                try {
                    taskUpdatePrepStmt.executeUpdate();
                } catch (SQLException e) {
                    // The same duplicate code tolerated at insert is ignored here too; any other
                    // error propagates after logging.
                    if (e.getErrorCode() != 1062) {
                        LOG.error("Exception while trying to update Task: ", e);
                        throw e;
                    }
                }
            }
            finally{
                taskUpdatePrepStmt.close();
            }
        }
    }

    @Override
    public List<Pair> prepareEvents() {
        List<Pair> events = new ArrayList<Pair>();
        // Both an event metric and attributes are required, otherwise the list is empty.
        if (taskMetric.hasEventMetric() && taskMetric.hasAttributes()) {
            TaskMetric.EventMetric taEventMetric = taskMetric.getEventMetric();
            if (taEventMetric.hasStatus()) {
                // At most one event, named TSTATUS, is produced per message.
                events.add(Pair.newBuilder().setName("TSTATUS").setValue(taEventMetric.getStatus()).build());
            }
        }
        return events;
    }
}
