package com.galvitor.baseutils.metric;

/**
 * Base of the metric repositories: holds the id of the cluster the metrics come from, which the
 * caller sets and the repos store in CLUSTER_ID.
 */
public abstract class MetricRepoBase {
	/**
	 * Null until the caller sets it.
	 */
	private String clusterId;

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}
}
