/*
 * Implements a Hadoop FileSystem on top of per-cluster native clients (MapRClientImpl). A typical
 * call resolves its Path to a cluster through the static ClusterConf, gets a cached client from
 * lookupClient, and passes it an ErrorValue. A code of 136 retries with the returned trailpath up
 * to MAX_CLUSTERS_CROSSED times, and the final code is mapped to Hadoop exceptions. Clients live
 * in a static table shared by all instances, or in a per-instance one when cluster names are not
 * unique. initConfig does one-time process setup and counts instances for BackgroundWork.
 * initialize or the cluster-name constructor must run first, because lookupClient calls checkOpen.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.Errno;
import com.galvitor.fs.jni.GatewaySource;
import com.galvitor.fs.jni.IPPort;
import com.galvitor.fs.jni.MapRClientInitParams;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRUserInfo;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Fileserver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.FsConstants;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.PathId;
import org.apache.hadoop.fs.UnsupportedFileSystemException;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Progressable;

/**
 * Constants used unqualified here, such as ChunkSizeBit, CompressBit, DefaultChunkSize,
 * DefaultCLDBPort and MAX_CLUSTERS_CROSSED, come from the implemented MapRConstants interface.
 * Each instance holds its own working directory, user info and glob pinning. Cluster
 * configuration, the shared client table, client parameters and the instance count are static, so
 * all instances in the class loader share them.
 */
public class MapRFileSystem extends FileSystem implements MapRConstants
{
	static {
		// The static block runs once when the class is loaded, before any constructor. So
		// ShimLoader.load() and enableSymlinks() have already run by the time any instance talks
		// to a client.
		ShimLoader.load();
		enableSymlinks(); // enable symlinks
	}

	private final static Log LOG = LogFactory.getLog(MapRFileSystem.class);

	/**
	 * Used only through isFidString, which calls matches(), so the whole string must fit the
	 * pattern: three runs of digits joined as in 2049.35.131122.
	 */
	private final static Pattern FID_PATTERN = Pattern.compile("[0-9]+.[0-9]+.[0-9]+");
	/**
	 * Splits on a literal dot; getMountPathFid uses it to break "2049.35.131122" into the three
	 * parts 2049, 35 and 131122.
	 */
	private final static Pattern FID_SPLITTER = Pattern.compile("\\.");

	/**
	 * Set by initConfig from the URI given to initialize or the constructor, and null before that.
	 * While it is null, lookupClient(Path) resolves against the path's own URI, and getScheme
	 * cannot be used.
	 */
	private URI uri = null;
	/**
	 * Default cluster for calls that take no path or get an empty cluster argument: FID calls,
	 * volume links, snapshots, and getStatus with no path. It is set from the resolved URI in
	 * initConfig, by the cluster-name constructor, or by the first lookupClient while it is still
	 * null.
	 */
	private String clusterName = null;
	/**
	 * When true, clients go in the static clusterTable keyed by cluster name. When false, they go
	 * in this instance's localClusterTable, so two instances can hold different clients under one
	 * name. Reset from fs.mapr.impl.clustername.unique (default true) each time
	 * getClustersfromConfObject runs.
	 */
	private Boolean clusterNameUnique = true;
	/**
	 * Per-instance list returned by getClusterList; getClustersfromConfObject and close clear it
	 * under its own monitor.
	 */
	private List<ClusterConf.ClusterEntry> localClusterList = new ArrayList<ClusterConf.ClusterEntry>();
	/**
	 * Per-instance client cache used in place of clusterTable when clusterNameUnique is false;
	 * cleared on reconfiguration and on close.
	 */
	private Map<String, ClusterData> localClusterTable = new HashMap<String, ClusterData>();

	/**
	 * Working directory, also returned as the home directory. Built by adjustWorkingDir and used
	 * by makeAbsolute to resolve relative paths before their names reach a client.
	 */
	private Path workingDir;
	/**
	 * Default block size for create and mkdirs overloads that take none. initConfig replaces it
	 * from configuration and rejects values that are not multiples of 64K.
	 */
	private long chunkSize = DefaultChunkSize;
	/**
	 * True when fs.mapr.block.size or dfs.blocksize supplied a non-negative value;
	 * shouldUseDefaultBlockSize turns it into the mask passed to the client.
	 */
	private boolean chunkSizePresentInConf_ = false;

	/**
	 * Identity sent with most client calls. It holds the short user name from construction, and
	 * lookupClient fills in the numeric IDs from a cluster while it is incomplete.
	 */
	private MapRUserInfo userInfo = null;

	/**
	 * Wrapper around one native client. The same object is handed out for lookups of its cluster
	 * name while it stays in a table, and to all instances when that table is the static one.
	 */
	private class ClusterData
	{
		public MapRClientImpl client;

		public ClusterData(MapRClientImpl client)
		{
			this.client = client;
		}
	}

	/**
	 * Shared cluster registry; instances register and resolve cluster entries through it, passing
	 * themselves as the first argument.
	 */
	private static ClusterConf clusterConf = new ClusterConf();
	/**
	 * Static client cache keyed by cluster name; it also serves as the lock that guards it,
	 * including the cluster-name constructor's check.
	 */
	private static Map<String, ClusterData> clusterTable = new HashMap<String, ClusterData>();

	/**
	 * Number of instances that went through initConfig and have not closed; guarded by the class
	 * monitor. Going from 0 to 1 starts BackgroundWork, and returning to 0 closes it.
	 */
	private static Integer numInstances = 0;
	/**
	 * Set by initConfig after the one-time process setup. Later instances skip that block, so
	 * their configuration does not change the client parameters.
	 */
	private static Boolean initialized = false;
	/**
	 * Read from fs.mapr.disable.namecache during the one-time setup and passed to each client
	 * created in lookupClient.
	 */
	private static boolean disableNameCache_ = false;
	/**
	 * Created by the first constructor call and filled from the first configuration to reach
	 * initConfig. Passed to each client that lookupClient builds.
	 */
	private static MapRClientInitParams clientInitParams;

	/**
	 * Non-null only while globStatus runs. During that time lookupClient(Path) returns this client
	 * without resolving the path, so the lookups made while expanding the pattern go to one
	 * cluster.
	 */
	private ClusterData globStatClusterData = null;
	/**
	 * Authority of the glob pattern while globStatus runs. getMapRFileStatus and listMapRStatus
	 * use it for paths that carry no authority, so the statuses returned keep the pattern's
	 * authority.
	 */
	private String globStatAuth = null;

	/**
	 * Set by initialize and by the cluster-name constructor, cleared by close. checkOpen rejects
	 * calls while it is false, and close uses it to decrement numInstances only once.
	 */
	private boolean fileSystemOpen = false;

	/**
	 * Holds the table attributes, access entries and identifier returned by getTableAttr.
	 */
	public static class TableProperties
	{
		private Dbserver.TableAces aces;
		private Dbserver.TableAttr attr;
		private byte[] uuid;

		/**
		 * Stores the references as given; the uuid array is kept, not copied, so getUuid hands
		 * callers that same array.
		 */
		TableProperties(Dbserver.TableAttr attr, Dbserver.TableAces aces, byte[] uuid)
		{
			this.aces = aces;
			this.attr = attr;
			this.uuid = uuid;
		}

		public Dbserver.TableAttr getAttr() {
			return attr;
		}

		public Dbserver.TableAces getAces() {
			return aces;
		}

		public byte[] getUuid() {
			return uuid;
		}
	}


	/**
	 * Builds userInfo from the Hadoop user: the current user's short name when available, else the
	 * login user's. Impersonation is flagged when both are known and their short names differ. For
	 * example, login "svc" acting as current "alice" gives user "alice" with impersonation set.
	 */
	private void InitializeUserInfo() throws IOException {
		UserGroupInformation loginUser = null;
		UserGroupInformation currentUser = null;
		String user = null;
		boolean impersonating = false;

		try
		{
			// getLoginUser is called first. If it throws, neither user is set and the catch
			// rethrows. If only getCurrentUser fails, the login user remains as the fallback.
			loginUser = UserGroupInformation.getLoginUser();
			currentUser = UserGroupInformation.getCurrentUser();
			if (!currentUser.getShortUserName().equals(loginUser.getShortUserName()) )
			   {
				   impersonating = true;
				   LOG.info("User " + loginUser.getShortUserName() + " is impersonating user " + currentUser.getShortUserName());
			   }
        }
		catch(IOException e){ // carry on as long as atleast one of currentUser,loginUser are set
			LOG.error("Exception while trying to get currentUser", e);
			if (currentUser == null && loginUser == null) {
				LOG.error("No current user of login user found");
				throw new IOException(e);
			}
		}

        // Use current user if set, use loginUser if not
        if (currentUser != null){
            user = currentUser.getShortUserName();
        }
        else {
            user = loginUser.getShortUserName();
        }

        // Only the name is set here; lookupClient fills in the numeric IDs later through
        // GetUserInfo on the first cluster reached.
        userInfo = new MapRUserInfo(user);
        userInfo.SetImpersonationStatus(impersonating);
	}

	/**
	 * clientInitParams is static. The first instance creates the shared object, and only the first
	 * initConfig copies configuration into it.
	 */
	public MapRFileSystem() throws IOException {
		// Only the first constructor call allocates the shared parameters, and initConfig fills
		// them once. This constructor leaves fileSystemOpen false, so initialize must be called
		// before any operation reaches lookupClient.
		if (clientInitParams == null)
			clientInitParams = new MapRClientInitParams();

		// Fetch FS user info
		InitializeUserInfo();
	}

	public MapRFileSystem(String cName, String[] cldbLocations) throws IOException
	{
		synchronized(clusterTable) {
			if (! clusterTable.containsKey(cName)) {
				// clusterName is assigned here only when the entry is new; otherwise initConfig
				// sets it later from the URI.
				clusterConf.updateClusterEntry(this, cName, cldbLocations);
				clusterName = cName;
			}
		}

		if (clientInitParams == null)
			clientInitParams = new MapRClientInitParams();

		// Fetch FS user info
		InitializeUserInfo();

		// setConf must come before initConfig, which reads its settings through getConf().
		setConf(new Configuration());
		try
		{
			URI uri = new URI("maprfs", cName, "/", null, null);
			initConfig(uri);
		}
		catch (URISyntaxException uriException)
		{
			throw new IOException("Could not build URI for cluster: " + cName);
		}
		// Working directory comes from fs.mapr.working.dir, or is /user/<name>/ when that key is
		// unset.
		workingDir = adjustWorkingDir(getConf().get("fs.mapr.working.dir"));
		this.fileSystemOpen = true;
	}

	private Path adjustWorkingDir(String workingDirStr) {
		UserGroupInformation currentUser = null;
		String currentUserName;

		try
		{
			// The current Hadoop user is read again here, so under impersonation the working
			// directory follows the current user rather than the name saved in userInfo.
			currentUser = UserGroupInformation.getCurrentUser();
		}
		catch(IOException e){
			LOG.error("Exception while trying to get currentUser", e);
		}
		if (currentUser!= null) {
			currentUserName = currentUser.getShortUserName();
		}
		else {
			// Falls back to the name captured at construction when the current user cannot be
			// read.
			currentUserName = userInfo.userName;
		}

		if (workingDirStr == null || workingDirStr.isEmpty())
		{
		   if (currentUserName != null)
		   {
			  workingDirStr = "/user/" + currentUserName + "/";
 		   }
		   else
		      workingDirStr = "/";
		}
		else
		{
			// Without a user name, $USERNAME cannot be filled in, so the configured string is
			// dropped and the root is used.
			if (currentUserName != null)
					workingDirStr = workingDirStr.replaceAll("\\$USERNAME", currentUserName);
			else
					workingDirStr = "/";

			if (! workingDirStr.endsWith("/"))
					workingDirStr += "/";

			// A string that cannot be parsed as a URI is logged and used unchanged.
			try {
		      URI modifiedURI = new URI(workingDirStr);
					if (modifiedURI.getScheme() == null) {
						workingDirStr = "maprfs:///" + workingDirStr;
					}
			}
			catch(URISyntaxException e) {
					LOG.error("Exception while trying to parse working directory " + workingDirStr, e);
			}
		}

		return new Path(workingDirStr);
	}

	/**
	 * Standard Hadoop entry point. super.initialize sets up statistics for the scheme, and setConf
	 * must come before initConfig because initConfig reads getConf(). The instance is marked open
	 * last, so a failure in initConfig leaves it closed.
	 */
	public void initialize(URI name, Configuration conf) throws IOException
	{
		super.initialize(name, conf);
		setConf(conf);

		initConfig(name);

		 workingDir =  adjustWorkingDir(conf.get("fs.mapr.working.dir"));
		 this.fileSystemOpen = true;

	}

