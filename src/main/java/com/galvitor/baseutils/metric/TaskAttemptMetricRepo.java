/*
 * Turns one task-attempt metric message into database writes, counter entries and event name/value
 * pairs. executeDBOperations first inserts the attempt row and then updates the same row by
 * attempt id; the insert has to run first so that the update finds a row to match, and a duplicate
 * insert is tolerated so that repeat reports still reach the update. prepareTransactions and
 * prepareEvents return data only when the message has attributes, and otherwise return empty
 * lists. Every method reads the single message stored at construction.
 */
package com.galvitor.baseutils.metric;

import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Counters;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.MetricAttributes;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Pair;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.TaskAttemptMetric;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TaskAttemptMetricRepo extends MetricRepoBase implements MetricRepo {
    private static final Logger LOG = Logger.getLogger(TaskAttemptMetricRepo.class);
    /**
     * Its seven placeholders are bound in column order by executeDBOperations, and any field
     * missing from the message is bound as SQL NULL.
     */
    private static final String insertTaskAtSQL =
            "insert into metrics.TASK_ATTEMPT (TASK_ATTEMPT_ID, TASK_ID, TYPE, TIME_STARTED, HOST, LOG_LOCATION, STATUS)" +
                " values(?, ?, ?, ?, ?, ?, ?)";
    /**
     * Each IFNULL keeps a column's first non-null value, so a later report cannot overwrite it,
     * except STATUS, which takes the latest state reported. A null parameter leaves the column as
     * it was.
     */
    private static final String updateTaskAtSQL =
            "update metrics.TASK_ATTEMPT set SHUFFLE_FINISHED = IFNULL(SHUFFLE_FINISHED, ?), SORT_FINISHED = " +
                    "IFNULL(SORT_FINISHED,?), TIME_FINISHED = IFNULL(TIME_FINISHED, ?), STATUS = IFNULL(?, STATUS) " +
                    "WHERE TASK_ATTEMPT_ID = ?";
    /**
     * The message given to the constructor; every method below reads it and none modifies it.
     */
    private TaskAttemptMetric taskAMetric;

    public TaskAttemptMetricRepo (TaskAttemptMetric taskAMetric) {
        this.taskAMetric = taskAMetric;
    }

    @Override
    public List<Counters> prepareTransactions() {
        List<Counters> metricTransactions = new ArrayList<Counters>();

        // Without attributes no counters are returned at all, even if the message carries some, so
        // the list stays empty.
        if (taskAMetric.hasAttributes()) {
            if (taskAMetric.hasProgressPercent()) {
                // If the progress value has a fraction, the cast to long truncates it toward zero,
                // so a progress of 42.7 is reported as counter PROGRESS with value 42.
                metricTransactions.add(Counters.newBuilder()
                        .setCounterName("PROGRESS")
                        .setCounterValue((long) taskAMetric.getProgressPercent())
                        .build());
            }
            // Counters from the message follow PROGRESS in their original order.
            metricTransactions.addAll(taskAMetric.getCountersList());
        }
        return metricTransactions;
    }

    @Override
    public MetricAttributes getMetricAttributes() {
        // Callers get null rather than an empty attributes object when the message has none.
        if (taskAMetric.hasAttributes()) {
            return taskAMetric.getAttributes();
        }
        return null;
    }

    @Override
    public MetricType getMetricType() {
        return MetricType.TASKATTEMPT;
    }

    @Override
    public void executeDBOperations(Connection dbConnection) throws SQLException {
        // Without a final metric nothing is written; only event or counter data may be present
        // then.
        if (taskAMetric.hasFinalMetric()) {
            TaskAttemptMetric.FinalMetric taFinalMetric = taskAMetric.getFinalMetric();
            // The attempt id and task id are read without a presence check, unlike the five
            // optional columns bound below.
            String taskAttemptId = taFinalMetric.getId();
            String taskId = taFinalMetric.getTaskId();

            PreparedStatement taskAttInsertPrepStmt =
                    dbConnection.prepareStatement(insertTaskAtSQL);

            try {
                taskAttInsertPrepStmt.setString(1, taskAttemptId);
                taskAttInsertPrepStmt.setString(2, taskId);
                if (taFinalMetric.hasType()) {
                    taskAttInsertPrepStmt.setString(3, taFinalMetric.getType());
                } else {
                    taskAttInsertPrepStmt.setNull(3, Types.CHAR);
                }
                if (taFinalMetric.hasStartTime()) {
                    taskAttInsertPrepStmt.setLong(4, taFinalMetric.getStartTime());
                } else {
                    taskAttInsertPrepStmt.setNull(4, Types.BIGINT);
                }
                if (taFinalMetric.hasHost()) {
                    taskAttInsertPrepStmt.setString(5, taFinalMetric.getHost());
                } else {
                    taskAttInsertPrepStmt.setNull(5, Types.CHAR);
                }
                if (taFinalMetric.hasLogLocation()) {
                    taskAttInsertPrepStmt.setString(6, taFinalMetric.getLogLocation());
                } else {
                    taskAttInsertPrepStmt.setNull(6, Types.CHAR);
                }
                if (taFinalMetric.hasState()) {
                    taskAttInsertPrepStmt.setString(7, taFinalMetric.getState());
                } else {
                    taskAttInsertPrepStmt.setNull(7, Types.CHAR);
                }
                // Only the duplicate error is swallowed, so re-reporting an attempt that already
                // has a row falls through to the update; any other failure is logged and rethrown.
                try {
                    taskAttInsertPrepStmt.executeUpdate();
                } catch (SQLException e) {
                    // 1062: duplicate entry, the row already exists
                    if (e.getErrorCode() != 1062) {
                        LOG.error("Exception while trying to insert TaskAttempt: ", e);
                        throw e;
                    }
                }
            } finally {
                // Closing in finally releases the statement even when the rethrown exception
                // leaves the method.
                taskAttInsertPrepStmt.close();
            }

            PreparedStatement taskAttUpdatePrepStmt =
                    dbConnection.prepareStatement(updateTaskAtSQL);
            try {
                // Set when at least one of the four updatable fields is present; a report carrying
                // only type and host inserts the row but issues no update.
                boolean isUpdateNeeded = false;
                if (taFinalMetric.hasShuffleFinished()) {
                    isUpdateNeeded = true;
                    taskAttUpdatePrepStmt.setLong(1, taFinalMetric.getShuffleFinished());
                } else {
                    taskAttUpdatePrepStmt.setNull(1, Types.BIGINT);
                }
                if (taFinalMetric.hasSortFinished()) {
                    isUpdateNeeded = true;
                    taskAttUpdatePrepStmt.setLong(2, taFinalMetric.getSortFinished());
                } else {
                    taskAttUpdatePrepStmt.setNull(2, Types.BIGINT);
                }
                if (taFinalMetric.hasFinishTime()) {
                    isUpdateNeeded = true;
                    taskAttUpdatePrepStmt.setLong(3, taFinalMetric.getFinishTime());
                } else {
                    taskAttUpdatePrepStmt.setNull(3, Types.BIGINT);
                }
                // State is written both at insert and here, so a later state replaces an earlier
                // one.
                if (taFinalMetric.hasState()) {
                    isUpdateNeeded = true;
                    taskAttUpdatePrepStmt.setString(4, taFinalMetric.getState());
                } else {
                    taskAttUpdatePrepStmt.setNull(4, Types.CHAR);
                }
                // The attempt id is bound only here because the statement runs only on this path.
                if (isUpdateNeeded) {
                    taskAttUpdatePrepStmt.setString(5, taskAttemptId);
                    try {
                        taskAttUpdatePrepStmt.executeUpdate();
                    } catch (SQLException e) {
                        // The same duplicate code tolerated at insert is tolerated here as well.
                        if (e.getErrorCode() != 1062) {
                            LOG.error("Exception while trying to update TaskAttempt: ", e);
                            throw e;
                        }
                    }
                }
            } finally {
                taskAttUpdatePrepStmt.close();
            }
        }
    }

    @Override
    public List<Pair> prepareEvents() {
        List<Pair> events = new ArrayList<Pair>();
        // Events need both an event metric and attributes; either one missing yields an empty
        // list.
        if (taskAMetric.hasEventMetric() && taskAMetric.hasAttributes()) {
            TaskAttemptMetric.EventMetric taEventMetric = taskAMetric.getEventMetric();
            int i = 0;
            for (String diagnosticInfo : taEventMetric.getDiagnosticInfoList()) {
                // The post-increment numbers names from zero in list order, so three diagnostics
                // become DIAGINFO0, DIAGINFO1 and DIAGINFO2.
                events.add(Pair.newBuilder().setName("DIAGINFO" + i++).setValue(diagnosticInfo).build());
            }
            // STATE and then STATESTRING follow the diagnostics, each added only when the message
            // sets it.
            if (taEventMetric.hasState()) {
                events.add(Pair.newBuilder().setName("STATE").setValue(taEventMetric.getState()).build());
            }
            if (taEventMetric.hasStateString()) {
                events.add(Pair.newBuilder().setName("STATESTRING")
                        .setValue(taEventMetric.getStateString()).build());
            }
        }
        return events;
    }
}
