/*
 * Turns one node metric message into a NODE row, a list of named numeric counters and a list of
 * name/value event pairs. Every public data method first requires the message's attributes
 * section: without it prepareTransactions and prepareEvents return empty lists,
 * getMetricAttributes returns null and executeDBOperations logs and returns. The insert also needs
 * a node ID in those attributes and a final metric section, and its cluster column falls back to
 * getClusterId from MetricRepoBase when the message names no cluster. Counters and events are
 * built in a fixed order, each entry added only when its field is set, and returning the lists
 * leaves all database work to executeDBOperations.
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

public class NodeMetricRepo extends MetricRepoBase implements MetricRepo {
	private static final Logger LOG = Logger.getLogger(NodeMetricRepo.class);
	/**
	 * Placeholders in order: node id taken from the attributes section, hostname, host id, cluster
	 * id.
	 */
	private static final String NODE_INSERT_SQL =  
			"insert into metrics.NODE (NODE_ID, HOSTNAME, HOSTID, CLUSTER_ID) " +
			"values(?, ?, ?, ?)";
	
	/**
	 * Set once by the constructor and only read afterwards; each method derives its output from
	 * this message alone.
	 */
	private ClusterMetricsProto.NodeMetric nodeMetric;
	
	public NodeMetricRepo(ClusterMetricsProto.NodeMetric nMetric){
		this.nodeMetric = nMetric;
	}

	@Override
	public List<ClusterMetricsProto.Counters> prepareTransactions() {
		// Built fresh on each call, so the caller may modify the returned list.
		List<ClusterMetricsProto.Counters> metricTransactions = new ArrayList<ClusterMetricsProto.Counters>();
		// Without the attributes section no counter is reported, even when individual counter
		// fields are set.
		if(this.nodeMetric.hasMetricAttrs()){
			// Each counter gets a literal name chosen here, for example the load-one field is
			// reported as LOAD1PERCENT, and entries follow this line order: a message with only
			// memory used 2048 and CPU idle 90 yields MEMORYUSED=2048 followed by CPUIDLE=90.
			if(this.nodeMetric.hasCpuUptime()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("CPUUPTIME").setCounterValue(this.nodeMetric.getCpuUptime()).build());}
			if(this.nodeMetric.hasMemoryUsed()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("MEMORYUSED").setCounterValue(this.nodeMetric.getMemoryUsed()).build());}
			if(this.nodeMetric.hasCpuIdle()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("CPUIDLE").setCounterValue(this.nodeMetric.getCpuIdle()).build());}
			if(this.nodeMetric.hasReadOps()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("READOPS").setCounterValue(this.nodeMetric.getReadOps()).build());}
			if(this.nodeMetric.hasReadKBytes()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("READKBYTES").setCounterValue(this.nodeMetric.getReadKBytes()).build());}
			if(this.nodeMetric.hasWriteOps()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("WRITEOPS").setCounterValue(this.nodeMetric.getWriteOps()).build());}
			if(this.nodeMetric.hasWriteKBytes()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("WRITEKBYTES").setCounterValue(this.nodeMetric.getWriteKBytes()).build());}
			if(this.nodeMetric.hasBytesIn()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("BYTESIN").setCounterValue(this.nodeMetric.getBytesIn()).build());}
			if(this.nodeMetric.hasBytesOut()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("BYTESOUT").setCounterValue(this.nodeMetric.getBytesOut()).build());}
			if(this.nodeMetric.hasServerUsedSizeMB()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("SERVUSEDSIZEMB").setCounterValue(this.nodeMetric.getServerUsedSizeMB()).build());}
			if(this.nodeMetric.hasServerAvailableSizeMB()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("SERVAVAILSIZEMB").setCounterValue(this.nodeMetric.getServerAvailableSizeMB()).build());}
			if(this.nodeMetric.hasRpcCount()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("RPCCOUNT").setCounterValue(this.nodeMetric.getRpcCount()).build());}
			if(this.nodeMetric.hasRpcInBytes()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("RPCINBYTES").setCounterValue(this.nodeMetric.getRpcInBytes()).build());}
			if(this.nodeMetric.hasRpcOutBytes()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("RPCOUTBYTES").setCounterValue(this.nodeMetric.getRpcOutBytes()).build());}
			if(this.nodeMetric.hasCpuNice()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("CPUNICE").setCounterValue(this.nodeMetric.getCpuNice()).build());}
			if(this.nodeMetric.hasCpuSystem()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("CPUSYSTEM").setCounterValue(this.nodeMetric.getCpuSystem()).build());}
			if(this.nodeMetric.hasCpuUser()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("CPUUSER").setCounterValue(this.nodeMetric.getCpuUser()).build());}
			if(this.nodeMetric.hasMemoryCached()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("MEMORYCACHED").setCounterValue(this.nodeMetric.getMemoryCached()).build());}
			if(this.nodeMetric.hasMemoryShared()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("MEMORYSHARED").setCounterValue(this.nodeMetric.getMemoryShared()).build());}
			if(this.nodeMetric.hasMemoryBuffers()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("MEMORYBUFFERS").setCounterValue(this.nodeMetric.getMemoryBuffers()).build());}
			if(this.nodeMetric.hasSwapFree()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("SWAPFREE").setCounterValue(this.nodeMetric.getSwapFree()).build());}
			if(this.nodeMetric.hasPktsIn()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("PKTSIN").setCounterValue(this.nodeMetric.getPktsIn()).build());}
			if(this.nodeMetric.hasPktsOut()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("PKTSOUT").setCounterValue(this.nodeMetric.getPktsOut()).build());}
			if(this.nodeMetric.hasLoadOnePerc()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("LOAD1PERCENT").setCounterValue(this.nodeMetric.getLoadOnePerc()).build());}
			if(this.nodeMetric.hasLoadFivePerc()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("LOAD5PERCENT").setCounterValue(this.nodeMetric.getLoadFivePerc()).build());}
			if(this.nodeMetric.hasLoadFifteenPerc()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("LOAD15PERCENT").setCounterValue(this.nodeMetric.getLoadFifteenPerc()).build());}
			if(this.nodeMetric.hasProcRun()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("PROCRUN").setCounterValue(this.nodeMetric.getProcRun()).build());}
			if(this.nodeMetric.hasTtmapused()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("TTMAPUSED").setCounterValue(this.nodeMetric.getTtmapused()).build());}
			if(this.nodeMetric.hasTtreduceused()){metricTransactions.add(ClusterMetricsProto.Counters.newBuilder().setCounterName("TTREDUCEUSED").setCounterValue(this.nodeMetric.getTtreduceused()).build());}
		}
		
		return metricTransactions;
	}

	@Override
	public ClusterMetricsProto.MetricAttributes getMetricAttributes() {
		// Returns null rather than a default instance, so callers must check before use.
		if(this.nodeMetric.hasMetricAttrs()){
			return this.nodeMetric.getMetricAttrs();
		}
		return null;
	}

	@Override
	public MetricType getMetricType() {
		return MetricRepo.MetricType.NODE;
	}

	@Override
	public void executeDBOperations(Connection dbConnection)
			throws SQLException {
		// Missing attributes are logged as an error and the method returns normally; the caller
		// receives no exception and no row is written.
		if(!this.nodeMetric.hasMetricAttrs()){
			LOG.error("Missing Node Metric Attributes. Node data won't be inserted");
			return;
		}
		ClusterMetricsProto.MetricAttributes metricAttrs = this.nodeMetric.getMetricAttrs(); 
		// The node id is required because it fills NODE_ID; without it nothing is inserted.
		if(!metricAttrs.hasNodeId()){
			LOG.error("Node ID is missing from request. Node data won't be inserted");
			return;
		}
		
		// Prepared before the final-metric check, so when no final metric is present the statement
		// is simply closed again without running.
		PreparedStatement nodeInsertPrepStmt = dbConnection.prepareStatement(NODE_INSERT_SQL);
		try{
			// Only a final metric produces a NODE row; counters and events are handled elsewhere.
			if(this.nodeMetric.hasFinalMetric()){
				ClusterMetricsProto.NodeMetric.FinalMetric nFinalMetric = this.nodeMetric.getFinalMetric();
				nodeInsertPrepStmt.setString(1, metricAttrs.getNodeId());
				
				// Hostname and host ID are bound as NULL when absent.
				if(nFinalMetric.hasHostname()){nodeInsertPrepStmt.setString(2, nFinalMetric.getHostname());}
				else { nodeInsertPrepStmt.setNull(2, Types.VARCHAR); }
				
				if(nFinalMetric.hasHostid()){nodeInsertPrepStmt.setString(3, nFinalMetric.getHostid());}
				else { nodeInsertPrepStmt.setNull(3, Types.VARCHAR); }
				
				// An empty cluster string counts as absent: a message with cluster "" gets the
				// value from getClusterId, while a message with a non-empty cluster keeps its own
				// value.
				if(nFinalMetric.hasCluster() && !nFinalMetric.getCluster().isEmpty()){
					nodeInsertPrepStmt.setString(4, nFinalMetric.getCluster());
				}
				else {
					nodeInsertPrepStmt.setString(4, getClusterId());
				}
				
				try{
					nodeInsertPrepStmt.executeUpdate();
				}catch(SQLException e){
					// A duplicate key (1062) means the row is already there and is ignored; any
					// other failure is logged and rethrown to the caller.
					if(e.getErrorCode() != 1062){// duplicate entries are not logged
						LOG.error("Exception while trying to insert Node data: ", e);
						throw e;
					}					
				}
				
			}
		}finally{
			// Runs on every path, including the rethrown error and the duplicate that is ignored.
			nodeInsertPrepStmt.close();
		}
		
	}

	@Override
	public List<ClusterMetricsProto.Pair> prepareEvents() {
		// Built fresh on each call and returned empty when either required section is missing.
		List<ClusterMetricsProto.Pair> events = new ArrayList<ClusterMetricsProto.Pair>();
		
		// Both the event and attributes sections must be present, matching the attributes
		// requirement of the other methods.
		if(this.nodeMetric.hasEventMetric() && this.nodeMetric.hasMetricAttrs()){
			ClusterMetricsProto.NodeMetric.EventMetric nEventMetric = this.nodeMetric.getEventMetric();
			
			
			// Each event value is converted to a decimal or boolean string: a CPU count of 8
			// becomes CPUCOUNT "8", and a root-full flag set to true becomes ROOTFULLSTATUS
			// "true".
			if(nEventMetric.hasDiskCount()){
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("DISKCOUNT").setValue(Integer.toString(nEventMetric.getDiskCount())).build());
			}
			if(nEventMetric.hasCpuCount()){
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("CPUCOUNT").setValue(Integer.toString(nEventMetric.getCpuCount())).build());
			}
			if(nEventMetric.hasTotalMB()){
				// The total memory field is reported under the name TOTALMEMORY and converted with
				// Long, since it is a long field.
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("TOTALMEMORY").setValue(Long.toString(nEventMetric.getTotalMB())).build());
			}
			if(nEventMetric.hasRootFull()){
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("ROOTFULLSTATUS").setValue(Boolean.toString(nEventMetric.getRootFull())).build());
			}
			if(nEventMetric.hasOptMaprFull()){
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("MAPRFULLSTATUS").setValue(Boolean.toString(nEventMetric.getOptMaprFull())).build());
			}
			if(nEventMetric.hasCorePresent()){
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("COREPRESENTSTATUS").setValue(Boolean.toString(nEventMetric.getCorePresent())).build());
			}
			if(nEventMetric.hasNicCount()){
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("TOTALNICS").setValue(Integer.toString(nEventMetric.getNicCount())).build());
			}
			if(nEventMetric.hasFaileddisks()){
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("FAILEDDISKS").setValue(Integer.toString(nEventMetric.getFaileddisks())).build());
			}			
			if(nEventMetric.hasMaprdiskCount()){
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("MAPRDISKCOUNT").setValue(Integer.toString(nEventMetric.getMaprdiskCount())).build());
			}
			if(nEventMetric.hasServerCapacitySizeMB()){
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("SERVCAPACITYSIZEMB").setValue(Long.toString(nEventMetric.getServerCapacitySizeMB())).build());
			}
			
			// Swap total and both slot counts are converted through Long like total memory,
			// whatever their range.
			if(nEventMetric.hasSwapTotal()){
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("SWAPTOTAL").setValue(Long.toString(nEventMetric.getSwapTotal())).build());
			}
			if(nEventMetric.hasTtmapslots()){
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("TTMAPSLOTS").setValue(Long.toString(nEventMetric.getTtmapslots())).build());
			}
			if(nEventMetric.hasTtreduceslots()){
				events.add(ClusterMetricsProto.Pair.newBuilder().setName("TTREDUCESLOTS").setValue(Long.toString(nEventMetric.getTtreduceslots())).build());
			}
			
			// Pairs prebuilt in the message are appended unchanged after the fixed-name entries:
			// configured services, running, failed and stopped services, then alarms. Their names
			// come from the message itself, so they may repeat or match a fixed name.
			events.addAll(nEventMetric.getConfServiceList());
			events.addAll(nEventMetric.getRunningServiceList());
			events.addAll(nEventMetric.getServiceFailedList());
			events.addAll(nEventMetric.getServiceStoppedList());
			events.addAll(nEventMetric.getAlarmsList());
		}
		return events;
	}

}
