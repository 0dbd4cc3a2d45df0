/*
 * Keeps the list of clusters and their CLDB addresses, loaded from conf/mapr-clusters.conf under
 * the MapR home directory when the object is built, and maps a URI or path to one ClusterEntry.
 * Lookups go through getClusterByPath or getClusterByUri into fastClusterByPath. That method picks
 * an entry by a /mapr/<cluster> path prefix, or by the URI host as a cluster name or address, or
 * else falls back to the first or the named default cluster. Entries can also be replaced at run
 * time by updateClusterEntry or created on demand for an unknown address. The lookup and update
 * methods lock on the list they use, and a passed MapRFileSystem may supply its own list instead
 * of the shared one.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.security.JNISecurity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.IOUtils;

/*
 * Implements MapR FileSystem generic clusterContainer
 */

public class ClusterConf implements MapRConstants {
	private static final Log LOG = LogFactory.getLog(ClusterConf.class);
	private String clusterConfFile;
	/**
	 * Age in milliseconds (600000, ten minutes) after which getIPs rereads an entry that came from
	 * the conf file.
	 */
	long cldbInfoRefreshPeriod = 600000;

	public static long ipToLong(String addr) throws UnknownHostException
    {
		long result = 0;
		String[] addrArray = InetAddress.getByName(addr).getHostAddress().split("\\.");
		for (int i = 3; i >= 0; i--)
			result |= Long.parseLong(addrArray[3 - i]) << (i * 8);
		return result & 0xFFFFFFFF;
	}

	/**
	 * Address and port of one CLDB; the address falls back to the host name when addr is null or
	 * empty.
	 */
	public class IpPort {
		private final String addr;
		private final int port;

		public IpPort(String hname, String addr, int port) {
			if (addr != null && addr.length() != 0)
				this.addr = addr;
			else
				this.addr = hname;

			this.port = port;
		}

		public String getAddr() {
			return addr;
		}

		public int getPort() {
			return port;
		}
	};

	/**
	 * One cluster's name and CLDB address list, plus a packed array of those addresses that getIPs
	 * builds lazily and caches.
	 */
	public class ClusterEntry {
		private String clusterName;
		private List<IpPort> ipList;

		/**
		 * Packed (address << 32) + port values; null means not built yet, and rereadConf resets it
		 * so the next getIPs rebuilds it.
		 */
		private long[] ips = null;
		long cldbInfoUpdatedTime;
		// Set for an entry read from the conf file; only such an entry is reread from it.
		boolean fromConfFile;

		public ClusterEntry(String clusterName, List<IpPort> ipList) throws UnknownHostException {
			this.clusterName = clusterName;
			this.ipList = ipList;
			this.cldbInfoUpdatedTime = System.currentTimeMillis();
		}

		public String getClusterName() {
			return clusterName;
		}


		/**
		 * Empties the existing ipList in place and refills the same list object from the file, so
		 * holders of getIpList see the new addresses. The entry lock is held across the file read,
		 * which also locks the shared cluster list. If the file has no line for this cluster, an
		 * IOException is thrown and ipList stays empty.
		 */
		public void rereadConf() throws IOException {
			synchronized (this) {
				//Lets clear current list and re read from mapr-clusters.conf
				ipList.clear();
				if ( ClusterConf.this.readAndUpdateCldbInfo(true, clusterName,ipList) == -1)
					throw new IOException("Could not resolve any CLDB hostnames for the cluster: " + clusterName);
				ips = null;
				cldbInfoUpdatedTime= System.currentTimeMillis();
			}
			LOG.info("Updated centry for the cluster " + clusterName);
		}
		public List<IpPort> getIpList() {
			return ipList;
		}

		public long[] getIPs() throws IOException {

			// The age check runs before the cache check, so a stale entry from the conf file is
			// reread even when ips is already built.
			long duration = System.currentTimeMillis() - cldbInfoUpdatedTime;
			if (fromConfFile && duration >= cldbInfoRefreshPeriod) {
				rereadConf();
			}
			if (ips == null) {
				synchronized (this) {

					ArrayList<Long> arr = new ArrayList<Long>();

					for (IpPort ipPort : ipList)
					{
						try
						{
							long val = (ipToLong(ipPort.getAddr()) << 32) + (ipPort.getPort() & 0xFFFFl);
							arr.add(val);
						}
						catch (UnknownHostException e)
						{
							if (LOG.isWarnEnabled())
								LOG.warn("Could not resolve CLDB hostname " + ipPort.getAddr() + ", for cluster: " + clusterName);
                        }
                    }

					if (!arr.isEmpty())
					{
						// Shuffling gives each built array a random CLDB order rather than the
						// file order.
						Collections.shuffle(arr);

						ips = new long[arr.size()];

						for(int i = 0; i < arr.size(); i++)
							ips[i] = arr.get(i);
					}
				}
			}

			if (ips == null)
			{
				throw new IOException("Could not resolve any CLDB hostnames for cluster: " + clusterName);
			}
			else
				return ips;
		}
	}

