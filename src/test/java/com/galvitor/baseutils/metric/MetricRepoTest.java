package com.galvitor.baseutils.metric;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Counters;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.JobMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.MetricAttributes;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.NodeMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Pair;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.TaskAttemptMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.TaskMetric;

/**
 * The repos against the MariaDB server and schema that .ci/run sets up; METRICS_DB_URL,
 * METRICS_DB_USER and METRICS_DB_PASSWORD point elsewhere.
 */
public class MetricRepoTest {
  private static final MetricAttributes ATTRS = MetricAttributes.newBuilder().setNodeId("node_1").build();
  private Connection db;

  @Before
  public void connect() throws SQLException {
    db = DriverManager.getConnection(setting("METRICS_DB_URL", "jdbc:mariadb://127.0.0.1:3306/metrics"),
        setting("METRICS_DB_USER", "metrics"), setting("METRICS_DB_PASSWORD", "metrics"));
  }

  @After
  public void close() throws SQLException {
    db.close();
  }

  @Test
  public void jobRowIsInsertedOnceAndLaterTimesFilled() throws Exception {
    clear("JOB", "JOB_ID", "job_1");
    clear("JOB_ATTRIBUTES", "JOB_ID", "job_1");
    JobMetricRepo repo = new JobMetricRepo(JobMetric.newBuilder().setFinalMetric(JobMetric.FinalMetric.newBuilder()
        .setId("job_1").setName("sort").setUser("alice").setSubmitTime(100).setStartTime(110)
        .setMapTasksCount(4).addGroup("g").addSummarizedCounters(counter("BYTES", 7))).build());
    repo.setClusterId("c1");
    // a later report of the same job: its insert hits the key and is ignored, the update fills only empty times
    report(repo, new JobMetricRepo(JobMetric.newBuilder().setFinalMetric(JobMetric.FinalMetric.newBuilder()
        .setId("job_1").setName("other").setStartTime(999).setFinishTime(120)).build()));

    assertEquals(Arrays.asList("sort", null, "alice", "100", "110", "120", "c1"), select("select JOB_NAME, "
        + "PARENT_JOB_ID, USER_SUBMITTED, TIME_SUBMITTED, TIME_STARTED, TIME_FINISHED, CLUSTER_ID from metrics.JOB "
        + "where JOB_ID = ?", "job_1"));
    assertEquals(Arrays.asList("MAP_TASK_COUNT", "4", "GROUP", "g", "BYTES", "7"),
        select("select ATTR_NAME, ATTR_VALUE from metrics.JOB_ATTRIBUTES where JOB_ID = ? order by ATTR_ID", "job_1"));
  }

  @Test
  public void jobCountersAndEvents() {
    JobMetricRepo repo = new JobMetricRepo(JobMetric.newBuilder().setAttributes(ATTRS)
        .addTimeBasedCounters(counter("MAPS_DONE", 2))
        .setEventMetric(JobMetric.EventMetric.newBuilder().setStatus("RUNNING").setFailureInfo("none")).build());
    assertHandsBack(repo, Arrays.asList("MAPS_DONE=2"), "STATUS=RUNNING", "FAILINFO=none");
  }

  @Test
  public void nodeRowIsInsertedOnce() throws Exception {
    clear("NODE", "NODE_ID", "node_1");
    NodeMetricRepo repo = new NodeMetricRepo(NodeMetric.newBuilder().setMetricAttrs(ATTRS)
        .setFinalMetric(NodeMetric.FinalMetric.newBuilder().setHostname("h1").setHostid("id1").setCluster("")).build());
    repo.setClusterId("c1");
    report(repo, new NodeMetricRepo(NodeMetric.newBuilder().setMetricAttrs(ATTRS)
        .setFinalMetric(NodeMetric.FinalMetric.newBuilder().setHostname("h2").setHostid("id2").setCluster("c2")).build()));

    assertEquals(Arrays.asList("h1", "id1", "c1"),
        select("select HOSTNAME, HOSTID, CLUSTER_ID from metrics.NODE where NODE_ID = ?", "node_1"));

    clear("NODE", "NODE_ID", "node_2");
    report(new NodeMetricRepo(NodeMetric.newBuilder().setMetricAttrs(MetricAttributes.newBuilder().setNodeId("node_2"))
        .setFinalMetric(NodeMetric.FinalMetric.newBuilder().setCluster("c2")).build()));
    assertEquals("no hostname or host id", Arrays.asList(null, null, "c2"),
        select("select HOSTNAME, HOSTID, CLUSTER_ID from metrics.NODE where NODE_ID = ?", "node_2"));
  }

  @Test
  public void nodeCountersAndEvents() {
    NodeMetricRepo repo = new NodeMetricRepo(NodeMetric.newBuilder().setMetricAttrs(ATTRS).setCpuIdle(90).setPktsOut(5)
        .setEventMetric(NodeMetric.EventMetric.newBuilder().setDiskCount(3).setRootFull(false).setSwapTotal(2048)
            .addAlarms(Pair.newBuilder().setName("DISK_FAILURE").setValue("sdb"))).build());
    assertHandsBack(repo, Arrays.asList("CPUIDLE=90", "PKTSOUT=5"),
        "DISKCOUNT=3", "ROOTFULLSTATUS=false", "SWAPTOTAL=2048", "DISK_FAILURE=sdb");
  }