	/**
	 * Copies client tuning from configuration into the static clientInitParams; initConfig calls
	 * it once per process. The thread count defaults to 8 with aggregated writes and 64 without,
	 * and a zero or negative value falls back to that default. For example, fs.mapr.threads=0 with
	 * aggregation on yields 8.
	 */
	private void InitializeClientInitParamsFromConf(Configuration conf) {
		clientInitParams.aggregateWrites = conf.getBoolean("fs.mapr.aggregate.writes", true);
		clientInitParams.numWriters = conf.getInt("fs.mapr.threads", clientInitParams.aggregateWrites ? 8 : 64);
		if (clientInitParams.numWriters <= 0) {
			clientInitParams.numWriters = clientInitParams.aggregateWrites ? 8 : 64;
		}

		// Each default is stored first so that conf.getInt falls back to it when the key is unset.
		clientInitParams.tabletLruLimitKB = 0;
		clientInitParams.tabletLruLimitKB = conf.getInt("fs.mapr.tabletlru.size.kb", clientInitParams.tabletLruLimitKB);
		clientInitParams.memPoolSize = 2560;
		clientInitParams.memPoolSize = conf.getInt("fs.mapr.shmpool.size", clientInitParams.memPoolSize);
		// Zero is accepted; only a negative pool size returns to 2560.
		if (clientInitParams.memPoolSize < 0) {
			clientInitParams.memPoolSize = 2560;
		}
		clientInitParams.allTrace = conf.get("fs.mapr.trace");
	    clientInitParams.slowOpsThreshold = 0;
	    clientInitParams.slowOpsThreshold =
	    		conf.getInt("fs.mapr.slowops.threshold", clientInitParams.slowOpsThreshold);
	    // The threshold is pushed to MapRClientImpl only when positive; zero or a negative value
	    // leaves its current setting.
	    if (clientInitParams.slowOpsThreshold > 0)
	    {
	    	MapRClientImpl.setSlowOpsThreshold(clientInitParams.slowOpsThreshold);
	    }

	    clientInitParams.disableLocalIO = conf.getBoolean("fs.mapr.io.remoteonly", false);
	    clientInitParams.rpcTimeout = conf.getInt("fs.mapr.rpc.timeout", 0);

		// The spoofed identity defaults to root with id 0. Negative ids are clamped to 0 before
		// initConfig passes them to initSpoofedUser.
		clientInitParams.spoofedUser = conf.get("hadoop.spoofed.user.username", "root");
		clientInitParams.spoofedUid = conf.getInt("hadoop.spoofed.user.uid", 0);
		if (clientInitParams.spoofedUid < 0) {
			clientInitParams.spoofedUid = 0;
		}
		clientInitParams.spoofedGroup = conf.get("hadoop.spoofed.user.groupname", "root");
		clientInitParams.spoofedGid = conf.getInt("hadoop.spoofed.user.gid", 0);
		if (clientInitParams.spoofedGid < 0) {
			clientInitParams.spoofedGid = 0;
		}

        clientInitParams.dbPutThresholdMB = conf.getInt("db.mapr.putbuffer.threshold.mb", 0);
        clientInitParams.dbPutThresholdSec = conf.getInt("db.mapr.putbuffer.threshold.sec", 0);
        clientInitParams.dbPutBufSize = conf.getInt("db.mapr.putbuffer.size", 0);
		clientInitParams.readBuffering = conf.getBoolean("fs.mapr.readbuffering", true);
        clientInitParams.blQueueSizeMB = conf.getInt("db.mapr.bulkload.queuesize.mb", 0);
        clientInitParams.blFlags = conf.getInt("db.mapr.bulkload.flags", 0);
	}

	/**
	 * Reads clusters described with HDFS-style nameservice keys and registers them in clusterConf.
	 * For dfs.nameservices=c1, dfs.ha.namenodes.c1=n1,n2 and
	 * dfs.namenode.rpc-address.c1.n1=h1:1234, cluster c1 is registered with address h1:1234. A
	 * node with no address key is skipped, and a cluster with no addresses is not registered.
	 * Returns at once when conf is null.
	 */
	private void getClustersfromConfObject(Configuration conf) {
	   String clusterListKey = "dfs.nameservices";
	   String cldbListPrefix = "dfs.ha.namenodes.";
	   String cldbAddressPrefix = "dfs.namenode.rpc-address.";
	   String clusterIsUnique = "fs.mapr.impl.clustername.unique";
	   String cldbAddress = null;

	        if (conf == null)
	             return;

		/* Clear the old tables if any. */
		synchronized(this.localClusterList) {
			this.localClusterList.clear();
		}
		synchronized(this.localClusterTable) {
			this.localClusterTable.clear();
		}

		// Read before the loop because it decides which client table each cluster's cached client
		// is removed from.
		this.clusterNameUnique = conf.getBoolean(clusterIsUnique, true);
		String[] clusterList = conf.getTrimmedStrings(clusterListKey);

		for (String cluster : clusterList) {
			Map<String, ClusterData> cTable = null;

			if (!this.clusterNameUnique)
				cTable = this.localClusterTable;
			else
				cTable = clusterTable;

			// Dropping any cached client for a listed cluster makes the next lookupClient build a
			// new one against the addresses read here.
			synchronized(cTable) {
				if (cTable.containsKey(cluster))
					cTable.remove(cluster);
			}

			String[] cldbList = conf.getTrimmedStrings(cldbListPrefix + cluster);
			ArrayList<String> cldbLocations = new ArrayList<String>();
			for (String cldb: cldbList) {
				cldbAddress = conf.getTrimmed(cldbAddressPrefix + cluster + "." + cldb);
				if (null != cldbAddress)
					cldbLocations.add(cldbAddress);
			}

			// updateClusterEntry receives the addresses in the order the node ids were listed.
			if (cldbLocations.size() > 0) {
					String[] cldbIps = new String[cldbLocations.size()];
					cldbIps = cldbLocations.toArray(cldbIps);
					clusterConf.updateClusterEntry(this, cluster, cldbIps);
			}
 		}
	}

	/**
	 * Reads the block size and, once per process, the client settings. It then reloads clusters
	 * from configuration, resolves the URI to a cluster, and counts the instance. The block size
	 * comes from fs.mapr.block.size, else dfs.blocksize, else DefaultChunkSize.
	 * dfs.blocksize=134217728 passes (2048 × 65536), while 100000 throws.
	 */
	private void initConfig(URI name) throws IOException
	{
		Configuration conf = getConf();
		if (conf != null)
		{
			chunkSize = conf.getLong("fs.mapr.block.size", -1);
			// A configured negative value, -1 included, counts as absent, the same as an unset
			// key.
			chunkSizePresentInConf_ = chunkSize >= 0;
	
			if (!chunkSizePresentInConf_) {
				chunkSize = conf.getLong("dfs.blocksize", -1);
	
				chunkSizePresentInConf_ = chunkSize >= 0;
	
				if (!chunkSizePresentInConf_)
					chunkSize = DefaultChunkSize;
			}
	
			// The multiple-of-64K rule applies to whichever source won, DefaultChunkSize included.
			if (0 != (chunkSize % (64 * 1024)))
			{
				throw new IOException("chunksize should be a multiple of 64K");
			}

			// First-instance setup sets the name-cache flag, client parameters, spoofed user,
			// write buffer pool and read buffering from this configuration only. initialized is
			// set last, so if initSpoofedUser fails the flag stays false and a later instance runs
			// the setup again.
			if(!initialized) {
				synchronized(initialized) {
					if(!initialized) {
					    if(conf != null) {
						   disableNameCache_ = conf.getBoolean("fs.mapr.disable.namecache", false);
				           InitializeClientInitParamsFromConf(conf);
					    }
					    if (0 != MapRClientImpl.initSpoofedUser(clientInitParams.spoofedUser, clientInitParams.spoofedUid, clientInitParams.spoofedGroup, clientInitParams.spoofedGid))
					    	throw new IOException("Failed to initialize spoofed user");
					    Inode.allocWriteBuffers(clientInitParams.memPoolSize);
					    MapRClientImpl.setReadBuffering(clientInitParams.readBuffering);
						initialized = true;
					}
				}
			}
		}
		// Runs on every initConfig, so each new instance reloads the nameservice clusters and
		// drops their cached clients, including clients other instances share through the static
		// table.
		getClustersfromConfObject(conf);
		if (name != null)
		{

			try {
				// A URI with a host keeps its authority. One without a host is rebuilt from its
				// scheme and path, and the cluster name comes from whichever entry getClusterByUri
				// returns.
				ClusterConf.ClusterEntry centry = clusterConf.getClusterByUri(this, name);
				clusterName = centry.getClusterName();
				if ( name.getHost() != null) {
				   uri = name;
				}
				else {
				    try {
					    uri = new URI(name.getScheme(), "", name.getPath(), null, null);
				    } catch (URISyntaxException uriException) {
					    throw new IOException("Could not build URI");
				    }
			    }
			} catch (IOException e) {
				if (LOG.isWarnEnabled())
					LOG.warn("Could not find any cluster, defaulting to localhost");
				ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByAddr(this, "127.0.0.1", DefaultCLDBPort);
				clusterName = centry.getClusterName();
				String authority = "127.0.0.1:7222";
				try {
					uri = new URI("maprfs", authority, "/", null, null);
				} catch (URISyntaxException uriException) {
					throw new IOException("Could not build URI");
				}
			}
		}

		// Counted under the class monitor so that only the first counted instance starts
		// BackgroundWork.
		synchronized(MapRFileSystem.class) {
			if(numInstances == 0) {
				BackgroundWork.init();
			}
			numInstances++;
		}
	}

	public PathId createPathId() {
		return new MapRPathId();
	}

	/**
	 * Clears the code and the redirect path before each client call, so a value left by a previous
	 * hop or call is not read as this call's result. fid is left as it was.
	 */
	private static void initError(ErrorValue err)
	{
		err.error = 0;
		err.trailpath = null;
	}

	/**
	 * Returns the client for a cluster entry, creating and caching it on first use. The table lock
	 * is held across creation, so concurrent callers for one name get the same client. Any
	 * creation failure becomes an IOException carrying only the message. A successful lookup also
	 * sets clusterName if it is unset, and fills in the user's numeric IDs from that cluster when
	 * they are missing.
	 */
	private ClusterData lookupClient(ClusterConf.ClusterEntry centry) throws IOException
	{
		checkOpen();

		// While globStatus runs, the pinned client is returned whatever centry names.
		if (globStatClusterData != null)
			return globStatClusterData;

		ClusterData retCluster = null;
		String cluster = centry.getClusterName();
		Map<String, ClusterData> cTable;

		if (clusterNameUnique == false)
			cTable = this.localClusterTable;
		else
			cTable = MapRFileSystem.clusterTable;

		synchronized(cTable)
		{
			if (cTable.containsKey(cluster))
			{
				retCluster = cTable.get(cluster);
			}
			else {
				try {
					MapRClientImpl client = new MapRClientImpl(cluster,
							                                   centry.getIPs(),
							                                   "",
							                                   disableNameCache_,
														                             clientInitParams);
					retCluster = new ClusterData(client);
					cTable.put(cluster, retCluster);
				} catch (Exception e) {
					throw new IOException(e.getLocalizedMessage());
				}
			}
		}
		if (clusterName == null)
			clusterName = cluster;

		// A failed GetUserInfo throws before idInfoIsPopulated runs, so userInfo stays incomplete
		// and the next lookup tries again.
		if (! userInfo.infoIsComplete()) {
			 if (0 != retCluster.client.GetUserInfo(userInfo))
			       throw new IOException("Error getting user info for current user, " + userInfo.userName);
			 if (LOG.isDebugEnabled())
			   LOG.debug("User Info object initialized for user " + userInfo.userName + " with user ID " + userInfo.GetUserID());
             userInfo.idInfoIsPopulated();
		}

		return retCluster;
	}

	/**
	 * Resolves a path to its cluster entry and delegates; relative paths are made absolute first.
	 * While uri is still null, the path's own URI stands in for the filesystem URI. During
	 * globStatus it returns the pinned client without resolving the path or calling checkOpen.
	 */
	private ClusterData lookupClient(Path p) throws IOException
	{
		if (globStatClusterData != null)
			return globStatClusterData;

		URI tmpURI = uri;
		URI absPathURI = makeAbsolute(p).toUri();
		if (tmpURI == null)
			tmpURI = absPathURI;

		if (clusterName == null)
		{
			LOG.debug("lookupClient: Cluster name is null");
		}
		ClusterConf.ClusterEntry centry = clusterConf.getClusterByPath(this, absPathURI, tmpURI, clusterName);
		if (centry == null)
			throw new IOException("Could not resolve path: " + p.toString());

		return lookupClient(centry);
	}

	/**
	 * Hadoop's flag-based create: CREATE, APPEND and OVERWRITE become booleans, and the rest goes
	 * to the main create. CREATE with OVERWRITE on a missing file creates it. APPEND alone on a
	 * missing file throws FileNotFoundException in the main create.
	 */
	@Override
	public FSDataOutputStream create(Path f, FsPermission permission, EnumSet<CreateFlag> flag, int bufferSize,
			             short replication, long blockSize, Progressable progress, Options.ChecksumOpt checksumOpt)
			      throws IOException {
		boolean createIfNonExistant = false;
		boolean append = false;
		boolean overwrite = false;

		for (Iterator<CreateFlag> it = flag.iterator(); it.hasNext();) {
			CreateFlag fl = it.next();
			if (fl == CreateFlag.CREATE) {
				createIfNonExistant = true;
			} else if (fl == CreateFlag.APPEND) {
				append = true;
			} else if (fl == CreateFlag.OVERWRITE) {
				overwrite = true;
			}
		}
		// Only the three flags are read. Any other CreateFlag has no effect. Parent directories
		// are always created, and mask ChunkSizeBit is passed whatever the configuration.
		return create(f, ChunkSizeBit, permission, createIfNonExistant, append,
				      overwrite, bufferSize, replication, blockSize, progress, true /* createParent */);
	}

	/**
	 * Throws an IOException when the parent is missing, then creates with createParent false. The
	 * existence check and the create are separate client calls.
	 */
	@Override
	public FSDataOutputStream createNonRecursive(Path f, FsPermission permission,
			boolean overwrite, int bufferSize, short replication, long blockSize,
			Progressable progress) throws IOException {
		if (!exists(f.getParent())) {
			throw new IOException("Parent to path " + f + " does not exist.");
		}

		return create(f, ChunkSizeBit, permission, true, false,
			      overwrite, bufferSize, replication, blockSize, progress, false /* !createParent */);

	}

