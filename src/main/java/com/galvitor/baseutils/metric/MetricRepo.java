package com.galvitor.baseutils.metric;

import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * One reported metric: the rows it writes through JDBC, and the counters ("transactions") and
 * name/value events it hands back to the caller.
 */
public interface MetricRepo {
	/**
	 * The kind of entity a metric describes.
	 */
	public enum MetricType {
		JOB, NODE, TASK, TASKATTEMPT
	}

	public List<ClusterMetricsProto.Counters> prepareTransactions();

	/** The reporter's attributes, or null if the metric carries none. */
	public ClusterMetricsProto.MetricAttributes getMetricAttributes();

	public MetricType getMetricType();

	/** Writes the metric's rows on the caller's connection; the caller commits. */
	public void executeDBOperations(Connection dbConnection) throws SQLException;

	public List<ClusterMetricsProto.Pair> prepareEvents();
}