  @Test
  public void taskAttemptRowIsInsertedOnceAndLaterTimesFilled() throws Exception {
    clear("TASK_ATTEMPT", "TASK_ATTEMPT_ID", "attempt_1");
    report(new TaskAttemptMetricRepo(TaskAttemptMetric.newBuilder().setFinalMetric(TaskAttemptMetric.FinalMetric
        .newBuilder().setId("attempt_1").setTaskId("task_1").setType("MAP").setStartTime(10).setHost("h1")
        .setLogLocation("/logs").setState("RUNNING")).build()),
        new TaskAttemptMetricRepo(TaskAttemptMetric.newBuilder().setFinalMetric(TaskAttemptMetric.FinalMetric
        .newBuilder().setId("attempt_1").setHost("h2").setShuffleFinished(20).setSortFinished(30).setFinishTime(40)
        .setState("SUCCEEDED")).build()));

    assertEquals(Arrays.asList("task_1", "MAP", "10", "20", "30", "40", "h1", "/logs", "SUCCEEDED"), select("select "
        + "TASK_ID, TYPE, TIME_STARTED, SHUFFLE_FINISHED, SORT_FINISHED, TIME_FINISHED, HOST, LOG_LOCATION, STATUS "
        + "from metrics.TASK_ATTEMPT where TASK_ATTEMPT_ID = ?", "attempt_1"));
  }

  @Test
  public void taskAttemptCountersAndEvents() {
    TaskAttemptMetricRepo repo = new TaskAttemptMetricRepo(TaskAttemptMetric.newBuilder().setAttributes(ATTRS)
        .setProgressPercent(42.7f).addCounters(counter("SPILLS", 3))
        .setEventMetric(TaskAttemptMetric.EventMetric.newBuilder().addDiagnosticInfo("d0").addDiagnosticInfo("d1")
            .setState("FAILED").setStateString("map > sort")).build());
    assertHandsBack(repo, Arrays.asList("PROGRESS=42", "SPILLS=3"),
        "DIAGINFO0=d0", "DIAGINFO1=d1", "STATE=FAILED", "STATESTRING=map > sort");
  }

  @Test
  public void taskRowIsInsertedOnceAndLaterTimesFilled() throws Exception {
    clear("TASK", "TASK_ID", "task_1");
    report(new TaskMetricRepo(TaskMetric.newBuilder().setFinalMetric(TaskMetric.FinalMetric.newBuilder()
        .setId("task_1").setJobId("job_1").setType("MAP").setStatus("RUNNING").setStartTime(10)).build()),
        new TaskMetricRepo(TaskMetric.newBuilder().setFinalMetric(TaskMetric.FinalMetric.newBuilder()
        .setId("task_1").setJobId("job_2").setStatus("SUCCEEDED").setStartTime(99).setEndTime(50)
        .setSuccessTaskAttemptId("attempt_1").setInputSplitLocations("h1,h2").setInputSplitInfo("split0")).build()));

    assertEquals(Arrays.asList("job_1", "MAP", "SUCCEEDED", "10", "50", "attempt_1", "h1,h2", "split0"), select("select "
        + "JOB_ID, TYPE, STATUS, TIME_STARTED, TIME_FINISHED, SUCCESS_ATTEMPT_ID, INPUT_SPLIT_LOCATIONS, "
        + "INPUT_SPLIT_INFO from metrics.TASK where TASK_ID = ?", "task_1"));
  }

  @Test
  public void taskHasNoCountersAndAStatusEvent() {
    TaskMetricRepo repo = new TaskMetricRepo(TaskMetric.newBuilder().setAttributes(ATTRS)
        .setEventMetric(TaskMetric.EventMetric.newBuilder().setStatus("SUCCEEDED")).build());
    assertHandsBack(repo, Collections.<String>emptyList(), "TSTATUS=SUCCEEDED");
  }

  private static String setting(String name, String otherwise) {
    String value = System.getenv(name);
    return value != null ? value : otherwise;
  }

  private static Counters counter(String name, long value) {
    return Counters.newBuilder().setCounterName(name).setCounterValue(value).build();
  }

  /** The repo hands back these counters and these events, each as NAME=value. */
  private static void assertHandsBack(MetricRepo repo, List<String> counters, String... events) {
    assertEquals(counters, repo.prepareTransactions().stream()
        .map(c -> c.getCounterName() + "=" + c.getCounterValue()).collect(Collectors.toList()));
    assertEquals(Arrays.asList(events),
        repo.prepareEvents().stream().map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.toList()));
  }

  /** Writes the reports of the same id in turn, as the caller would. */
  private void report(MetricRepo... reports) throws SQLException {
    for (MetricRepo repo : reports) {
      repo.executeDBOperations(db);
    }
  }

  private void clear(String table, String key, String id) throws SQLException {
    try (PreparedStatement st = db.prepareStatement("delete from metrics." + table + " where " + key + " = ?")) {
      st.setString(1, id);
      st.executeUpdate();
    }
  }

  /** Every column of every row the query finds, as strings (null for SQL NULL). */
  private List<String> select(String sql, String id) throws SQLException {
    List<String> values = new ArrayList<String>();
    try (PreparedStatement st = db.prepareStatement(sql)) {
      st.setString(1, id);
      ResultSet rows = st.executeQuery();
      while (rows.next()) {
        for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
          values.add(rows.getString(i));
        }
      }
    }
    return values;
  }
}