	/**
	 * Shared list of entries, used when no MapRFileSystem with its own list is passed.
	 */
	private List<ClusterEntry> clusterList;

	private void addIpPortToList(List<IpPort> ipList,String addrArr, String cName) {
		String[] ipPortArr = addrArr.split(";");

		for ( String ipPortStr : ipPortArr ) {
			ipPortStr = ipPortStr.trim();
			if (ipPortStr.isEmpty()) continue;
			String hname = null;

			int idx = ipPortStr.indexOf(",");

			if (idx != -1) {
				hname = ipPortStr.substring(0, idx);
				ipPortStr = ipPortStr.substring(idx + 1);
			}

			IpPort ipPort;
			if (ipPortStr.contains(":")) {
				String[] arr = ipPortStr.split(":");
				int port = Integer.parseInt(arr[1]);
				if (port < 0 || port > MAX_PORT_NUMBER){
					if (cName != null && !cName.isEmpty())
						System.err.println("Invalid port # for cluster " + cName);
					continue;
				}
				ipPort = new IpPort(hname, arr[0], Integer.parseInt(arr[1]));
			}
			else
				ipPort = new IpPort(hname, ipPortStr, DefaultCLDBPort); //Default port

			ipList.add(ipPort);
			return;
		}
	}

	/**
	 * Replaces the named cluster: every entry with that name is removed, then a new entry is added
	 * if at least one address parsed. Any exception from parsing is swallowed, which leaves the
	 * name removed with no new entry. The new entry is not marked fromConfFile, so getIPs never
	 * rereads it.
	 */
	public void updateClusterEntry(MapRFileSystem fs, String cName, String[] cldbLocations) {
		List<ClusterEntry> clusters;
		// A MapRFileSystem whose getClusterNameUnique() is false supplies its own cluster list;
		// otherwise the shared list is used.
		if (fs != null && !fs.getClusterNameUnique()) {
			clusters = fs.getClusterList();
		}
		else	
			clusters = this.clusterList;

		synchronized (clusters) {
			// Remove the entry if exists
			Iterator<ClusterEntry> iter = clusters.iterator();
			while (iter.hasNext()) {
				ClusterEntry centry = iter.next();		
				if (centry.getClusterName().equals(cName))
					iter.remove();
			}

			// Now create a new centry
			List<IpPort> ipList = new ArrayList<IpPort>();
			try {
				for (String cldb:cldbLocations) 
					addIpPortToList(ipList, cldb, null);

				if (ipList.size() != 0) { 		
					ClusterEntry centry = new ClusterEntry(cName, ipList);
					clusters.add(centry);
				} 
			} catch (Exception e) {

			}
		}
	}

	public void updateClusterEntry(String cName, String[] cldbLocations) {
		updateClusterEntry(null, cName, cldbLocations);
	}

	/**
	 * Loads the shared list once from the conf file; the result code is not checked, and a missing
	 * file leaves the list empty.
	 */
	public ClusterConf() {
		clusterList = new ArrayList<ClusterEntry>();
		readAndUpdateCldbInfo(false,null, null);
	}