	/**
	 * Main create, with checks in this order. APPEND together with OVERWRITE throws. An existing
	 * path with only CREATE throws FileAlreadyExistsException. A missing path without CREATE
	 * throws FileNotFoundException. A blockSize that is not a multiple of 64K throws. The client
	 * call then follows redirects, and code 13 becomes AccessControlException.
	 */
	public FSDataOutputStream create(Path f, int mask, FsPermission permission,
            boolean createIfNonExistant, boolean append,
            boolean overwrite, int bufferSize,
            short replication, long blockSize,
            Progressable progress, boolean createParent)
			      throws IOException
	{
		if (append && overwrite) {
			if (createIfNonExistant)
				throw new HadoopIllegalArgumentException("CREATE, APPEND and OVERWRITE set in CreateFlag");
			else
				throw new HadoopIllegalArgumentException("APPEND and OVERWRITE set in CreateFlag");
		}
		// exists resolves f through its own status call, separately from the client create below.
		if (exists(f)) {
			if (createIfNonExistant && !append && !overwrite) {
				throw new FileAlreadyExistsException("Path " + f + " already exists");
			}
		} else {
			if (createIfNonExistant == false)
				throw new FileNotFoundException("Path " + f + " not found");
		}

		// For example 134217728 passes and 100000 throws; 0 also passes this check.
		if (0 != (blockSize % (64 * 1024)))
		{
			throw new IOException("chunksize should be a multiple of 64K");
		}

		MapRFsOutStream os = null;
		ErrorValue err = new ErrorValue();
		// The permission is turned into mode bits with help from this instance's configuration.
		int mode = MapRClientImpl.getModeBits(permission, getConf());
		int clusterCount = 0;

		// The loop stops on any code other than 136, or after MAX_CLUSTERS_CROSSED redirects. Only
		// 13 throws inside it; other codes leave os as the client returned it.
		do {
			ClusterData clusterData = lookupClient(f);
			if (clusterData == null)
					 throw new IOException("Bad URI - no such cluster");

			initError(err);
			os = clusterData.client.create(getName(f), mask, mode, createIfNonExistant,
				                           append, overwrite, replication, blockSize,
				                           progress, err, createParent, userInfo, statistics);
			// A client may report a code as negative, so it is made positive before the
			// comparisons with 13 and 136.
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 13) {
				throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + "does not have access to create " + f);
			}
			// the path lives on another cluster; retry with the trailing path
			if (err.error == 136) {
				f = new Path(err.trailpath);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		// When the client returned no stream, the method returns null. With append set, the new
		// stream is moved to end of file so writes follow the existing data.
		MapRFsDataOutputStream dos = null;
		if (os != null)
		{
			dos = new MapRFsDataOutputStream(os);
			if (append)
			{
				os.seekToEof();
			}
		}
		return dos;
	}

