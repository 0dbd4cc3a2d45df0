/*
 * Maps one job metric message onto the metrics tables and hands its counters and status pairs back
 * to the caller. executeDBOperations does nothing unless the message carries a final metric. When
 * it does, it inserts the job row (a duplicate is tolerated), fills start and finish times only
 * where they are still NULL, then batch-inserts the job's attributes, closing each statement in
 * its own finally block. prepareTransactions, prepareEvents and getMetricAttributes each require
 * the message's attributes section and otherwise yield an empty list or null. The cluster column
 * is filled from getClusterId, inherited from MetricRepoBase.
 */
package com.galvitor.baseutils.metric;

import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class JobMetricRepo extends MetricRepoBase implements MetricRepo {
	private static final Logger LOG = Logger.getLogger(JobMetricRepo.class);
	/**
	 * Placeholders in order: job id, name, parent job id, submitting user, submit time, cluster
	 * id; executeDBOperations binds them by these positions.
	 */
	private static final String JOB_INSERT_SQL = 
			"insert into metrics.JOB (JOB_ID, JOB_NAME, PARENT_JOB_ID, USER_SUBMITTED, TIME_SUBMITTED, CLUSTER_ID) "+ 
			"values(?, ?, ?, ?, ?, ?)";
	/**
	 * IFNULL keeps a time already stored and only fills a NULL one, so the first non-null value
	 * wins: a stored start of 100 stays 100 when a later message sends 200, while a NULL start
	 * becomes 200; binding NULL leaves the column as it was.
	 */
	private static final String JOB_UPDATE_SQL =
			"update metrics.JOB set TIME_STARTED = IFNULL(TIME_STARTED, ?), TIME_FINISHED = IFNULL(TIME_FINISHED, ?) " +
			"WHERE JOB_ID = ?";
	/**
	 * ATTR_ID is left to the column default, so each executed batch entry becomes a new row
	 * holding one name/value pair for the job.
	 */
	private static final String JOB_ATTR_INSERT_SQL =
			"insert into metrics.JOB_ATTRIBUTES (ATTR_ID, JOB_ID, ATTR_NAME, ATTR_VALUE) "+ 
			"values(default, ?, ?, ?)";
	
	/**
	 * Set once by the constructor and only read afterwards; every method derives its result from
	 * this message.
	 */
	private ClusterMetricsProto.JobMetric jobMetric;
	
	public JobMetricRepo(ClusterMetricsProto.JobMetric jMetric){
		this.jobMetric = jMetric;
	}

	@Override
	public List<ClusterMetricsProto.Counters> prepareTransactions() {
		List<ClusterMetricsProto.Counters> metricTransactions = new ArrayList<ClusterMetricsProto.Counters>();
		// With attributes present, the message's own time-based counters list is returned in place
		// of the fresh empty list; without them the caller gets the empty list.
		if(this.jobMetric.hasAttributes()){
			metricTransactions = this.jobMetric.getTimeBasedCountersList();
		}
		return metricTransactions;
	}
	
	@Override
	public ClusterMetricsProto.MetricAttributes getMetricAttributes(){
		// Returns null rather than a default instance, so callers must check before use.
		if(this.jobMetric.hasAttributes()){
			return this.jobMetric.getAttributes();
		}
		return null;
	}

	@Override
	public MetricType getMetricType() {
		return MetricRepo.MetricType.JOB;
	}

	@Override
	public void executeDBOperations(Connection dbConnection)
			throws SQLException {
		String jobId;
		
		// A missing or closed connection is logged and skipped without throwing, so the caller
		// sees no error and nothing is written.
		if(dbConnection == null || dbConnection.isClosed()){
            LOG.error("DBConnection is null or closed. No Job Metric related DB operation will be performed");
            return;
        }
		
		// Only a final metric triggers database work; a message without one leaves all three
		// tables untouched.
		if(this.jobMetric.hasFinalMetric()){
			ClusterMetricsProto.JobMetric.FinalMetric jFinalMetric = this.jobMetric.getFinalMetric();
			jobId = jFinalMetric.getId();
			
			PreparedStatement jobInsertPrepStmt = dbConnection.prepareStatement(JOB_INSERT_SQL);
			try{
				jobInsertPrepStmt.setString(1, jobId);
				// Each absent optional field is bound as a typed SQL NULL, so the column is empty
				// rather than holding the proto default value.
				if(jFinalMetric.hasName()){ jobInsertPrepStmt.setString(2, jFinalMetric.getName()); }					
				else { jobInsertPrepStmt.setNull(2, Types.VARCHAR); }
				if(jFinalMetric.hasParentJobId()){ jobInsertPrepStmt.setString(3, jFinalMetric.getParentJobId()); }					
				else { jobInsertPrepStmt.setNull(3, Types.VARCHAR); }
				if(jFinalMetric.hasUser()){ jobInsertPrepStmt.setString(4, jFinalMetric.getUser()); }					
				else { jobInsertPrepStmt.setNull(4, Types.VARCHAR); }
				if(jFinalMetric.hasSubmitTime()){ jobInsertPrepStmt.setLong(5, jFinalMetric.getSubmitTime()); }					
				else { jobInsertPrepStmt.setNull(5, Types.BIGINT); }
				
				jobInsertPrepStmt.setString(6, getClusterId());
				
				try{ 
					jobInsertPrepStmt.executeUpdate(); 
				}
				catch(SQLException e){
					// A duplicate-entry failure means the job row already exists, for example when
					// a final metric arrives twice; it is swallowed so the update below can still
					// fill missing times. Any other error propagates, and the finally block still
					// closes the statement.
					if(e.getErrorCode() != 1062){ // avoid failure only if duplicate entry.
						throw e;
					}
				}
			}finally{
				jobInsertPrepStmt.close();
			}
			
			// Runs even when the insert hit a duplicate, which lets a later message supply a start
			// or finish time that an earlier one lacked.
			PreparedStatement jobUpdatePrepStmt = dbConnection.prepareStatement(JOB_UPDATE_SQL);
			try{
				if(jFinalMetric.hasStartTime()){ jobUpdatePrepStmt.setLong(1, jFinalMetric.getStartTime()); }
				else { jobUpdatePrepStmt.setNull(1, Types.BIGINT); }
				if(jFinalMetric.hasFinishTime()){ jobUpdatePrepStmt.setLong(2, jFinalMetric.getFinishTime()); }
				else { jobUpdatePrepStmt.setNull(2, Types.BIGINT); }
				jobUpdatePrepStmt.setString(3, jobId);
				
				try{
					jobUpdatePrepStmt.executeUpdate();					
				}
				catch(SQLException e){					
					LOG.error("Exception while trying to update Job data", e);
					throw e;
				}
			}
			finally{
				jobUpdatePrepStmt.close();
			}
			
			// Called on every final metric, including when the job row already existed.
			insertJobAttributes(dbConnection, jFinalMetric);
		}
		
	}
	
	private void insertJobAttributes(Connection dbConnection, ClusterMetricsProto.JobMetric.FinalMetric jFinalMetric) throws SQLException{
		PreparedStatement jobAttrInsertPrepStmt = dbConnection.prepareStatement(JOB_ATTR_INSERT_SQL);
		try{

			// Bound once: JDBC keeps parameter values across addBatch, so every batched row reuses
			// this job id and only the name and value change.
			jobAttrInsertPrepStmt.setString(1, jFinalMetric.getId());
			
			if(jFinalMetric.hasMapTasksCount()){
				jobAttrInsertPrepStmt.setString(2, "MAP_TASK_COUNT");
				// The value column is bound as a long for the counts and input size, and as a
				// string for priority, groups, labels and counter values are bound as long again.
				jobAttrInsertPrepStmt.setLong(3, jFinalMetric.getMapTasksCount());
				jobAttrInsertPrepStmt.addBatch();
			}
			
			if(jFinalMetric.hasReduceTasksCount()){
				jobAttrInsertPrepStmt.setString(2, "REDUCE_TASK_COUNT");
				jobAttrInsertPrepStmt.setLong(3, jFinalMetric.getReduceTasksCount());
				jobAttrInsertPrepStmt.addBatch();
			}
			
			if(jFinalMetric.hasInputSize()){
				jobAttrInsertPrepStmt.setString(2, "INPUT_SIZE");
				jobAttrInsertPrepStmt.setLong(3, jFinalMetric.getInputSize());
				jobAttrInsertPrepStmt.addBatch();
			}
			
			if(jFinalMetric.hasPriority()){
				jobAttrInsertPrepStmt.setString(2, "PRIORITY");
				jobAttrInsertPrepStmt.setString(3, jFinalMetric.getPriority());
				jobAttrInsertPrepStmt.addBatch();
			}
			
			// Each group becomes its own GROUP row, and labels below work the same way, so one job
			// can have several rows with the same attribute name.
			for(String group : jFinalMetric.getGroupList()){
				jobAttrInsertPrepStmt.setString(2, "GROUP");
				jobAttrInsertPrepStmt.setString(3, group);
				jobAttrInsertPrepStmt.addBatch();
			}
            
			for(String label : jFinalMetric.getLabelList()){
                      jobAttrInsertPrepStmt.setString(2, "LABEL");
                      jobAttrInsertPrepStmt.setString(3, label);
                      jobAttrInsertPrepStmt.addBatch();
              }
			

			// The counter's own name becomes the attribute name, so these rows are not limited to
			// the fixed names above.
			for(ClusterMetricsProto.Counters counter : jFinalMetric.getSummarizedCountersList()){
				jobAttrInsertPrepStmt.setString(2, counter.getCounterName());
				jobAttrInsertPrepStmt.setLong(3, counter.getCounterValue());
				jobAttrInsertPrepStmt.addBatch();
			}
			
			// All queued rows are sent in one batch; a failure propagates to the caller after the
			// finally block closes the statement.
			jobAttrInsertPrepStmt.executeBatch();
		}finally{
			jobAttrInsertPrepStmt.close();
		}
	}

	@Override
	public List<ClusterMetricsProto.Pair> prepareEvents() {
		List<ClusterMetricsProto.Pair> events = new ArrayList<ClusterMetricsProto.Pair>();
		// Both the event and attributes sections are required; absent event fields are skipped, so
		// the list can be empty even when both are present.
		if(this.jobMetric.hasEventMetric() && this.jobMetric.hasAttributes()){
			ClusterMetricsProto.JobMetric.EventMetric jEventMetric = this.jobMetric.getEventMetric();  
			if(jEventMetric.hasStatus()){events.add(ClusterMetricsProto.Pair.newBuilder().setName("STATUS").setValue(jEventMetric.getStatus()).build());}
			if(jEventMetric.hasPriority()){events.add(ClusterMetricsProto.Pair.newBuilder().setName("PRIORITY").setValue(jEventMetric.getPriority()).build());}
			if(jEventMetric.hasFailureInfo()){events.add(ClusterMetricsProto.Pair.newBuilder().setName("FAILINFO").setValue(jEventMetric.getFailureInfo()).build());}
			if(jEventMetric.hasSchedulingInfo()){events.add(ClusterMetricsProto.Pair.newBuilder().setName("SCHEDINFO").setValue(jEventMetric.getSchedulingInfo()).build());}
		}
		return events;
	}

	
}