	/**
	 * Reads the file line by line; each non-blank line not starting with # is a cluster name
	 * followed by whitespace-separated tokens. Tokens holding '=' go to
	 * JNISecurity.SetClusterOption and the rest are address specs. In full mode each line with an
	 * address becomes a new entry marked fromConfFile. In search mode only the line named
	 * searchClusterName is parsed, into inputIpList, and reading stops there. After a complete
	 * read, -1 is returned whenever foundSearchCluster stayed false; a missing file returns 0, and
	 * any other exception clears clusterList and returns 0.
	 */
	private int readAndUpdateCldbInfo(boolean searchForSingleCluster,String searchClusterName,List<IpPort> inputIpList) {
		boolean foundSearchCluster = false;
		List<IpPort> ipList;
		synchronized (clusterList) {
			// The home directory comes from the mapr.home.dir property, then MAPR_HOME, then
			// /opt/mapr/.
			String maprHome = System.getProperty("mapr.home.dir");

			if (maprHome == null) {
				maprHome = System.getenv("MAPR_HOME");	
				if (maprHome == null) 
					maprHome ="/opt/mapr/";
			}	

			// strip the quotes
			if (maprHome.startsWith("\"")) {
				// Cuts the first and last character, so the closing quote is taken to be the last
				// character.
				maprHome = maprHome.substring(1,maprHome.length()-1);
			}

			this.clusterConfFile = maprHome + "/conf/mapr-clusters.conf";
			FileReader fr = null;
			try {
				fr = new FileReader(clusterConfFile);
				if (fr != null) {
					BufferedReader b = new BufferedReader(fr);			
					String strLine;
					while ((strLine = b.readLine()) != null) {
						strLine = strLine.trim();
						if (strLine.isEmpty() || strLine.startsWith("#")) 
							continue;
						String[] tokens = strLine.split("[\\s]+");
						if (tokens.length < 2) 
							continue;

						String clusterName = tokens[0];						
						if (searchForSingleCluster) {
							if (!clusterName.equals(searchClusterName))								
								continue; //search for entries only of this specific clustername
							foundSearchCluster = true;
							ipList = inputIpList;
						}
						else {
							ipList = new ArrayList<IpPort>();
						}

						// see whether or not we have options following that
						for (int i=1; i<tokens.length; i++) {
							if (tokens[i].contains("=")) {
								String[] arr = tokens[i].split("=");
								// A token such as 'a=b=c' or 'k=' splits into an array whose
								// length is not 2 and is logged, as is a nonzero result from
								// SetClusterOption.
								if (arr.length != 2 || JNISecurity.SetClusterOption(clusterName, arr[0], arr[1]) != 0) {
									LOG.error("Invalid Conf options:" + tokens[i] + " for cluster " + clusterName);                              
								}
							} else
								addIpPortToList(ipList,tokens[i],clusterName);
						}

						if ( !searchForSingleCluster && ipList.size() != 0) { 		
							ClusterEntry centry = new ClusterEntry(clusterName, ipList);
							centry.fromConfFile = true;
							clusterList.add(centry);
						}

						// SetParsingDone is called after every parsed cluster line, not once at
						// the end.
						JNISecurity.SetParsingDone();
						if (foundSearchCluster)  
							break;					
					}
					b.close();
					if (!foundSearchCluster)
						return -1;
				}
			} catch (FileNotFoundException fe) {

			} catch (Exception e) {
				// Any parse error, such as a non-numeric port, empties the whole shared list, in
				// search mode too.
				clusterList.clear();
				System.err.println("Failed to build cluster list from " + this.clusterConfFile);
				System.err.println(e.getLocalizedMessage());				
			} finally {
				IOUtils.closeStream(fr);
			}
		}
		return 0;
	}
	/**
	 * For the list built by the constructor, index 0 holds the first cluster line of the file,
	 * which serves as the default cluster.
	 */
	private ClusterEntry getFirstClusterEntry(MapRFileSystem fs){
		List<ClusterEntry> clusters;
		if (fs != null && !fs.getClusterNameUnique()) {
			clusters = fs.getClusterList();
		}
		else 
			clusters = this.clusterList;	

		synchronized(clusters) {
			if (clusters.size() == 0)
				return null;
			return clusters.get(0);
		}
	}

	public ClusterEntry getClusterEntryByAddr(MapRFileSystem fs, String ip, int port)  {
		List<ClusterEntry> clusters;
		if (fs != null && !fs.getClusterNameUnique()) {
			clusters = fs.getClusterList();
		}
		else 
			clusters = this.clusterList;

		synchronized(clusters) {
			for (ClusterEntry centry: clusters) {
				for (IpPort ipPort : centry.getIpList() ) {
					if (ipPort.getAddr().equalsIgnoreCase(ip) && ipPort.getPort() == port)
						return centry;
				}
			}		
			// Create a cluster entry out of this 
			List<IpPort> ipList = new ArrayList<IpPort>();
			IpPort ipPort = new IpPort("",ip, port);
			ipList.add(ipPort);
			String clusterName = ip + ":" + port;
			try {
				ClusterEntry centry = new ClusterEntry(clusterName, ipList);
				clusters.add(centry);
				return centry;
			} catch (Exception e) {

			}
			return null;
		}
	}

	public ClusterEntry getClusterEntryByAddr(String ip, int port) {
		return getClusterEntryByAddr(null,ip,port);
	}

	/**
	 * Exact, case-sensitive name match; returns null when absent.
	 */
	public ClusterEntry getClusterEntryByName(MapRFileSystem fs, String clusterName)  {
		List<ClusterEntry> clusters;
		if (fs != null && !fs.getClusterNameUnique()) {
			clusters = fs.getClusterList();
		}
		else 
			clusters = this.clusterList;

		synchronized(clusters) {
			for (ClusterEntry centry: clusters) {
				if (centry.getClusterName().equals(clusterName))
					return centry;
			}
		}
		return null;
	}