	/**
	 * Classic create: it creates missing parents, takes the caller's blockSize, and uses mask
	 * ChunkSizeBit whatever the configuration says.
	 */
	@Override
	public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite,
			int bufferSize, short replication, long blockSize, Progressable progress)
			      throws IOException
	{
		return create(f, ChunkSizeBit, permission, true, false,
			      overwrite, bufferSize, replication, blockSize, progress, true  /*createParent*/);
	}
	
	@Override
	public FSDataOutputStream create(Path f, boolean overwrite) throws IOException
	{
		// These shorter overloads take the mask from shouldUseDefaultBlockSize, the block size
		// from chunkSize, the default permission, and buffer size 0 unless one is given.
		// Replication is getDefaultReplication unless given. The Progressable-only and replication
		// forms overwrite existing files.
		return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(),
			          true, false, overwrite, 0, getDefaultReplication(), chunkSize, null, true  /*createParent*/);
	}

	@Override
	public FSDataOutputStream create(Path f, Progressable progress) throws IOException
	{
		return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(),
			          true, false, true, 0, getDefaultReplication(), chunkSize, progress, true  /*createParent*/);
	}

	@Override
	public FSDataOutputStream create(Path f, short replication)  throws IOException
	{
		return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(),
			          true, false, true, 0, replication, chunkSize, null, true  /*createParent*/);
	}

	@Override
	public FSDataOutputStream create(Path f, short replication, Progressable progress) throws IOException
	{
		return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(),
					  true, false, true, 0, replication, chunkSize, progress, true  /*createParent*/);
	}

	@Override
	public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize)
			      throws IOException
	{
		return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(),
			          true, false, overwrite, bufferSize, getDefaultReplication(), chunkSize, null, true  /*createParent*/);
	}

	@Override
	public FSDataOutputStream create(Path f, boolean overwrite,
			                         int bufferSize, Progressable progress) throws IOException
	{
		return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(),
			          true, false, overwrite, bufferSize, getDefaultReplication(), chunkSize, progress, true  /*createParent*/);
	}

	/**
	 * Opens a path for reading, following redirects. Access denial throws, and a null stream from
	 * the client gives a null return instead of an exception.
	 */
	@Override
	public FSDataInputStream open(Path f, int bufferSize) throws IOException, AccessControlException
	{
		ErrorValue err = new ErrorValue();
		int clusterCount = 0;

		MapRFsInStream is = null;
		do {
			ClusterData clusterData = lookupClient(f);
			if (clusterData == null)
				return null;

			initError(err);
			is = clusterData.client.open(getName(f), err, userInfo, statistics);

			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 13) {
				throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + "does not have access to " + f);
			}
			if (err.error == 136) {
				f = new Path(err.trailpath);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (is != null)
			return new MapRFsDataInputStream(is);
		else
			return null;
	}

	/**
	 * Value set by initConfig; null before initialization.
	 */
	@Override
	public URI getUri()
	{
		return uri;
	}

    /**
     * Reads uri, so it needs initConfig to have run. The status and listing calls pass its result
     * to the client.
     */
    @Override
    public String getScheme() {
        return getUri().getScheme();
    }
	
	/**
	 * Opens an existing file for writing through the client's append. Unlike create with append
	 * set, this method does not call seekToEof itself. Returns null when the client yields no
	 * stream.
	 */
	@Override
	public FSDataOutputStream append(Path f, int bufferSize, Progressable progress)
			      throws IOException, AccessControlException
	{
		MapRFsOutStream os = null;
		ErrorValue err = new ErrorValue();
		int clusterCount = 0;

		do {
			ClusterData clusterData = lookupClient(f);
			if (clusterData == null)
					return null;

			initError(err);
			os = clusterData.client.append(getName(f), err, userInfo, statistics);

			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 13) {
				throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + " does not have access to " + f);
			}
			if (err.error == 136) {
				f = new Path(err.trailpath);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (os != null)
			return new MapRFsDataOutputStream(os);
		else
			return null;
	}

	/**
	 * Delegates to getMapRFileStatus, so a missing path throws FileNotFoundException.
	 */
	@Override
	public FileStatus getFileStatus(Path f) throws IOException
	{
		return getMapRFileStatus(f);
	}

	/**
	 * Renames through the client, following redirects for src only; dst is sent as its name
	 * without any /mapr/<cluster> prefix. Code 18 switches to copy-and-delete. After that, codes
	 * 2, 13 and any other nonzero value throw.
	 */
	@Override
	public boolean rename(Path src, Path dst) throws IOException
	{
		int ret;
		ErrorValue err = new ErrorValue();
		int clusterCount = 0;

		do {
			// The loop tests err.error for the redirect, but the outcome below is read from ret,
			// the call's return value.
			ClusterData clusterData = lookupClient(src);
			if (clusterData == null)
				return false;

			initError(err);
			ret = clusterData.client.rename(getName(src), getName(dst), err, userInfo);

			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				src = new Path(err.trailpath);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		// cross-volume rename
		if (ret == 18)
		{
			if (LOG.isInfoEnabled())
			{
				LOG.info("Cannot rename across volumes, falling back on copy/delete semantics");
			}
			// Renaming into an existing directory puts the file inside it: moving /a/f to
			// directory /b targets /b/f.
			if (exists(dst))
			{
				FileStatus sdst = getFileStatus(dst);
				if (sdst.isDir())
					dst = new Path(dst, src.getName());
			}
			// The copy goes to dst with ".tmp~!@" appended and is then renamed into place, so dst
			// receives the file only through that final rename. A temp file left from an earlier
			// attempt is deleted first.
			Path tmpDst = dst.suffix(".tmp~!@");
			if (exists(tmpDst))
			{
				delete(tmpDst, true);
			}
			// FileUtil.copy with deleteSource false keeps src until both the copy and the rename
			// have succeeded. A failed copy removes the temp file and returns false.
			if (!FileUtil.copy(this, src, this, tmpDst, false, getConf()))
			{
				delete(tmpDst, true);
				return false;
			}
			// This recursive rename stays within dst's parent directory. If it fails, the temp
			// copy is left in place and false is returned.
			if (!rename(tmpDst, dst))
			{
				LOG.error("Failed to rename " + tmpDst + " to " + dst);
				return false;
			}
			if (!delete(src, true))
			{
				LOG.error("Failed to delete " + src);
				return false;
			}
			// After a successful fallback, ret is reset so the checks below pass.
			ret = 0;
		}

		if (ret == 2)
		{
			throw new IOException("Invalid source or target");
		}
		else if (ret == 13)
		{
			throw new AccessControlException("User " + userInfo.userName +"(user id " + userInfo.GetUserID() +") " +
	                                         "does has been denied access to rename  " + getName(src) + " to " + getName(dst));
		}
		else if (ret != 0) {
			throw new IOException("Error: " + Errno.toString((ret < 0) ? -ret : ret));
		}

		return true;
	}

	/**
	 * Deletes through the client, following redirects taken from the return value. Access denial
	 * reported in either err.error or the return value throws. Other failures are logged. A
	 * non-recursive delete of a directory then throws an IOException that suggests the recursive
	 * flag; otherwise the method returns false.
	 */
	@Override
	public boolean delete(Path f, boolean recursive) throws IOException
	{
		int error;
		ErrorValue err = new ErrorValue();
		int clusterCount = 0;

		// The loop runs while the return value, not err.error, is 136, for at most 8 hops.
		do {
			ClusterData clusterData = lookupClient(f);
			if (clusterData == null)
				return false;

			initError(err);
			error = clusterData.client.delete(getName(f), recursive, err, userInfo);
			if (err.error < 0)
			{
				 err.error = -err.error;
			}

			if (err.error == 13) {
				throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + " does not have access to " + f);
			}

			if (error == 136) {
				f = new Path(err.trailpath);
				clusterCount++;
			}
			else if (error == 13) {
				throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + " does not have access to " + f);
			}
			else if (error != 0)
			{
				LOG.error("Failed to delete path " + f + ", error: " +
						Errno.toString(err.error) + " (" + err.error + ")");
				// The follow-up stat only picks the message. A FileNotFoundException from it means
				// the path is gone, and false is returned.
				try {
					MapRFileStatus fStatus = getMapRFileStatus(f);
					if (fStatus.isDir() && (!recursive)) {
						throw new IOException("Could not delete dir " + f + ", Error: "
								 			  + Errno.toString(err.error) + ", Try with recursive flag set to true");

					}
				} catch (FileNotFoundException e) {
					return false;
				}
			}
		} while ((error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));
		return error == 0;
	}

	/**
	 * The single-argument delete is recursive.
	 */
	@Override
	public boolean delete(Path f) throws IOException
	{
		return delete(f, true);
	}

	/**
	 * A relative directory is resolved against the current working directory and then goes through
	 * adjustWorkingDir, so $USERNAME is expanded and a trailing slash is added here too.
	 */
	@Override
	public void setWorkingDirectory(Path new_dir)
	{
		workingDir = adjustWorkingDir(makeAbsolute(new_dir).toString());
	}

	@Override
	public Path getWorkingDirectory()
	{
		return workingDir;
	}

	/**
	 * Returns the size chosen in initConfig, the same for every path.
	 */
	@Override
	public long getDefaultBlockSize()
	{
		return chunkSize;
	}

	/**
	 * Returns ChunkSizeBit when a block size came from configuration and 0 otherwise. This value is passed
	 * as the mask to create, mkdir and symlink calls.
	 */
	int shouldUseDefaultBlockSize()
	{
		return chunkSizePresentInConf_ ? ChunkSizeBit : 0;
	}

	/**
	 * Fixed at 3 and not read from configuration.
	 */
	@Override
	public short getDefaultReplication() {
		return 3;
	}

	/**
	 * Shared body of the mkdirs and mkdirsFid(Path) calls. It checks the chunk size, creates the
	 * directory through the client following redirects on the return value, and maps failures. A
	 * nonzero code after the loop throws, with 13 as AccessControlException. On success it returns
	 * err.fid when needFid is set, else null.
	 */
	String makeDir(Path p, int mask, int mode, boolean compress, long chunkSize, boolean needFid, boolean createParent)
			throws IOException
	{
		// This check runs before any client lookup, so a bad size fails with this message even on
		// a closed instance.
		if (0 != (chunkSize % (64 * 1024)))
		{
			throw new IOException("chunksize should be a multiple of 64K");
		}

		int error;
		ErrorValue err = new ErrorValue();
		int clusterCount = 0;

		// Like create and open, this follows at most 8 hops while mkdirs returns 136 with a new
		// trailpath.
		do  {
			ClusterData clusterData = lookupClient(p);
			if (clusterData == null)
				throw new IOException("Bad URI:" + " no such cluster" + ", path: " + p);

			initError(err);
			error = clusterData.client.mkdirs(getName(p), mask, mode, compress, chunkSize, err, needFid, createParent, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (error == 136) {
				p = new Path(err.trailpath);
				clusterCount++;
			}
		} while ((error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (error != 0)
		{
			// The code is made positive only after the loop, so the error text shows the positive
			// value.
			if (error < 0)
				error = -error;

			if (error == 13) {
				throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " +
						" has been denied access to create " + p.getName());
			}
			throw new IOException("Error: " + Errno.toString(error) +
					"(" + error + ")" + ", file: " + p.getName() +
					", user name: " + userInfo.userName +
					", ID: " + userInfo.GetUserID());

		}
		return needFid ? err.fid : null;
	}

	/**
	 * Standard mkdirs: compression on, parents created, configured mask and chunkSize. It returns
	 * true or throws, and never returns false.
	 */
	@Override
	public boolean mkdirs(Path p, FsPermission permission) throws IOException
	{
		makeDir(p, shouldUseDefaultBlockSize(),
			    MapRClientImpl.getModeBits(permission, getConf()), true,
			    chunkSize, false, true /*createParent*/);
		return true;
	}

	/**
	 * Same as mkdirs(Path, FsPermission), except the caller can turn off parent creation.
	 */
	public boolean mkdirs(Path p, boolean createParent, FsPermission permission) throws IOException {
		makeDir(p, shouldUseDefaultBlockSize(),
				MapRClientImpl.getModeBits(permission, getConf()), true,
				chunkSize, false, createParent);
		return true;
	}
	public boolean mkdirs(Path p, FsPermission permission, boolean compress) throws IOException
	{
		// CompressBit is ORed into the configured mask, so the result is 64 or 192 depending on the
		// configuration.
		makeDir(p, shouldUseDefaultBlockSize() | CompressBit,
			    MapRClientImpl.getModeBits(permission, getConf()), compress,
			    chunkSize, false, true);
		return true;
	}

	public boolean mkdirs(Path f, FsPermission permission, long chunkSize) throws IOException
	{
		// An explicit chunk size always uses mask ChunkSizeBit, whatever the configuration says.
		makeDir(f, ChunkSizeBit, MapRClientImpl.getModeBits(permission, getConf()), true,
			    chunkSize, false, true);
		return true;
	}

	public boolean mkdirs(Path f, FsPermission permission, boolean compress, long chunkSize) throws IOException
	{
		// ChunkSizeBit together with the CompressBit used by the compress overload.
		makeDir(f, ChunkSizeBit | CompressBit, MapRClientImpl.getModeBits(permission, getConf()), compress,
			    chunkSize, false, true);
		return true;
	}

	private static MapRFileStatus adjustFileStatus(MapRFileStatus fstatus, boolean needAuthority, String authority) {
		if (needAuthority) {
			Path p = new Path("maprfs", authority, fstatus.getPath().toString());
			fstatus.setPath(p);
		}
		return fstatus;
	}

	/**
	 * Pins this instance to one client and authority while the superclass expands the pattern, so
	 * the status and listing calls it makes reach the pattern's cluster and report its authority.
	 * A glob on this instance for a different authority that starts while a pin is held, whether
	 * nested or from another thread, throws an IOException.
	 */
	@Override
	public FileStatus[] globStatus(Path pathPattern, PathFilter filter) throws IOException
	{
		FileStatus[] result = null;
		ClusterData tmpClusterData = lookupClient(pathPattern);
		LOG.debug("Using MapR globStatus");
		if (globStatClusterData == null)
		{
			globStatClusterData = tmpClusterData;
		} else if (tmpClusterData.client != globStatClusterData.client) {
			throw new IOException("Recursive/concurrent use of globStatus for different clusters not supported");
		}
		if (globStatAuth == null) {
			globStatAuth = pathPattern.toUri().getAuthority();
		} else if (!globStatAuth.equals(pathPattern.toUri().getAuthority())) {
			throw new IOException("Recursive/concurrent use of globStatus for different clusters not supported");
		}

		// The two fields are reset even when super.globStatus throws, so later calls on this
		// instance are not pinned to this cluster.
		try {
			result = super.globStatus(pathPattern, filter);
		} finally {
			globStatClusterData = null;
			globStatAuth = null;
		}
		return result;
	}

	/**
	 * Stats one path. /mapr and /mapr/ get a synthetic directory status stamped with the current
	 * time. For paths under /mapr/<cluster>/, the prefix is removed and needSlashMapr is passed to
	 * the client: for /mapr/c1/a/b the client is asked for /a/b. A missing path throws
	 * FileNotFoundException, whose message adds the absolute path when f was relative.
	 */
	public MapRFileStatus getMapRFileStatus(Path f) throws IOException
	{
		MapRFileStatus fstatus = null;

		URI u = makeAbsolute(f).toUri();
		String authority = u.getAuthority();
		if (authority == null) {
			// Paths without an authority borrow the glob pattern's authority during globStatus, so
			// their statuses match the pattern.
			authority = globStatAuth;
		}
		boolean needAuthority = authority != null && ! authority.isEmpty();

		String rawPath = u.getPath();
		if (rawPath.equals("/mapr") || rawPath.equals("/mapr/")) {
			return adjustFileStatus(new MapRFileStatus("/mapr", System.currentTimeMillis()), needAuthority, authority);
		}

		boolean needSlashMapr = rawPath.startsWith("/mapr/");

		ErrorValue err = new ErrorValue();
		int clusterCount = 0;
		do {
			ClusterData clusterData = lookupClient(f);
			if (clusterData == null)
				return null;


			initError(err);
			fstatus = clusterData.client.getFileStatus(getNameStr(rawPath), needSlashMapr, getScheme(), authority, err, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 13) {
				throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + " does not have access to " + f);
			}

			// After a redirect, both the name and the /mapr flag are recomputed from the trailing
			// path.
			if (err.error == 136) {
				f = new Path(err.trailpath);
				rawPath = makeAbsolute(f).toUri().getPath();
				needSlashMapr = rawPath.startsWith("/mapr/");
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));
		if (fstatus == null)
			throw new FileNotFoundException("Requested file " + f + " does not "
		                                    + "exist" + (f.isAbsolute() ? "." : " (Absolute path: " + rawPath + ").") );
		return fstatus;
	}

	/**
	 * Lists a path. /mapr lists one synthetic directory per configured cluster, or returns null
	 * when none are configured. Any other path is stat-ed first, following redirects. A directory
	 * is then listed on the cluster and under the name where the stat ended, and a file returns a
	 * one-element array with its own status.
	 */
	public MapRFileStatus[] listMapRStatus(Path f, boolean showVols, boolean showHidden) throws IOException
	{
		MapRFileStatus fstatus = null;

		URI u = makeAbsolute(f).toUri();
		String authority = u.getAuthority();
		if (authority == null) {
			authority = globStatAuth;
		}
		boolean needAuthority = authority != null && ! authority.isEmpty();

		String rawPath = u.getPath();
		if (rawPath.equals("/mapr") || rawPath.equals("/mapr/")) {
			List<ClusterConf.ClusterEntry> clusterList = clusterConf.getClusterList();
			if (clusterList.isEmpty())
				return null;
			MapRFileStatus[] result = new MapRFileStatus[clusterList.size()];
			// Entries are copied under the list's monitor, and all of them share one timestamp.
			synchronized(clusterList)
			{
				int i = 0;
				long time = System.currentTimeMillis();
				for (ClusterConf.ClusterEntry centry: clusterList)
				{
					result[i] = adjustFileStatus(new MapRFileStatus("/mapr/" + centry.getClusterName(), time), needAuthority, authority);
					i++;
				}
			}
			return result;
		}

		boolean needSlashMapr = rawPath.startsWith("/mapr/");

		ErrorValue err = new ErrorValue();
		int clusterCount = 0;
		ClusterData clusterData;
		String name;
		do {
			clusterData = lookupClient(f);
			if (clusterData == null)
				return null;

			initError(err);
			name = getNameStr(rawPath);
			fstatus = clusterData.client.getFileStatus(name, needSlashMapr, getScheme(), authority, err, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				f = new Path(err.trailpath);
				rawPath = makeAbsolute(f).toUri().getPath();
				needSlashMapr = rawPath.startsWith("/mapr/");
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));
		// Unlike in getMapRFileStatus, access denial is checked only after the redirect loop.
		if (err.error == 13) {
			throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + " does not have access to " + f);
		}

		if (fstatus == null)
			throw new FileNotFoundException(f.toString());
		if (fstatus.isDir()) {
			MapRFileStatus[] result = clusterData.client.listStatus(name, showVols, needSlashMapr, showHidden, getScheme(), authority, err, userInfo);
			// A null listing throws only for codes 13 and 1; for other codes, null is returned to
			// the caller.
			if (result == null) {
				if (err.error < 0)
				    err.error = -err.error;

				if (err.error == 13) {
					throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + " does not have access to " + f);
				}
				if (err.error == 1)
					throw new IOException("Failed to list contents of dir " + f +
							              ", err: " + Errno.toString(err.error) + "(" + err.error + ")");
			}
			return result;
		} else {
			return new MapRFileStatus[] {fstatus};
		}
	}

	/**
	 * Hides volume entries and hidden entries.
	 */
	@Override
	public MapRFileStatus[] listStatus(Path f) throws IOException
	{
		return listMapRStatus(f, false, false);
	}

	@Override
	public void close() throws IOException
	{
		// This balances the increment in initConfig. Only an open instance counts, so a second
		// close on the same instance does not decrement again.
		synchronized(MapRFileSystem.class) {
			if (this.fileSystemOpen)
				numInstances--;
 
			// Checked on each close, so the last open instance to close shuts BackgroundWork down.
			if(numInstances == 0) {
 				BackgroundWork.close();
 			}
 		}

		// Only the per-instance tables are cleared; clients in the static clusterTable stay cached
		// for other instances.
		synchronized(this.localClusterList) {
			this.localClusterList.clear();
		}
		synchronized(this.localClusterTable) {
			this.localClusterTable.clear();
		}
		super.close();
		// Marked closed after super.close, so later calls fail in checkOpen.
		this.fileSystemOpen = false;
	}

	/**
	 * Called from lookupClient(ClusterEntry), the route by which operations reach a cluster.
	 */
	void checkOpen() throws IOException {
		if (!this.fileSystemOpen) {
			throw new IOException("Filesystem closed");
		}
	}

	/**
	 * Space used on the default cluster, through getStatus().
	 */
	@Override
	public long getUsed() throws IOException {
		FsStatus fsStatus = getStatus();
		return fsStatus.getUsed();
	}

	@Override
	public boolean supportsSymlinks() {
		return true;
	}

	@Override
	public void createSymlink(Path target, Path link, boolean createParent)
			throws AccessControlException, FileAlreadyExistsException,
			       FileNotFoundException, ParentNotDirectoryException,
			       IOException {

		// Return codes map to exception types as follows. 17 becomes already-exists, 13 access, 2
		// not found and 20 parent not a directory. -1 covers an unresolved cluster. Any other
		// nonzero code throws an IOException naming it.
		int err = createSymlink(target.toString(), link, createParent);

		if (err == -1)
		{
			throw new IOException("Cannot create symlink");
		} else if (err == 17) {
			throw new FileAlreadyExistsException("Cannot create symlink");
		} else if (err == 13) {
			throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + " does not have access to create symlink");
		} else if (err == 2) {
			throw new FileNotFoundException(link + " not found to create symlink");
		} else if (err == 20) {
			throw new ParentNotDirectoryException("Parent directory not found to create symlink");
		} else if (err != 0) {
			throw new IOException("Cannot create symlink, error: " + Errno.toString(err) + " (" + err + ")");
		}
	}

	public int createSymlink(String target, Path link, boolean createParent) throws IOException
	{
		URI u = makeAbsolute(new Path(target)).toUri();
		if (u != null) {
			String scheme = u.getScheme();
			if (scheme != null && !scheme.equalsIgnoreCase("maprfs")) {
				throw new IOException("Cannot create symlinks to non-maprfs filesystems");
			}
		}

		ErrorValue linkErr = new ErrorValue();
		int clusterCount = 0;

		// The redirect loop for the link path follows at most 8 hops.
		do {
			ClusterData clusterData = lookupClient(link);
			if (clusterData == null)
				return -1;

			// Mask, mode and chunkSize are the ones new files get by default.
			int mask = shouldUseDefaultBlockSize();
			int mode = MapRClientImpl.getModeBits(FsPermission.getDefault(), getConf());
			clusterData.client.createSymlink(target, getName(link).toString(), 
					                         createParent, mask, mode, chunkSize, linkErr, userInfo);
			if (linkErr.error < 0)
				linkErr.error = -linkErr.error;

			if (linkErr.error == 136) {
				link = new Path(linkErr.trailpath);
				clusterCount++;
			}
		} while ((linkErr.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		return linkErr.error;
	}

	/**
	 * Lists a directory given by a fid string on the named cluster, or on the default one when
	 * cluster is null or empty. Volumes and hidden entries are included, and no authority is
	 * added. There is no redirect loop, and the client's result is returned as is.
	 */
	public MapRFileStatus[] scanDir(String cluster, String fidstr) throws IOException
	{
		ClusterConf.ClusterEntry centry = null;
		if (cluster == null || cluster.isEmpty())
			centry = clusterConf.getClusterEntryByName(this, clusterName);
		else
			centry = clusterConf.getClusterEntryByName(this, cluster);

		ClusterData clusterData = lookupClient(centry);
		if (clusterData == null)
			return null;

		ErrorValue err = new ErrorValue();
		return clusterData.client.listStatus(fidstr, true, false, true, getScheme(), null, err, userInfo);
	}

	/**
	 * Scans up to maxkeys keys between start and end in the object named by fidstr, on the named
	 * or default cluster. The client's bytes are returned as is.
	 */
	public byte[] scanKV(String cluster, String fidstr, byte[] start, byte[] end, int maxkeys)
			                          throws IOException
	{
		ClusterConf.ClusterEntry centry = null;
		if (cluster == null || cluster.isEmpty())
			centry = clusterConf.getClusterEntryByName(this, clusterName);
		else
			centry = clusterConf.getClusterEntryByName(this, cluster);

		ClusterData clusterData = lookupClient(centry);
		if (clusterData == null)
			return null;

		ErrorValue err = new ErrorValue();
		return clusterData.client.scanKV(fidstr, start, end, maxkeys, err);
	}

	/**
	 * Scans a key range in the store with fid kvFid. path only selects the cluster and is replaced
	 * on a redirect, while kvFid stays the same. Any nonzero final code throws, with 13 as
	 * AccessControlException.
	 */
	public Fileserver.KvstoreScanResponse scanKVGivenFid(
			Path path,
			Common.FidMsg kvFid,
			Fileserver.KvStoreKey start,
			Fileserver.KvStoreKey end) throws IOException {
		int clusterCount = 0;

		ErrorValue err = new ErrorValue();

		Fileserver.KvstoreScanResponse resp = null;
		do {
			ClusterData clusterData = lookupClient(path);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + path);
			initError(err);
			resp = clusterData.client.scanKVGivenFid(kvFid, start, end, err);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				path = new Path(err.trailpath);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0)
		{
			if (err.error == 13) {
				throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " +
						              			 " does not have access to scan table");
			}
			throw new IOException("Failed to scan table, Error: " +
					Errno.toString(err.error) + " (" + err.error + ")");
		}

		return resp;
	}

	/**
	 * Looks up one key in the table at tableURI, following redirects by both path and table name.
	 * Any nonzero final code throws, with 13 as AccessControlException.
	 */
	public Fileserver.KvstoreLookupResponse lookupKV(Path tableURI, Fileserver.KvStoreKey key) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		Fileserver.KvstoreLookupResponse resp = null;
		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);
			initError(err);
			resp = clusterData.client.lookupKV(tableName, key, err);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0)
		{
			if (err.error == 13) {
				throw new AccessControlException("User " + userInfo.userName + "(user id "
						+ userInfo.GetUserID() + ") "
						+ " does not have access to scan table");
			}
			throw new IOException("Failed to lookup key on table: " + tableName + ", Error: "
					+ Errno.toString(err.error) + " (" + err.error + ")");
		}

		return resp;
	}

	/**
	 * Creates a link at volLink to the volume named volName, on the named or default cluster, and
	 * returns the client's code as is.
	 */
	public int createVolLink(String cluster, String volName, Path volLink, boolean writeable, boolean isHidden) throws IOException
	{
		ClusterConf.ClusterEntry centry = null;
		if (cluster == null || cluster.isEmpty())
			centry = clusterConf.getClusterEntryByName(this, clusterName);
		else
			centry = clusterConf.getClusterEntryByName(this, cluster);

		ClusterData clusterData = lookupClient(centry);
		if (clusterData == null)
			return -1;

		return clusterData.client.createVolLink(volName, getName(volLink).toString(), writeable, isHidden, userInfo);
	}

	/**
	 * Removes a volume link by its path string on the named or default cluster and returns the
	 * client's code.
	 */
	public int deleteVolLink(String cluster, String volLink) throws IOException
	{
		ClusterConf.ClusterEntry centry = null;
		if (cluster == null || cluster.isEmpty())
			centry = clusterConf.getClusterEntryByName(this, clusterName);
		else
			centry = clusterConf.getClusterEntryByName(this, cluster);

		ClusterData clusterData = lookupClient(centry);
		if (clusterData == null)
			return -1;

		return clusterData.client.deleteVolLink(volLink, userInfo);
	}

	/**
	 * Returns the same object as the working directory, so setWorkingDirectory also moves the home
	 * directory.
	 */
	public Path getHomeDirectory()
	{
		return workingDir;
	}


	public Path makeAbsolute(Path path) {
		if (path.isAbsolute()) {
			return path;
		}
		return new Path(workingDir, path);
	}

	/**
	 * Takes the cluster name from a /mapr path. Splitting "/mapr/c1/a" with limit 4 gives "",
	 * "mapr", "c1", "a", so the name is c1. "/mapr/c1" has only three parts and throws, while
	 * "/mapr/c1/" gives c1. Any other path returns the default clusterName.
	 */
	public String getClusterNameUnchecked(String str) throws IOException
	{
		String cName = null;
		if (str.startsWith("/mapr/"))
		{
			String[] strArr = str.split("/", 4);
			if (strArr.length > 3)
			{
				cName = strArr[2];
			}
			else
			{
				throw new IOException("Could not parse clustername from " + str);
			}

		}
		else
		{
			cName = clusterName;
		}
		return cName;
	}

	/**
	 * Removes the /mapr/<cluster> prefix: "/mapr/c1/a/b" becomes "/a/b" and "/mapr/c1" becomes
	 * "/". Other strings come back unchanged.
	 */
	public String getNameStr(String str)
	{
		if (str.startsWith("/mapr/"))
		{
			String[] strArr = str.split("/", 4);
			if (strArr.length > 3)
			{
				return "/" + strArr[3]; 
			}
			else
			{
				return "/";
			}

		}
		return str;
	}

	public String getName(Path p) 
	{
		String str = makeAbsolute(p).toUri().getPath();
		return getNameStr(str);
	}

	public MapRBlockLocation[] getMapRFileBlockLocations(FileStatus file, 
								long start, 
								long len, 
								boolean usePrimaryFid, 
								boolean needDiskBlocks) throws IOException
	{
		// A null file gives null. A path that cannot be resolved gives an empty array. Negative
		// start or length throws. Redirects replace both p and the name from it.
		if (file == null) {
			return null;
		}

		String path = getName(file.getPath());
		if (path == null) {
			return new MapRBlockLocation[0];
		}

		if (start < 0) {
			throw new IOException("Negative offset is not supported.");
		}

		if (len < 0) {
			throw new IOException("Negative length is not supported.");
		}

		MapRBlockLocation[] result;
		ErrorValue err = new ErrorValue();
		Path p = file.getPath();
		int clusterCount = 0;
		do {
			ClusterData clusterData = lookupClient(p);
			if (clusterData == null)
				return new MapRBlockLocation[0];

			initError(err);
			result = clusterData.client.getBlockLocations(path, start, len, usePrimaryFid, needDiskBlocks, err);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 13) {
				throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + " does not have access to " + path);
			}

			if (err.error == 136) {
				p = new Path(err.trailpath);
				path = getName(p);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		// A null result from the client becomes an empty array, so callers get null only for a
		// null file.
		if (result == null) {
			result = new MapRBlockLocation[0];
		}

		return result;
	}

	/**
	 * Plain Hadoop form: no primary fid and no disk blocks.
	 */
	public BlockLocation[] getFileBlockLocations(FileStatus file, long start, long len) throws IOException
	{
		return getMapRFileBlockLocations(file, start, len, false, false);
	}

	/**
	 * Changes the owner and/or group, following redirects on the return value, which here is made
	 * positive before the check. At least one of user and group must be non-null. A final code of
	 * 2 throws FileNotFoundException, 13 throws AccessControlException, and any other nonzero code
	 * throws an IOException naming the path.
	 */
	@Override
	public void setOwner(Path p, String user, String group) throws IOException
	{
		if (LOG.isDebugEnabled())
			LOG.debug("setOwner: Path = " + p + " User = " + user + " Group = " + group);
		if (user == null && group == null)
			throw new HadoopIllegalArgumentException("Invalid user/group arguments " + user + "/" + group +
					" for path " + p);

		int error;
		ErrorValue err = new ErrorValue();
		int clusterCount = 0;

		do {
			ClusterData clusterData = lookupClient(p);
			if (clusterData == null)
				return;
			initError(err);
			error = clusterData.client.setOwner(getName(p), user, group, err, userInfo);
			if (error < 0) {
				error = -error;
			}

			if (error == 136) {
				p = new Path(err.trailpath);
				clusterCount++;
			}
		} while ((error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (error == 2)
			throw new FileNotFoundException(p.toString());
		if (error == 13) {
			throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + " does not have access to set " + "owner/group for path " + p);
		}
		if (error != 0)
			throw new IOException("Could not set owner/group " + user + "/" + group +
					" for path " + p);
	}

	/**
	 * Same as setOwner for a file addressed by fid on the default cluster, with no redirect loop.
	 * The fid format is validated first. Passing null for both user and group throws an
	 * IOException here rather than HadoopIllegalArgumentException.
	 */
	public void setOwnerFid(String pfid, String user, String group) throws IOException
	{
		validateFid(pfid);
		if (LOG.isDebugEnabled())
			LOG.debug("setOwner: pfid = " + pfid + " User = " + user + " Group = " + group);
		if (user == null && group == null)
			throw new IOException("Invalid user/group arguments " + user + "/" + group +
					" for path " + pfid);

		int error;
		ErrorValue err = new ErrorValue();

		ClusterData clusterData = lookupClient(clusterConf.getClusterEntryByName(this, clusterName));
		if (clusterData == null)
			throw new IOException("Unable to connect to MapR cluster!");
		initError(err);
		error = clusterData.client.setOwnerFid(pfid, user, group, err, userInfo);
		if (error < 0) {
			error = -error;
		}

		
		if (error == 2)
			throw new FileNotFoundException(pfid.toString());
		if (error == 13) {
			throw new AccessControlException("User " + userInfo.userName + "(user id " + userInfo.GetUserID() + ") " + " does not have access to set " + "owner/group for fid " + pfid);
		}
		if (error != 0)
			throw new IOException("Could not set owner/group " + user + "/" + group +
					" for fid " + pfid);
	}

	/**
	 * Sets the modification and access times, following redirects. -1 for both does nothing, while
	 * a single -1 is passed to the client along with the other value. Any nonzero final code
	 * throws a generic IOException.
	 */
	@Override
	public void setTimes(Path p, long mtime, long atime) throws IOException
	{
		if (mtime != -1 || atime != -1) {
			int error;
			ErrorValue err = new ErrorValue();
			int clusterCount = 0;

			do {
				ClusterData clusterData = lookupClient(p);
				if (clusterData == null)
					return;
				initError(err);
				error = clusterData.client.setTimes(getName(p), mtime, atime, err, userInfo);
				if (error < 0) {
					error = -error;
				}

				if (error == 136) {
					p = new Path(err.trailpath);
					clusterCount++;
				}
			} while ((error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

			if (error != 0)
				throw new IOException("Could not set mtime/atime for " + p);
		}
	}

	/**
	 * Applies the permission as FsPermission.toShort() bits, following redirects. A null
	 * permission does nothing, and any nonzero final code throws.
	 */
	@Override
	public void setPermission(Path p, FsPermission permission) throws IOException
	{
		if (permission != null) {
			int error;
			ErrorValue err = new ErrorValue();
			int clusterCount = 0;

			do {
				ClusterData clusterData = lookupClient(p);
				if (clusterData == null)
					return;
				initError(err);
				error = clusterData.client.setPermission(getName(p), permission.toShort(), err, userInfo);

				if (error < 0) {
					error = -error;
				}

				if (error == 136) {
					p = new Path(err.trailpath);
					clusterCount++;
				}
			} while ((error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

			if (error != 0)
				throw new IOException("Could not set permission for " + p);
		}
	}

	/**
	 * Same call as getFileStatus; getLinkTarget and resolveLink rely on it reporting isSymlink for
	 * a link.
	 */
	@Override
	public FileStatus getFileLinkStatus(Path f) throws AccessControlException,
			FileNotFoundException, UnsupportedFileSystemException,
			IOException {
		return getMapRFileStatus(f);
	}

	@Override
	public Path getLinkTarget(Path f) throws IOException {
		MapRFileStatus status = getMapRFileStatus(f);
		if (!status.isSymlink()) {
			throw new IOException("Path " + f + " is not a symbolic link");
		}


		// This follows the chain to its final target. Each step resolves the stored target as
		// given. A chain longer than MAX_PATH_LINKS, as a symlink cycle is, fails.
		Path newPath = null;
		int links = 0;
		do {
			if (++links > FsConstants.MAX_PATH_LINKS)
				throw new IOException("Possible cyclic loop while following symbolic link " + f);
			// For a → b → c with c a regular file, the first pass reads b and the second reads c,
			// so c is returned.
			newPath = status.getSymlink();
			status =  getMapRFileStatus(newPath);
		} while (status.isSymlink());

		return newPath;
	}

	/**
	 * Follows one step only and returns the stored target as given, whether relative or not.
	 */
	@Override
	protected Path resolveLink(Path f) throws IOException
	{
		MapRFileStatus status = getMapRFileStatus(f);
		if (!status.isSymlink()) {
			throw new IOException("Path " + f + " is not a symbolic link");
		}

		return status.getSymlink();
	}

	/**
	 * Status of the default cluster.
	 */
	@Override
	public FsStatus getStatus() throws IOException {
		return getStatus(null);
	}

	/**
	 * Status of the cluster holding p, or of the default cluster when p is null. The path itself
	 * is not checked for existence.
	 */
	@Override
	public FsStatus getStatus(Path p) throws IOException
	{
		ClusterData clusterData;
		if (p == null)
			clusterData = lookupClient(clusterConf.getClusterEntryByName(this, clusterName));
		else
			clusterData = lookupClient(p);

		if (clusterData == null)
			return null;

		return clusterData.client.getStatus();
	}

	/**
	 * Sets compression on a path and returns the final positive code: 0 on success, -1 when no
	 * client is found, and 136 if the redirects ran out. Nothing is thrown for client errors, so
	 * callers must read the code.
	 */
	public int setCompression(Path path, boolean val, String compName) throws IOException
	{
		int error;
		ErrorValue err = new ErrorValue();
		int clusterCount = 0;

		do {
			ClusterData clusterData = lookupClient(path);
			if (clusterData == null)
					return -1;

			initError(err);
			error = clusterData.client.setCompression(getName(path).toString(), val, compName, err, userInfo);
			if (error < 0) {
				error = -error;
			}

			if (error == 136) {
				path = new Path(err.trailpath);
				clusterCount++;
			}
		} while ((error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));
		return error;
	}

	/**
	 * Same pattern as setCompression, for the wire-security flag; returns the final code.
	 */
	public int setWireSecurity(Path path, boolean val) throws IOException
	{
		int error;
		ErrorValue err = new ErrorValue();
		int clusterCount = 0;

		do {
			ClusterData clusterData = lookupClient(path);
			if (clusterData == null)
					return -1;

			initError(err);
			error = clusterData.client.setWireSecurity(getName(path).toString(), val, err, userInfo);
			if (error < 0) {
				error = -error;
			}

			if (error == 136) {
				path = new Path(err.trailpath);
				clusterCount++;
			}
		} while ((error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));
		return error;
	}

	/**
	 * Same pattern, for the chunk size of a path. The value is not checked against the 64K rule
	 * here.
	 */
	public int setChunkSize(Path path, long val) throws IOException
	{
		int error;
		ErrorValue err = new ErrorValue();
		int clusterCount = 0;

		do {
			ClusterData clusterData = lookupClient(path);
			if (clusterData == null)
					return -1;

			initError(err);
			error = clusterData.client.setChunkSize(getName(path).toString(), val, err, userInfo);
			if (error < 0) {
				error = -error;
			}

			if (error == 136) {
				path = new Path(err.trailpath);
				clusterCount++;
			}
		} while ((error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));
		return error;
	}

	/**
	 * Mounts volName at an absolute mountPath on the named or default cluster, with the default
	 * directory mode. Returns the client's code. A relative path, a failed lookup or any exception
	 * gives -1.
	 */
	public int mountVolume(String cluster, String volName, String mountPath, String username)
	{
		if (mountPath.charAt(0) != '/') {
			LOG.error("mountVolume: mount path " + mountPath + " is not absolute");
			return -1;
		}
		try {
			ClusterConf.ClusterEntry centry = null;
			if (cluster == null || cluster.isEmpty())
				centry = clusterConf.getClusterEntryByName(this, clusterName);
			else
				centry = clusterConf.getClusterEntryByName(this, cluster);

			int mode = MapRClientImpl.getModeBits(FsPermission.getDefault(), getConf());
			ClusterData clusterData = lookupClient(centry);
			return clusterData.client.mountVolume(volName, mountPath, username, userInfo, mode);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Unmounts volName from mountPath; pCid, pCinum and pUniq are passed to the client as given.
	 * Handles -1 the same way as mountVolume.
	 */
	public int unmountVolume(String cluster, String volName, String mountPath, String username, int pCid, int pCinum, int pUniq)
	{
		if (mountPath.charAt(0) != '/') {
			LOG.error("unmountVolume: mount path " + mountPath + " is not absolute");
			return -1;
		}
		try {
			ClusterConf.ClusterEntry centry = null;
			if (cluster == null || cluster.isEmpty())
				centry = clusterConf.getClusterEntryByName(this, clusterName);
			else
				centry = clusterConf.getClusterEntryByName(this, cluster);

			ClusterData clusterData = lookupClient(centry);
			return clusterData.client.unmountVolume(volName, mountPath, username, pCid, pCinum, pUniq, userInfo);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Parses "cid.cinum.uniq", for example "2049.35.131122" into 2049, 35 and 131122, and asks the
	 * default cluster for the mount path as the current user. A wrong number of parts or a
	 * non-integer part throws an IOException; other failures come back as null from getMountPath.
	 */
	public String getMountPathFid(String fidStr)  throws IOException {
		String[] fidTriple = FID_SPLITTER.split(fidStr);

		if (fidTriple.length != 3) {
			throw new IOException(fidStr + ": Invalid fid format");
		}

		try {
			int[] fidInts = new int[] {
			    Integer.valueOf(fidTriple[0]),
				Integer.valueOf(fidTriple[1]),
				Integer.valueOf(fidTriple[2])
			};
			return getMountPath(null, userInfo.userName, fidInts[0], fidInts[1], fidInts[2]);
		} catch (NumberFormatException e) {
				throw new IOException(fidStr + ": Invalid fid format", e);
		}
	}

	/**
	 * Returns the client's mount path, or null after logging when any exception occurs, a failed
	 * lookup included.
	 */
	public String getMountPath(String cluster, String username, int pCid, int pCinum, int pUniq)
	{
		try {
			ClusterConf.ClusterEntry centry = null;
			if (cluster == null || cluster.isEmpty())
				centry = clusterConf.getClusterEntryByName(this, clusterName);
			else
				centry = clusterConf.getClusterEntryByName(this, cluster);

			ClusterData clusterData = lookupClient(centry);
			return clusterData.client.getMountPath(username, pCid, pCinum, pUniq, userInfo);
		} catch (Exception e) {
			LOG.error("Exception in getNewMountPath", e);
			return null;
		}
	}

	/**
	 * Creates a snapshot through the client on the named or default cluster; any exception gives
	 * -1.
	 */
	public int createSnapshot(String cluster, String volumeName, int volId, int rootCid, String snapshotName,
              boolean mirrorSnapshot, String username)
	{
		try {
			ClusterConf.ClusterEntry centry = null;
			if (cluster == null || cluster.isEmpty())
				centry = clusterConf.getClusterEntryByName(this, clusterName);
			else
				centry = clusterConf.getClusterEntryByName(this, cluster);

			ClusterData clusterData = lookupClient(centry);
			if (clusterData == null)
				return -1;

			return clusterData.client.createSnapshot(volumeName, volId, rootCid, snapshotName, mirrorSnapshot, username, userInfo);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the client's connect string, or null on any exception.
	 */
	private String getZkConnectStringInternal(String cName)
	{
		try {
			ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByName(this, cName);
			ClusterData clusterData = lookupClient(centry);
			if (clusterData == null)
				return null;
			return clusterData.client.getZkConnectString();
		} catch (Exception e) {
			return null;
		}
	}

	public String getZkConnectString() throws IOException {
		return getZkConnectStringInternal(clusterName);
	}

	private Object getMapRClient(String uri) throws IOException
	{
		if ( !uri.startsWith("maprfs:///")) {
			throw new IOException("Invalid prefix in " + uri + " expecting " + "maprfs:///");
		}
		uri = uri.replaceFirst("maprfs:///", "");
		if (uri.isEmpty()) {
			uri = clusterName;
		} else if (uri.matches("mapr/+")) {
			throw new IOException("Invalid cluster path in " + uri + " expecting " + "maprfs:///");
		} else{
			uri = uri.replaceFirst("mapr/", "");
			uri = uri.replaceAll("/+$", "");
		}
		String cName = uri;
		try {
			ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByName(this, cName);
			return lookupClient(centry).client;
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Finds job tracker addresses. With no conf, the default cluster's client supplies them.
     * Otherwise mapred.job.tracker (default "maprdummy") is read: a maprfs URI goes through that
     * cluster's client. Anything else, including a string that is not a URI, is parsed as a
     * comma-separated host:port list.
     */
    public InetSocketAddress[] getJobTrackerAddrs(Configuration conf) throws IOException {
        InetSocketAddress[] jobTrackerAddrs;
        MapRClientImpl client;
        if(conf == null) {
           ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByName(this, clusterName);
           ClusterData clusterData = lookupClient(centry);
           if (clusterData != null) {
               jobTrackerAddrs = clusterData.client.getJobTrackerAddrs();
           } else {
               throw new IOException("Invalid Configuration");
           }
        } else {
           String jobTrackerStr = conf.get("mapred.job.tracker", "maprdummy").trim();
           URI jobTrackerUri;
           try {
               jobTrackerUri = new URI(jobTrackerStr);
           } catch (Exception e) {
               return getAddrsFromConf(conf);
           }
           if ("maprfs".equals(jobTrackerUri.getScheme())) {
               client = (MapRClientImpl) getMapRClient(jobTrackerStr);
               if (client != null) {
                   jobTrackerAddrs = client.getJobTrackerAddrs();
               } else {
                   throw new IOException("Failed to get cluster information for " + jobTrackerStr);
               }
           } else {
               jobTrackerAddrs = getAddrsFromConf(conf);
           }
        }
        return jobTrackerAddrs;
    }

    /**
     * "h1:9001, h2:9001" gives two socket addresses, one for each trimmed entry.
     */
    private InetSocketAddress[] getAddrsFromConf(Configuration conf) {
        String[] jobTrackerStrs = getTrimmedStrings(conf.get("mapred.job.tracker", "maprdummy"));
        InetSocketAddress[] jobTrackerAddrs = new InetSocketAddress[jobTrackerStrs.length];
        for (int i = 0; i < jobTrackerStrs.length; i++) {
            jobTrackerAddrs[i] = NetUtils.createSocketAddr(jobTrackerStrs[i]);
        }
        return jobTrackerAddrs;
    }

    /**
     * The static registry shared by all instances.
     */
    public static ClusterConf getClusterConf() {
	    return clusterConf;
    }

	public final static String[] emptyStringArray = {};
    /**
     * Null or blank input returns the shared emptyStringArray. Otherwise " a , b " gives "a" and
     * "b"; an empty entry between two commas is kept, while trailing empty entries are dropped by
     * split.
     */
    public static String[] getTrimmedStrings(String str){
        if (null == str || "".equals(str.trim()))
            return emptyStringArray;

        return str.trim().split("\\s*,\\s*");
    }


	/**
	 * Formats a fid as cid.cinum.uniq, the form that isFidString and getMountPathFid accept.
	 */
	public static String fidToString(Common.FidMsg fid) {
		StringBuilder builder = new StringBuilder();
		builder.append(fid.getCid());
		builder.append(".");
		builder.append(fid.getCinum());
		builder.append(".");
		builder.append(fid.getUniq());
		return builder.toString();
	}

	/**
	 * Null gives false; anything else must match FID_PATTERN as a whole.
	 */
	public static boolean isFidString(String fid) {
		return (fid != null) && FID_PATTERN.matcher(fid).matches();
	}

	/**
	 * Throws for null or any string isFidString rejects. Called before the openFid, openFid2,
	 * createFid, deleteFid, mkdirsFid and setOwnerFid client calls.
	 */
	public static void validateFid(String fid) throws IOException {
		if (! isFidString(fid)) {
			throw new IOException(fid + ": Incorrect fid format");
		}
	}

	/**
	 * Creates a link without creating parents, and turns any nonzero code, -1 included, into an
	 * IOException.
	 */
	public void createSymbolicLink(Path target, Path link) throws IOException {
		int err = createSymlink(target.toString(), link, false);
		if (err != 0) {
			throw new IOException("Failed to create symbolic link: "
					+ link + " -> " + target + "."
					+ "Error: " + Errno.toString(err));
		}
	}


	/**
	 * Opens a table through the client, following redirects. The final code is not checked here,
	 * so the caller receives whatever inode the client returned.
	 */
	public Inode openTable(Path tableURI, MapRHTable htable) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);

		ErrorValue err = new ErrorValue();
		Inode table = null;

		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create mapr client for " + tableURI);

			initError(err);

			table = clusterData.client.openTable(tableName, err, htable, userInfo);

			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));
		return table;
	}

	
	/**
	 * Creates a table with the default file mode, following redirects. Code 38 throws at once with
	 * a licensing message, and any other nonzero final code throws. Returns the client's server
	 * string, requested through needServerInfo.
	 */
	public String createTable(Path tableURI, String user, Dbserver.TableAttr attr, Dbserver.TableAces aces,
			byte[][] splitKeys, boolean needServerInfo) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		String server = null;

		int mode = MapRClientImpl.getModeBits(FsPermission.getDefault(), getConf());
		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);
			initError(err);
			server = clusterData.client.createTable(tableName, user, attr,
					                               aces, mode, splitKeys, needServerInfo, err, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
            } else if (err.error == 38) {
    			throw new IOException("Failed to create table: " + tableName +
    					" , Error: Operation not permitted, need license with MapR-DB support enabled.");
            }
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0)
			throw new IOException("Failed to create table: " + tableName +
					", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		return server;
	}

	/**
	 * Converts the permission into table ACEs with AceHelper; uses no split keys and asks for no
	 * server info.
	 */
	public void createTable(Path tableURI, String user, Dbserver.TableAttr attr, AceHelper.DBPermission dbperm) throws IOException {
		createTable(tableURI, user, attr, AceHelper.getTablePermission(dbperm), (byte [][]) null, false);
	}
	
	/**
	 * Default attributes and ACEs, no split keys.
	 */
	public void createTable(Path tableURI, String user) throws IOException {
		createTable(tableURI, user, Dbserver.TableAttr.getDefaultInstance(),
					Dbserver.TableAces.getDefaultInstance(), (byte[][]) null, false);
	}

	/**
	 * Like createTable(Path, String) with a null user.
	 */
	public void createTable(Path tableURI) throws IOException {
		createTable(tableURI, null, Dbserver.TableAttr.getDefaultInstance(),
					Dbserver.TableAces.getDefaultInstance(), (byte[][]) null, false);
	}

	/**
	 * Default attributes and ACEs with caller-supplied split keys.
	 */
	public void createTable(Path tableURI, String user, byte[][] splitKeys) throws IOException {
		createTable(tableURI, user, Dbserver.TableAttr.getDefaultInstance(),
					Dbserver.TableAces.getDefaultInstance(), splitKeys, false);
	}

    /**
     * Builds the attributes from the default instance with only the bulk-load flag changed.
     */
    public void createTable(Path tableURI, byte[][] splitKeys, boolean isBulkLoad) throws IOException {
        Dbserver.TableAttr ta = Dbserver.TableAttr.getDefaultInstance();
        ta = ta.toBuilder().setBulkLoad(isBulkLoad).build();
        createTable(tableURI, null, ta,
                    Dbserver.TableAces.getDefaultInstance(), splitKeys, false);
    }


    /**
     * Looks up tablets starting at stKey, following redirects; any nonzero final code throws.
     */
    public Dbserver.TabletLookupResponse getTablets(Path tableURI, byte[] stKey) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);

		ErrorValue err = new ErrorValue();
		Dbserver.TabletLookupResponse lookupResp = null;

		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);

			lookupResp = clusterData.client.getTablets(tableName, stKey, err, userInfo);

			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0) {
			// The start key is decoded as UTF-8 only for the error message.
			String stKeyStr = stKey == null ? null : new String(stKey, "UTF-8");
			throw new IOException("Failed to get tablets on table: " + tableName +
					              " with startkey " + stKeyStr + ", Error: " +
					           Errno.toString(err.error) + " (" + err.error + ")");
		}
		return lookupResp;
	}

	/**
	 * Appends the ACEs from dbperm to those already in schFamily, then creates the family.
	 */
	public void createColumnFamily(Path tableURI, String name,
			                       Dbserver.ColumnFamilyAttr schFamily,
			                       AceHelper.DBPermission dbperm) throws IOException {
		  Dbserver.ColumnFamilyAttr update = schFamily.toBuilder().
					addAllAces(AceHelper.getCfPermission(dbperm)).build();
		  createColumnFamily(tableURI, name, update);
	}

	/**
	 * Creates a column family, following redirects. Code 38 throws with a licensing message, and
	 * any other nonzero final code throws.
	 */
	public void createColumnFamily(Path tableURI, String name,
			                       Dbserver.ColumnFamilyAttr schFamily) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);

		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);

			clusterData.client.createColumnFamily(tableName, name, schFamily, err, userInfo);

			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
            } else if (err.error == 38) {
    			throw new IOException("Failed to create columnfamily on table: " + tableName + " with name " + name +
    					", Error: Operation not permitted, need license with MapR-DB support enabled.");
            }
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0) {
			throw new IOException("Failed to create columnfamily on table: " + tableName + " with name " + name +
					              ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
	}

	/**
	 * Appends dbperm's ACEs before modifying.
	 */
	public void modifyColumnFamily(Path tableURI, String name,
                                   Dbserver.ColumnFamilyAttr schFamily,
			                       AceHelper.DBPermission dbperm) throws IOException {
		  Dbserver.ColumnFamilyAttr update = schFamily.toBuilder().
					addAllAces(AceHelper.getCfPermission(dbperm)).build();
		  modifyColumnFamily(tableURI, name, update);
	}

	/**
	 * Modifies a column family; errors are handled as in createColumnFamily.
	 */
	public void modifyColumnFamily(Path tableURI, String name,
                                   Dbserver.ColumnFamilyAttr cfAttr) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);

		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);

			clusterData.client.modifyColumnFamily(tableName, name, cfAttr, err, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
            } else if (err.error == 38) {
    			throw new IOException("Failed to modify columnfamily on table: " + tableName + " with name " + name +
    					", Error: Operation not permitted, need license with MapR-DB support enabled.");
            }
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0) {
			throw new IOException("Failed to modify columnfamily on table: " + tableName + " with name " + name +
					              ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
	}

	/**
	 * Deletes a column family; errors are handled the same way.
	 */
	public void deleteColumnFamily(Path tableURI, String name) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);

		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);

			clusterData.client.deleteColumnFamily(tableName, name, err, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
            } else if (err.error == 38) {
    			throw new IOException("Failed to delete columnfamily on table: " + tableName + " with name " + name +
    					", Error: Operation not permitted, need license with MapR-DB support enabled.");
            }
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0) {
			throw new IOException("Failed to delete columnfamily on table: " + tableName + " with name " + name +
					              ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
	}

	/**
	 * Lists column families, with ACEs when wantAces is set; any nonzero final code throws.
	 */
	public List<Dbserver.ColumnFamilyAttr> listColumnFamily(Path tableURI, boolean wantAces) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		List<Dbserver.ColumnFamilyAttr> colFamilyList;

		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);

			colFamilyList = clusterData.client.
					                 listColumnFamily(tableName, wantAces, err, userInfo);

			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0) {
			throw new IOException("Failed to list columnfamily on table: " + tableName +
					              ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
		return colFamilyList;
	}

	/**
	 * ACEs from dbperm, with no new identifier requested.
	 */
	public void modifyTableAttr(Path tableURI, Dbserver.TableAttr am, AceHelper.DBPermission dbperm)
			 throws IOException {
		modifyTableAttr(tableURI, am, AceHelper.getTablePermission(dbperm), false);
	}
	
	/**
	 * ACEs from dbperm, with the caller's genUuid.
	 */
	public void modifyTableAttr(Path tableURI, Dbserver.TableAttr am, AceHelper.DBPermission dbperm, boolean genUuid)
			 throws IOException {
		modifyTableAttr(tableURI, am, AceHelper.getTablePermission(dbperm), genUuid);
	}
	
	/**
	 * Explicit ACEs, with no new identifier requested.
	 */
	public void modifyTableAttr(Path tableURI, Dbserver.TableAttr am, Dbserver.TableAces aces)
			 throws IOException {
		modifyTableAttr(tableURI, am, aces, false);
	}
	
	/**
	 * Changes table attributes and ACEs, following redirects; genUuid is passed to the client.
	 * Code 38 throws with a licensing message, and other nonzero codes throw.
	 */
	public void modifyTableAttr(Path tableURI, Dbserver.TableAttr am, Dbserver.TableAces aces, boolean genUuid)
			           throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);
			clusterData.client.modifyTableAttr(tableName, am, aces, genUuid, err, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
            } else if (err.error == 38) {
    			throw new IOException("Failed to modify attribute on table: " + tableName +
    					", Error: Operation not permitted, need license with MapR-DB support enabled.");
            }
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0) {
			throw new IOException("Failed to modify attribute on table: " + tableName +
					                  ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
	}

	/**
	 * Returns the attributes, ACEs and identifier together; any nonzero final code throws.
	 */
	public TableProperties getTableAttr(Path tableURI) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		ErrorValue err = new ErrorValue();
		TableProperties tableProp;

		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);
			tableProp = clusterData.client.getTableAttr(tableName, err, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0 ) {
			throw new IOException("Failed to list attributes on table: " + tableName +
					", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
		return tableProp;
	}

	/**
	 * Splits the region named by fidstr. tableURI only chooses the cluster and names the table in
	 * messages, and fidstr stays the same across redirects. Errors are handled as in the other
	 * table calls.
	 */
	public void splitTableRegion(Path tableURI,
	                             String fidstr,
	                             boolean ignoreRegionTooSmallError) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);
			clusterData.client.splitTableRegion(fidstr,
					ignoreRegionTooSmallError,
					err);
			if (err.error < 0) {
				err.error = -err.error;
			}

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
			} else if (err.error == 38) {
				throw new IOException("Failed to split region of table: " + tableName +
						", Error: Operation not permitted, need license with MapR-DB support enabled.");
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0 ) {
			throw new IOException("Failed to split region of table: " + tableName +
					", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
	}

    /**
     * Packs the region named by fidstr, with ctype passed as given; routing and errors as in
     * splitTableRegion.
     */
    public void packTableRegion(Path tableURI,
                                String fidstr,
                                int ctype) throws IOException {
        int clusterCount = 0;
        String tableName = getName(tableURI);
        ErrorValue err = new ErrorValue();
        do {
            ClusterData clusterData = lookupClient(tableURI);
            if (clusterData == null)
                throw new IOException("Failed to create maprclient for " + tableName);

            initError(err);
            clusterData.client.packTableRegion(fidstr,
                    ctype,
                    err);
            if (err.error < 0) {
                err.error = -err.error;
            }

            if (err.error == 136) {
                tableURI = new Path(err.trailpath);
                tableName = getName(tableURI);
                clusterCount++;
            } else if (err.error == 38) {
                throw new IOException("Failed to pack region of table: " + tableName +
                        ", Error: Operation not permitted, need license with MapR-DB support enabled.");
            }
        } while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

        if (err.error != 0 ) {
            throw new IOException("Failed to pack region of table: " + tableName +
                    ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
        }
    }

	/**
	 * Merges the region named by fidstr; routing and errors as in splitTableRegion.
	 */
	public void mergeTableRegion(Path tableURI,
	                             String fidstr) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);
			clusterData.client.mergeTableRegion(fidstr, err);
			if (err.error < 0) {
				err.error = -err.error;
			}

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
			} else if (err.error == 38) {
				throw new IOException("Failed to merge region of table: " + tableName +
						", Error: Operation not permitted, need license with MapR-DB support enabled.");
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0 ) {
			throw new IOException("Failed to merge region of table: " + tableName +
					", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
	}

	/**
	 * Scanner over all tablets, starting from the first.
	 */
	public MapRTabletScanner getTabletScanner(Path tableURI) throws IOException {
		return new MapRTabletScanner(this, tableURI);
	}

	/**
	 * Asks the cluster holding path for information on the listed containers. There is no redirect
	 * loop; errors are logged, and the client's result is returned as is.
	 */
	public byte[] getContainerInfo(Path path, List<Integer> cidList) throws IOException {
		ClusterData clusterData = lookupClient(path);
		if (clusterData == null) {
			LOG.error("Failed to create maprclient for path " + path);
			return null;
		}
		int cids[] = new int[cidList.size()];
		for (int i = 0; i < cidList.size(); i++) {
			cids[i] = cidList.get(i);
		}
		ErrorValue err = new ErrorValue();
		initError(err);
		byte[] resp = clusterData.client.getContainerInfo(cids, err, userInfo);
		if ((err.error != 0) || (resp == null)) {
			LOG.error("Failed to get containerinfo for path " + path.toString() + "error " + err.error);
		}
		return resp;
	}

	/**
	 * Scanner starting at startKey.
	 */
	public MapRTabletScanner getTabletScanner(Path tableURI, byte[] startKey) throws IOException {
		return new MapRTabletScanner(this, tableURI, startKey);
	}

	/**
	 * Stats one tablet by fid on the cluster holding tablePath. Anything other than code 0 with a
	 * response throws, naming the fid as cid.cinum.uniq.
	 */
	public Dbserver.TabletStatResponse getTabletStat(Path tablePath, Common.FidMsg tabletFid) throws IOException {
		ClusterData clusterData = lookupClient(tablePath);
		if (clusterData == null)
			throw new IOException("Failed to create maprclient for path: " + tablePath.toString());
		ErrorValue err = new ErrorValue();
		initError(err);

		Dbserver.TabletStatResponse resp = clusterData.client.getTabletStat(tabletFid, err);
		if (err.error == 0 && resp != null) {
			return resp;
		} else {
			String fid = tabletFid.getCid() + "." + tabletFid.getCinum() + "." + tabletFid.getUniq();
			throw new IOException("Failed to get tablet stat for fid: " + fid);
		}
	}

	/**
	 * Adds a replica, following redirects. Code 38 throws with a licensing message, and other
	 * nonzero codes throw.
	 */
	public void addTableReplica(Path tableURI, Dbserver.TableReplicaDesc desc) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);
			clusterData.client.addTableReplica(tableName, desc, err, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
            } else if (err.error == 38) {
    			throw new IOException("Failed to add replica for table: " + tableName +
    					", Error: Operation not permitted, " +
    					"need M7/H7 license with DB Replication support enabled.");
            }
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));
        
		if (err.error != 0) {
			throw new IOException("Failed to add replica for table: " + tableName +
			                      ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
	}

	/**
	 * The clusterName parameter hides the field here, so the value passed to the client is the
	 * caller's, not this instance's default cluster. Errors are handled as in addTableReplica.
	 */
	public void editTableReplica(Path tableURI, String clusterName, String replicaPath, 
			                     boolean allowAllCfs, Dbserver.TableReplicaDesc desc) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);
			clusterData.client.editTableReplica(tableName, clusterName, replicaPath, 
					                          allowAllCfs, desc, err, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
            } else if (err.error == 38) {
    			throw new IOException("Failed to edit replica for table: " + tableName +
    					              ", Error: Operation not permitted, " + 
    					              "need M7/H7 license with ACE support enabled.");
            }
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));
        
		if (err.error != 0) {
			throw new IOException("Failed to edit replica for table: " + tableName +
				                  ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
	}


	/**
	 * Lists replicas, with optional statistics and refresh; any nonzero final code throws.
	 */
	public Dbserver.TableReplicaListResponse listTableReplicas(Path tableURI, 
			                               boolean wantStats, boolean refreshNow) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		Dbserver.TableReplicaListResponse resp;
		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);
			resp = clusterData.client.listTableReplicas(tableName, wantStats, refreshNow, err, userInfo);

			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0) {
			throw new IOException("Failed to list replicas for table: " + tableName +
					              ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
		return resp;
	}

	/**
	 * Removes a replica; errors are handled the same way.
	 */
	public void removeTableReplica(Path tableURI, Dbserver.TableReplicaDesc desc)
			                    throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);
			clusterData.client.removeTableReplica(tableName, desc, err, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
            } else if (err.error == 38) {
    			throw new IOException("Failed to remove replica for table: " + tableName +
    					              ", Error: Operation not permitted, " + 
    					              "need M7/H7 license with ACE support enabled.");
            }
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0) {
			throw new IOException("Failed to remove replica for table: " + tableName +
                                  ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
	}

	/**
	 * Adds an upstream source; errors are handled the same way.
	 */
	public void addTableUpstream(Path tableURI, Dbserver.TableUpstreamDesc desc) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);
			clusterData.client.addTableUpstream(tableName, desc, err, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
			} else if (err.error == 38) {
    			throw new IOException("Failed to add upstream for table: " + tableName +
    					              ", Error: Operation not permitted, " +
    					              "need M7/H7 license with DB Replication support enabled.");
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));
        
		if (err.error != 0 ) {
			throw new IOException("Failed to add upstream for table: " + tableName +
					                  ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
	}

	/**
	 * Lists upstreams; any nonzero final code throws.
	 */
	public Dbserver.TableUpstreamListResponse listTableUpstreams(Path tableURI) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		Dbserver.TableUpstreamListResponse resp;
		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);
			resp = clusterData.client.listTableUpstreams(tableName, err, userInfo);

			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0) {
			throw new IOException("Failed to list upstreams for table: " + tableName +
					              ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}

		return resp;
	}

	/**
	 * Removes an upstream; errors are handled the same way.
	 */
	public void removeTableUpstream(Path tableURI, Dbserver.TableUpstreamDesc desc) throws IOException {
		int clusterCount = 0;
		String tableName = getName(tableURI);
		ErrorValue err = new ErrorValue();
		do {
			ClusterData clusterData = lookupClient(tableURI);
			if (clusterData == null)
				throw new IOException("Failed to create maprclient for " + tableName);

			initError(err);
			clusterData.client.removeTableUpstream(tableName, desc, err, userInfo);
			if (err.error < 0)
				err.error = -err.error;

			if (err.error == 136) {
				tableURI = new Path(err.trailpath);
				tableName = getName(tableURI);
				clusterCount++;
            } else if (err.error == 38) {
    			throw new IOException("Failed to remove upstream for table: " + tableName +
		                              ", Error: Operation not permitted, " + 
		                              "need M7/H7 license with ACE support enabled.");
            }
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));

		if (err.error != 0) {
			throw new IOException("Failed to remove upstream for table: " + tableName +
	                              ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
		}
	}
    
    /**
     * Returns the server for container cid on the named or default cluster. A negative cid throws
     * before any lookup, and an error code or a null server also throws.
     */
    public String getServerForCid(int cid, String cluster) throws IOException {
	    if (cid < 0) {
	        throw new IOException("Invalid cid: " + cid);
	    }
		if (cluster == null || cluster.isEmpty()) {
			cluster = clusterName;
		}

		ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByName(this, cluster);
		ClusterData clusterData = lookupClient(centry);
		if (clusterData == null) {
		    throw new IOException("Failed to create maprclient for cluster " + cluster);
		}

		ErrorValue err = new ErrorValue();
		initError(err);

		String server = clusterData.client.getServerForCid(cid, err);
		if (err.error != 0 || server == null) {
			throw new IOException("Failed to get Server for cid: " + cid + 
					", cluster: " + cluster + " Error: " + 
					Errno.toString(err.error) + " (" + err.error + ")");
		}
		return server;
    }

	/**
	 * Resolves a URI to a cluster name using this instance's uri and default cluster; an
	 * unresolved URI throws.
	 */
	public String getClusterName(URI p) throws IOException {
		ClusterConf.ClusterEntry centry = clusterConf.getClusterByPath(this, p, uri, clusterName);
		if (centry != null)
		{
			return centry.getClusterName();
		}
		throw new IOException("Could not get cluster for " + uri + "Please check if " +
			                  "$MAPR_HOME/conf/mapr-clusters.conf has valid entries.");
	}
    
	/**
	 * Uses the default cluster.
	 */
	public String getServerForCid(int cid) throws IOException {
 		return this.getServerForCid(cid, clusterName);
	}

	/**
	 * Opens a file by parent fid. A zero hint delegates to openFid(String, String, long[]), which
	 * requires a non-empty file name. A positive hint calls the client's openFid2 with the whole
	 * PathId, and a negative hint throws.
	 */
	public FSDataInputStream openFid2(PathId pfid, String file, int readAheadBytesHint) throws IOException {
	     if (readAheadBytesHint < 0) {
	         throw new IOException("readAheadBytesHint cannot be negative");
	     } else if (readAheadBytesHint == 0) {
	         return openFid(pfid.getFid(), file, pfid.getIPs());
	     }

	     MapRFileSystem.validateFid(pfid.getFid());
	     if (LOG.isDebugEnabled())
	         LOG.debug("openFid2: " + pfid.toString() + (file != null ? "/" + file : ""));

	     ClusterData clusterData = lookupClient(clusterConf.getClusterEntryByName(this, clusterName));
	     if (clusterData == null)
	         throw new IOException("Failed to lookup cluster " + clusterName);

	     MapRFsInStream is = clusterData.client.openFid2(
	 				pfid, file, readAheadBytesHint, userInfo, statistics);
	     return new MapRFsDataInputStream(is);
	}

	/**
	 * Opens a file directly by fid on the default cluster with caller-supplied server addresses,
	 * chunk size and length. Negative sizes throw before the lookup.
	 */
	public FSDataInputStream openFid(String fid, long[] ips, long chunkSize, long fileSize) throws IOException {
	     MapRFileSystem.validateFid(fid);
             if (chunkSize < 0)
	         throw new IOException("Incorrect chunkSize");
              if (fileSize < 0)
	         throw new IOException("Incorrect file size");

	     ClusterData clusterData = lookupClient(clusterConf.getClusterEntryByName(this, clusterName));
	     if (clusterData == null)
	          return null;

	     MapRFsInStream is = clusterData.client.openFid(fid, ips, chunkSize, fileSize, userInfo, statistics);

	     return new MapRFsDataInputStream(is);
	}

	/**
	 * Opens the child file of a parent fid on the default cluster; the file name must be
	 * non-empty.
	 */
	public FSDataInputStream openFid(String pfid, String file, long[] ips) throws IOException {
	     MapRFileSystem.validateFid(pfid);
	     if (file == null || file.isEmpty())
	         throw new IOException("Invalid file");

	     ClusterData clusterData = lookupClient(clusterConf.getClusterEntryByName(this, clusterName));
	     if (clusterData == null)
	          return null;

	     MapRFsInStream is = clusterData.client.openFid(pfid, file, ips, userInfo, statistics);

	     return new MapRFsDataInputStream(is);
	}

	/**
	 * Creates the named child of a parent fid with the default mask, mode and chunkSize, as
	 * create(Path, boolean) would use.
	 */
	public FSDataOutputStream createFid(String pfid, String file) throws IOException {
		MapRFileSystem.validateFid(pfid);
		if (file == null || file.isEmpty())
			throw new IOException("Invalid file");

		ClusterData clusterData = lookupClient(clusterConf.getClusterEntryByName(this, clusterName));
		if (clusterData == null)
			return null;

		if (LOG.isDebugEnabled())
			LOG.debug("createFid: " + pfid + " / " + file);

		MapRFsOutStream os = clusterData.client.createFid(pfid, file, shouldUseDefaultBlockSize(),
				MapRClientImpl.getModeBits(FsPermission.getDefault(), getConf()), chunkSize, userInfo, statistics);

		return new MapRFsDataOutputStream(os);
	}

	/**
	 * Deletes the named child of a parent fid and returns true only for code 0.
	 */
	public boolean deleteFid(String pfid, String dir) throws IOException {
		MapRFileSystem.validateFid(pfid);

		ClusterData clusterData = lookupClient(clusterConf.getClusterEntryByName(this, clusterName));
		if (clusterData == null)
			return false;

		int error = clusterData.client.deleteFid(pfid, dir, userInfo);

		return error == 0;
	}

	/**
	 * Creates a directory under a parent fid with compression on, and returns the new directory's
	 * fid string from the client.
	 */
	public String mkdirsFid(String pfid, String dir) throws IOException {
		MapRFileSystem.validateFid(pfid);
		if (dir == null || dir.isEmpty())
			throw new IOException("Invalid directory");

		ClusterData clusterData = lookupClient(clusterConf.getClusterEntryByName(this, clusterName));
		if (clusterData == null)
			throw new IOException("Unable to connect to MapR cluster!");

		String childPfid = clusterData.client.mkdirsFid(pfid, dir,
				shouldUseDefaultBlockSize(), MapRClientImpl.getModeBits(FsPermission.getDefault(), getConf()),
				true, chunkSize, userInfo);

		return childPfid;
	}

	/**
	 * Creates a directory by path and returns its fid, through makeDir with needFid set.
	 */
	public String mkdirsFid(Path p) throws IOException
	{
		return makeDir(p, shouldUseDefaultBlockSize(),
			           MapRClientImpl.getModeBits(FsPermission.getDefault(), getConf()), true,
			           chunkSize, true /* need fid */, true /*createParent*/);
	}


	/**
	 * Follows symbolic links from path until it reaches a non-link, and returns that path if it is
	 * a table, else null. Relative targets resolve against the link's parent, so a link /d/t
	 * pointing to "real" leads to /d/real. A missing path or a missing target gives null.
	 */
	public Path resolveTablePath(Path path) throws IOException {
		if (!exists(path)) {
			return null;
		}

		MapRFileStatus status = getMapRFileStatus(path);
		while (status.isSymlink()) {
			Path target = status.getSymlink();
			if (!target.isAbsolute()) {
				target = new Path(status.getPath().getParent(), target);
			}
			if (exists(target)) {
				status = getMapRFileStatus(target);
			} else {
				return null;
			}
		}
		return status.isTable() ? status.getPath() : null;
	}

	/**
	 * True when the path, after following links, is a table.
	 */
	public boolean isTable(Path path) throws IOException
	{
		return resolveTablePath(path) != null;
	}

	/**
	 * Names a gateway lookup source number; unknown numbers give "None".
	 */
	public String GatewaySourceToString(int source) {
		if (source == Dbserver.GatewayLookupSource.GW_SOURCE_DNS.getNumber()) {
			return "DNS";
		} else if (source == Dbserver.GatewayLookupSource.GW_SOURCE_CLDB.getNumber()) {
			return "CLDB";
		} else if (source == Dbserver.GatewayLookupSource.GW_SOURCE_CONF.getNumber()) {
			return "mapr-clusters.conf";
		} else {
			return "None";
		}
	}	

	/**
	 * Asks the cluster holding file for gateway addresses toward dstCluster, following redirects
	 * by rewriting file. Code 38 throws with a licensing message. After the loop, other nonzero
	 * codes throw.
	 */
	public IPPort[] getGatewayIps(String file, String dstCluster, boolean skipCache, GatewaySource source) throws IOException {
		int clusterCount = 0;
		ErrorValue err = new ErrorValue();
		IPPort []ipPorts = null;
		String fileName = getName(new Path(file));
		do {
			ClusterData clusterData = lookupClient(new Path(file));
			if (clusterData == null) {
				LOG.error("Failed to get cluster info for file: " + file);
				throw new IOException("Invalid cluster provided");
			}	
			initError(err);
			ipPorts = clusterData.client.getGatewayIps(fileName, dstCluster, skipCache, source, err, userInfo);
			if (err.error < 0) {
				err.error = -err.error;
			}
			if (err.error == 136) {
				file = err.trailpath;
				fileName = getName(new Path(file));
				clusterCount++;
			} else if (err.error == 38) {
				throw new IOException("Failed to get gateway Ips. Error: Operation not permitted, "
						              + "need license with MapR-DB support enabled.");
			}
		} while ((err.error == 136) && (clusterCount < MAX_CLUSTERS_CROSSED));
		// 104 is reported as "no gateways" from the given source.
		if (err.error == 104) {
			throw new IOException("No valid gateways found. Source tried: " + GatewaySourceToString(source.source));
		}	
		if (err.error != 0) {
			throw new IOException("Failed to get gateway Ips, Error: " +
					Errno.toString(err.error) + " (" + err.error + ")");
		}
	
		return ipPorts;
	}

	/**
	 * No destination cluster, cache allowed, default source.
	 */
	public IPPort[] getGatewayIps(String file) throws IOException  {
		return getGatewayIps(file, null, false, new GatewaySource());
	}


	/**
	 * Replaces the statistics object; streams created afterwards get the new one.
	 */
	void setStatistics(FileSystem.Statistics stats) {
		this.statistics = stats;
	}

	/**
	 * True until getClustersfromConfObject reads fs.mapr.impl.clustername.unique (default true).
	 */
	public boolean getClusterNameUnique() {
		return this.clusterNameUnique;
	}

	/**
	 * Returns the live list, not a copy; getClustersfromConfObject and close clear it.
	 */
	public List<ClusterConf.ClusterEntry> getClusterList() {
		return this.localClusterList;
	}
}