	public ClusterEntry getClusterEntryByName(String clusterName) {
		return getClusterEntryByName(null, clusterName);
	}

	/**
	 * Turns the -1 of a URI without a port into DefaultCLDBPort. A port of 0 or above
	 * MAX_PORT_NUMBER is logged and also replaced, and any other value is kept.
	 */
	private int getPort(int port) {	
		if (port < 0) // use default
			port = DefaultCLDBPort;
		else if (port == 0 || port > MAX_PORT_NUMBER) {
			if (LOG.isErrorEnabled()) {
				LOG.error(new StringBuilder().append("Invalid port ").append(
						port).append(" specified in ").append(this.clusterConfFile).append(", using default port ").append(DefaultCLDBPort).append(" instead")
						.toString());
			}
			port = DefaultCLDBPort;
		}

		return port;
	}

	public  ClusterEntry getClusterByUri(MapRFileSystem fs,URI name) throws IOException {		
		//first lets check if has whether the authority is cluster name or ip addr
		return fastClusterByPath(fs,name,null);
	}

	public  ClusterEntry getClusterByUri(URI name) throws IOException {		
		return getClusterByUri(null,name);
	}

	/**
	 * With no host and a null fsClusterName, a '/mapr/cl1/a' path splits into '', 'mapr', 'cl1',
	 * 'a', so index 2 names the cluster; otherwise the first entry is used. With no host and a set
	 * fsClusterName, that named default is used, and a miss in either no-host case throws
	 * IOException. With a host and a port it looks up by address; with a host only, by cluster
	 * name first, then by address with the default port.
	 */
	private ClusterEntry fastClusterByPath(MapRFileSystem fs, URI pathURI, String fsClusterName) throws IOException {
		ClusterEntry centry = null;
		if (pathURI.getHost() == null) {
			String exceptMsg = null;
			// no authority, means default usage	
			if (fsClusterName == null) {
				// no default cluster. Now lets check if path is fully-qualified
				exceptMsg = "No default cluster in " + clusterConfFile;
				String rawPath = pathURI.getPath();
				if (rawPath.matches("^/mapr/.+")) { //The correct format for Fully qualified names is /mapr/<clustername>/<path>, Extract clustername
					String clusterName = rawPath.split("/")[2];
					centry = getClusterEntryByName(clusterName);
				}
				else
					centry = getFirstClusterEntry(fs);
			} else {
				exceptMsg = "Cluster " + fsClusterName +
						" not found in " + this.clusterConfFile;

				centry = getClusterEntryByName(fs,fsClusterName);
			}
			if (centry == null)
				throw new IOException(exceptMsg);
		} else {
			// could be mapr name
			if (pathURI.getPort() != -1) {
				centry = getClusterEntryByAddr(fs,pathURI.getHost(), getPort(pathURI.getPort()));
			} else {
				centry = getClusterEntryByName(fs,pathURI.getHost());	
				if (centry == null) {
					centry = getClusterEntryByAddr(fs,pathURI.getHost(), getPort(-1));
				}
			}
		}

		return centry;
	}

	/**
	 * A path under /mapr/<cluster> must name a known cluster, or an IOException is thrown, and
	 * exactly /mapr or /mapr/ is rejected. Any other path, including one like /maprfoo, goes to
	 * fastClusterByPath.
	 */
	public ClusterEntry getClusterByPath(MapRFileSystem fs, URI p, URI fsUri, String fsClusterName) throws IOException {
		String rawPath = p.getPath();
		String clusterName = null;

		if (rawPath.startsWith("/")) {
			if (rawPath.startsWith("/mapr")) // fully qualified name
			{		
				if (rawPath.matches("^/mapr/.+")) { //The correct format for Fully qualified names is /mapr/<cluster>/<path>, Extract clustername
					clusterName = rawPath.split("/")[2];								      
					ClusterEntry centry = getClusterEntryByName(fs,clusterName);
					if (centry == null)
						throw new IOException("Cluster "+ clusterName +" has no entry in "  + this.clusterConfFile);
					else
						return centry;
				} else {
					if (rawPath.equals("/mapr") || rawPath.equals("/mapr/") ) 
						throw new IOException("Invalid path " + rawPath + ". " +
								"The correct format for fully-qualified names is: " +
								"/mapr/"+"<cluster>/<path>");
				}
			}
		}
		return fastClusterByPath(fs, p, fsClusterName);
	}

	public ClusterEntry getClusterByPath(URI p, URI fsUri, String fsClusterName) throws IOException {
		return getClusterByPath(null,p, fsUri, fsClusterName);
	}
	
	/**
	 * Returns the live shared list, not a copy; the methods above lock on it before use.
	 */
	public List<ClusterEntry> getClusterList(){
		return this.clusterList;
	}
}
