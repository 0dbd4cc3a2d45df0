/*
 * Keeps one process-wide registry of clusters and their CLDB address groups, read from the
 * clusters conf file under the install home, and sends protobuf RPCs to a cluster by trying its
 * groups in order. init fills clustersMap and makes the first parsed cluster the default, or falls
 * back to a single localhost entry when nothing is parsed. The sendRequest overloads resolve the
 * cluster and key type, then getDataForParticularCLDB authenticates, builds a native binding
 * through the private init overload, and retries while a CLDB reports it is becoming master.
 * Groups that fail are dropped from the stored list until a later init rebuilds it. getZkConnect
 * asks a CLDB for the ZooKeeper string once per cluster and caches the answer.
 */
package com.galvitor.baseutils.cldbutils;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.BaseUtilsHelper;
import com.galvitor.baseutils.Errno;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.MutableInt;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Some methods are synchronized and others, such as sendRequest and isValidClusterName, are not:
 * those read clustersMap directly and may call the synchronized init. clustersMap is a concurrent
 * map, but zkConnectStringMap is a plain HashMap that is only touched inside the synchronized
 * getZkConnect.
 */
public class CLDBRpcCommonUtils {
    private static final Logger LOG = Logger.getLogger(CLDBRpcCommonUtils.class);
    /**
     * Both file names are appended to the path from BaseUtilsHelper.getPathToMaprHome, so they
     * start with a slash.
     */
    private static final String MAPR_CLUSTER_FILE_NAME = "/conf/mapr-clusters.conf";
    private static final String MAPR_SERVER_TICKET_FILE_NAME = "/conf/maprserverticket";

    /* Default CLDB port set here */
    private static final int CLDB_PORT_DEFAULT = MapRConstants.DefaultCLDBPort;

    /**
     * The only address used when no cluster could be parsed; it pairs with the default CLDB port.
     */
    private static final String CLDB_LOCAL_HOST = "127.0.0.1";

    /**
     * Checks only the shape of four dot-separated groups of one to three digits; any other text is
     * treated as a hostname and resolved through DNS.
     */
    static Pattern patternIP = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
    /* all clusters : key- clustername, value- list of IpPort */
    private Map<String, List<IpPort>> clustersMap = new ConcurrentHashMap<String, List<IpPort>>();
    private static CLDBRpcCommonUtils s_instance;
    /**
     * Volatile because unsynchronized readers such as sendRequest and getCurrentClusterName read
     * it while synchronized init or setCurrentClusterName may replace it.
     */
    private volatile String defaultClusterName;
    /**
     * Holds the default name from before the first setCurrentClusterName call, so
     * resetCurrentClusterName can restore it; it is set once and never cleared.
     */
    private String origClusterName;
    /**
     * Holds the ZooKeeper string cached per cluster name; only successful (status 0) answers are
     * stored.
     */
    private Map<String, String> zkConnectStringMap = new HashMap<String, String>();

    static {
        // Runs before the instance is built, because the constructor's init already calls into
        // JNISecurity.
        ShimLoader.load();
        s_instance = new CLDBRpcCommonUtils();
    }

    private CLDBRpcCommonUtils() {
        // This placeholder survives only if init parses no cluster; otherwise init replaces it
        // with the first cluster found in the file.
        defaultClusterName = "default";
        init();
    }

    /**
     * singleton method
     *
     * @return CLDBRpcCommonUtils instance
     */
    public static CLDBRpcCommonUtils getInstance() {
        return s_instance;
    }

    /**
     * Method to get zk string for default cluster
     *
     * @return zk string
     */
    public synchronized String getZkConnect() {
        if (defaultClusterName == null) {
            LOG.error("Default cluster name is null. Can not get ZK string");
            return null;
        }
        return getZkConnect(defaultClusterName);
    }

    /**
     * Method to get zk string for cluster name provided
     *
     * @param clusterName
     * @return zk string
     */
    public synchronized String getZkConnect(String clusterName) {
        // Unlike sendRequest, an unknown name here does not trigger a reload of the conf file.
        if (clusterName == null || !clustersMap.containsKey(clusterName)) {
            LOG.error("Invalid cluster name specified: " + clusterName);
            return null;
        }

        String zkConnectString = zkConnectStringMap.get(clusterName);
        if (zkConnectString != null) {
            return (zkConnectString);
        }
        try {
            // Goes through the five-argument sendRequest, so the key type depends on whether
            // clusterName matches the default; null means every CLDB group of the cluster failed.
            byte[] responseData = sendRequest(clusterName, Common.MapRProgramId.CldbProgramId_VALUE,
                    CLDBProto.CLDBProg.IsCLDBMasterProc_VALUE, CLDBProto.isCLDBMasterRequest.newBuilder().build(),
                    CLDBProto.isCLDBMasterResponse.class);
            if (responseData == null) {
                LOG.error("No data is received from any cldb");
                return null;
            }
            try {
                CLDBProto.isCLDBMasterResponse response = CLDBProto.isCLDBMasterResponse.parseFrom(responseData);
                // A non-zero status is logged and gives null; nothing is cached, so a later call
                // asks again.
                if (response.getStatus() != 0) {
                    LOG.error("Non-valid status received from isCLDBMasterResponse: " + Errno.toString(response.getStatus()));
                    return null;
                }
                zkConnectString = response.getZkconnect();
                zkConnectStringMap.put(clusterName, zkConnectString);
                LOG.info("ZKConnect: " + zkConnectString);
            } catch (InvalidProtocolBufferException e) {
                LOG.error("Exception while parsing response from isCLDBMasterResponse", e);
                return null;
            }

        } catch (Throwable t) {
            // This also catches a MaprSecurityException rethrown from getDataForParticularCLDB,
            // turning it into a null result.
            LOG.error("Exception while trying to send RPC to CLDB", t);
            return null;
        }
        return zkConnectString;
    }

    /**
     * Method to initiate the CLDBRpcCommonUtils
     * Here the conf/mapr-clusters.conf file is read and a map
     * of Ips and Ports are initiated
     */
    public synchronized void init() {

        if (LOG.isDebugEnabled()) {
            LOG.debug("init");
        }
        // Tracks whether a cluster has been accepted yet; only the first accepted line sets
        // defaultClusterName. Each reload therefore resets the default to the file's first
        // cluster, even after setCurrentClusterName.
        String tempClusterName = null;
        // Parsing goes into this map first, so clustersMap is only changed after the whole file
        // has been read.
        Map<String, List<IpPort>> tempMap = new HashMap<String, List<IpPort>>();

        String maprHome = BaseUtilsHelper.getPathToMaprHome();
        String clusterConfFile = maprHome + MAPR_CLUSTER_FILE_NAME;

        // Open the clusters conf file
        try (BufferedReader bfr = new BufferedReader(new FileReader(clusterConfFile))) {
            String strLine = null;
            //Read File Line By Line
            while ((strLine = bfr.readLine()) != null) {
                // Lines whose first non-blank character is # are skipped. A blank line splits into
                // one empty token and is dropped by the length check below.
                if (strLine.matches("^\\s*#.*")) {  // comment line
                    continue;
                }
                // Example: "c1 k=v a:5000;b x" gives cluster c1, the option k=v, one group holding
                // a and b, and a second group holding x.
                String[] tokens = strLine.split("[\\s]+");
                if (tokens.length < 2) {
                    continue;
                }
                String clusterName = tokens[0];
                List<IpPort> ipList = new ArrayList<IpPort>();

                for (int i = 1; i < tokens.length; i++) {
                    if (tokens[i].contains("=")) {
                        // Needs exactly one name and one value: "k=" or "k=v=w" is logged and
                        // ignored. A rejected option is also only logged, and the rest of the line
                        // is still parsed.
                        String[] arr = tokens[i].split("=");
                        if (arr.length != 2 || (JNISecurity.SetClusterOption(clusterName, arr[0], arr[1]) != 0)) {
                            LOG.error("Invalid Conf options:" + tokens[i] + " for cluster " + clusterName);
                        }
                    } else {
                        // Semicolons separate hosts within one group; every group becomes one
                        // IpPort with a single shared port.
                        String[] cldbIps = tokens[i].split(";");
                        IpPort ipPort = new IpPort();

                        for (int j = 0; j < cldbIps.length; j++) {
                            int port = CLDB_PORT_DEFAULT;
                            String[] arr = cldbIps[j].split(":");
                            String host = arr[0];
                            // Trims around a comma: "x,y" keeps "y", while a trailing comma as in
                            // "x," keeps "x".
                            int index = host.indexOf(',');
                            if (index != -1) {
                                if (index < (host.length() - 1)) {
                                    host = host.substring(index + 1);
                                } else {
                                    host = host.substring(0, index);
                                }
                            }
                            // Without ":port" the default CLDB port is used. A non-numeric port
                            // also falls back to the default and so passes the range check; a
                            // numeric port outside 0..MAX_PORT_NUMBER drops only that host.
                            if (arr.length >= 2) {
                                try {
                                    port = Integer.valueOf(arr[1]);
                                } catch (NumberFormatException nfe) {
                                    LOG.error("Port is not Integer: " + arr[1] + ". Using default CLDB port: " + CLDB_PORT_DEFAULT);
                                }
                                if (port < 0 || port > MapRConstants.MAX_PORT_NUMBER) {
                                    LOG.error("Port is invalid number: " + port + ". Skipping " + cldbIps[j]);
                                    continue;
                                }
                            }
                            ipPort.addIPOrHost(host, port);
                        }
                        // A group whose hosts all failed to resolve or had bad ports is not kept.
                        if (ipPort.getNumIPs() > 0) {
                            ipList.add(ipPort);
                        }
                    }
                }
                // A cluster with no usable group is not added and cannot become the default.
                if (ipList.isEmpty()) {
                    LOG.error("No CLDBs defined for cluster: " + clusterName);
                    continue;
                }
                tempMap.put(clusterName, ipList);
                if (tempClusterName == null) {
                    defaultClusterName = clusterName;
                    tempClusterName = clusterName;
                }
            }
            // Entries are merged and then stale keys removed instead of clearing the map, so
            // concurrent readers never see an empty map mid-reload. Clusters dropped from the file
            // disappear, and every parsed cluster gets a fresh list.
            clustersMap.putAll(tempMap);
            for (Map.Entry<String, List<IpPort>> entry : clustersMap.entrySet()) {
                if (!tempMap.containsKey(entry.getKey())) {
                    clustersMap.remove(entry.getKey());
                }
            }
        } catch (FileNotFoundException fex) {
            // mapr-clusters.conf may be absent; defaults are used below
        } catch (Throwable t) {
            LOG.error("Exception during init", t);
        }

        // finish parsing of conf file
        JNISecurity.SetParsingDone();

        // Add defaults to clusterMap
        if (clustersMap.size() == 0) {
            // Only reached when nothing is registered, including when a file was read but had no
            // valid cluster line, since the removal loop above then empties the map.
            defaultClusterName = "default";
            List<IpPort> ipList = new ArrayList<IpPort>();

            IpPort ipPort = new IpPort();
            ipPort.addIPOrHost(CLDB_LOCAL_HOST, CLDB_PORT_DEFAULT);
            ipList.add(ipPort);
            clustersMap.put(defaultClusterName, ipList);
        }
    }

    /**
     * util method to convert ip string into int for rpc to consume
     *
     * @param addr string
     * @return integer version
     */
    public static int ipToInt(String addr) {
        if (addr.equals("localhost")) {
            addr = "127.0.0.1";
        }
        String[] addrArray = addr.split("\\.");
        long num = 0;
        for (int i = 0; i < addrArray.length; i++) {
            int power = 3 - i;
            num += ((Integer.parseInt(addrArray[i]) % 256 * Math.pow(256,
                    power)));
        }
        return (int) (num);
    }

    private long init(int cldbPort, List<String> cldbHostString, String clusterName, Security.ServerKeyType keyType,
                      int srcPort) throws CLDBRpcCommonUtilsException {
        // A zero binding is the failure signal that getDataForParticularCLDB checks.
        if (cldbHostString == null || cldbHostString.size() == 0) {
            return (0);
        }
        long binding;

        int[] cldbIps = new int[cldbHostString.size()];
        int idx = 0;
        for (String cldbIp : cldbHostString) {
            cldbIps[idx] = ipToInt(cldbIp);
            idx++;
        }

        try {
            // Called on every binding; a negative result is wrapped, like any other exception, in
            // CLDBRpcCommonUtilsException.
            int port = Rpc.initialize(0, 0, clusterName);
            if (port < 0) {
                throw new IOException("Error in RPC init");
            }
        } catch (Exception e) {
            throw new CLDBRpcCommonUtilsException("Exception in Rpc.initialize " + e);
        }

        // When no ticket is found for the cluster, the server ticket file is loaded and the lookup
        // repeated. A load error is only logged, and the binding is still created.
        if (JNISecurity.IsSecurityEnabled(clusterName)) {
            MutableInt mutableerr = new MutableInt();
            Security.TicketAndKey ticket = com.galvitor.security.Security.GetTicketAndKeyForCluster(keyType, clusterName, mutableerr);
            if (ticket == null) {
                int err = com.galvitor.security.Security.SetTicketAndKeyFile(getPathToServerTicketFile());
                if (err != 0) {
                    LOG.error("Error " + err + " in loading " + getPathToServerTicketFile());
                }
                ticket = com.galvitor.security.Security.GetTicketAndKeyForCluster(keyType, clusterName, mutableerr);
            }
        }

        // A positive srcPort selects the binding variant that fixes the local source port; 0 or
        // less uses the plain binding.
        if (srcPort > 0) {
            binding = Rpc.createBindingForIpsWithSrcPort(cldbIps, cldbPort, srcPort, clusterName, keyType.getNumber());
        } else {
            binding = Rpc.createBindingForIps(cldbIps, cldbPort, clusterName, keyType.getNumber());
        }
        return binding;
    }

    /**
     * Simple retry logic: with isHardMount, retries with exponential backoff
     * (capped) until a response is received
     *
     * @param clusterName
     * @param programId
     * @param procedureId
     * @param request
     * @param responseClass
     * @param isHardMount
     * @return response as byte[]
     * @throws Exception
     */
    public byte[] sendRequest(String clusterName, int programId, int procedureId, MessageLite request,
                              Class<? extends MessageLite> responseClass, boolean isHardMount) throws Exception {
        // With isHardMount a null result is retried forever. i is raised before each sleep and
        // capped at 6, so waits run 10, 20, 40, 80, 160 and then 320 seconds on every later try.
        int sleepTimeMillis = 5000;
        int i = 0;
        byte[] resp;
        do {
            if (clusterName != null) {
              resp = sendRequest(clusterName, programId, procedureId, request, responseClass);
            } else {
              // A null clusterName goes to the default cluster through the four-argument overload.
              resp = sendRequest(programId, procedureId, request, responseClass);
            }

            if (!isHardMount)
                return resp;

            if (resp == null) {
                // keep retrying the request until it succeeds.
                // This retry logic should only be used for MapR-FS client code
                // which requires all RPCs to succeed. This retry is not desired for
                // short living processes. e.g CLI, where we want to report failure quickly
                if (++i > 6)
                    i = 6;
                Thread.sleep(sleepTimeMillis * (1 << i));
            }
        } while (resp == null);

        return resp;
    }

    public byte[] sendRequest(int programId, int procedureId, MessageLite request,
                              Class<? extends MessageLite> responseClass) throws Exception {
        // Always uses ServerKey, without the name comparison the five-argument overload makes.
        return sendRequest(defaultClusterName, programId, procedureId, request, responseClass,
                Security.ServerKeyType.ServerKey);
    }

    public byte[] sendRequest(String clusterName, int programId, int procedureId, MessageLite request,
                              Class<? extends MessageLite> responseClass, Security.ServerKeyType keyType) throws Exception {
        // A source port of 0 selects the plain binding in the private init.
        return sendRequest(clusterName, programId, procedureId, request, responseClass, keyType, 0);
    }

    /**
     * method to send the binary request to the cluster its part of
     *
     * @param clusterName
     * @param programId
     * @param procedureId
     * @param request
     * @param responseClass
     * @param keyType
     * @param srcPort
     * @return response in byte[]
     * @throws Exception
     */
    public byte[] sendRequest(String clusterName, int programId, int procedureId, MessageLite request,
                              Class<? extends MessageLite> responseClass, Security.ServerKeyType keyType, int srcPort) throws Exception {
        if (clustersMap.get(clusterName) == null) {
            // An unknown name first forces a reload of the conf file, in case the cluster was
            // added since the last parse.
            init();
            if (clustersMap.get(clusterName) == null) {
                try {
                    //constructing a manual error
                    Method newBuilder = responseClass.getMethod("newBuilder");
                    Object returnObject = newBuilder.invoke(null);
                    Method statusMethod = returnObject.getClass().getMethod("setStatus", int.class);
                    returnObject = statusMethod.invoke(returnObject, 133);
                    Method build = returnObject.getClass().getMethod("build");
                    MessageLite buildObject = (MessageLite) build.invoke(returnObject);
                    byte[] bytes = buildObject.toByteArray();
                    LOG.error("Unable to reach cluster with name: " + clusterName + ". No entry found in file " + MAPR_CLUSTER_FILE_NAME + " for cluster " + clusterName + ". Failing the CLDB RPC with status " + 133);
                    return bytes;
                } catch (Exception e) {
                    LOG.error("Error while trying to construct erroneous response", e);
                    LOG.error("Cluster with name: " + clusterName + " is not found. Can not proceed with CLDB RPC");
                    return null;
                }
            }
        }
        byte[] retBytes;
        // cache the clusterCredentials in local, to avoid locking and unlocking in for loop
        if (clustersMap.get(clusterName).isEmpty()) {
            init();
        }
        // Works on a copy so the stored list is not altered mid-loop. The stored list is replaced
        // only when some group failed: with groups [A, B, C], if A fails and B answers, it becomes
        // [B, C] and the next call starts at B.
        List<IpPort> clusterCredentials = new ArrayList<IpPort>(clustersMap.get(clusterName));
        int origSize = clusterCredentials.size();
        Iterator<IpPort> iter = clusterCredentials.iterator();
        while (iter.hasNext()) {
            IpPort cldbCredentials = iter.next();
            retBytes = getDataForParticularCLDB(clusterName, cldbCredentials, programId, procedureId, request, responseClass, keyType, srcPort);
            if (retBytes != null) {
                if (clusterCredentials.size() != origSize) {
                    clustersMap.put(clusterName, clusterCredentials);
                }
                return retBytes;
            }
            iter.remove();
            LOG.info("Bad CLDB credentials removed: " + cldbCredentials);
        }

        // Update the clustersMap with the remaining credentials
        clustersMap.put(clusterName, clusterCredentials);
        return null;
    }

    /**
     * Method to send request to the given cluster; the server key is used for
     * the default cluster, the cluster key otherwise
     *
     * @param clusterName
     * @param programId
     * @param procedureId
     * @param request
     * @param responseClass
     * @return response
     * @throws Exception
     */
    public byte[] sendRequest(String clusterName, int programId, int procedureId, MessageLite request,
                              Class<? extends MessageLite> responseClass) throws Exception {
        Security.ServerKeyType keyType;
        // Compares case-insensitively. A null or non-default name gets ClusterKey.
        if (defaultClusterName.equalsIgnoreCase(clusterName)) {
            keyType = Security.ServerKeyType.ServerKey;
        } else {
            keyType = Security.ServerKeyType.ClusterKey;
        }
        return sendRequest(clusterName, programId, procedureId, request, responseClass, keyType);
    }


    /**
     * method to check cluster name validity in config file
     *
     * @param clusterName
     * @return boolean true/false
     */
    public boolean isValidClusterName(String clusterName) {
        // A miss triggers one reload before the name is reported invalid.
        if (clustersMap.get(clusterName) != null) {
            return true;
        }
        init();
        if (clustersMap.get(clusterName) != null) {
            return true;
        }
        LOG.error("Cluster with name: " + clusterName + " not found");
        return false;
    }

    /**
     * @return path string conf/mapr-clusters.conf
     */
    public String getPathToClustersConfFile() {
        String maprHome = BaseUtilsHelper.getPathToMaprHome();
        return maprHome + MAPR_CLUSTER_FILE_NAME;
    }

    /**
     * @return path string conf/maprserverticket
     */
    public String getPathToServerTicketFile() {
        String maprHome = BaseUtilsHelper.getPathToMaprHome();
        return maprHome + MAPR_SERVER_TICKET_FILE_NAME;
    }

    private byte[] getDataForParticularCLDB(String clusterName, IpPort cldbCredentials,
                                            int programId, int procedureId, MessageLite request,
                                            Class<? extends MessageLite> responseClass, Security.ServerKeyType keyType, int srcPort) throws Exception {
        try {
            MapRLoginHttpsClient loginClient = new MapRLoginHttpsClient();
            // Authenticates with the login client before binding, ahead of every attempt against
            // this group.
            loginClient.quietAuthenticateIfNeeded(clusterName);
            long binding = init(cldbCredentials.getPort(), cldbCredentials.getAddr(), clusterName, keyType, srcPort);
            if (binding == 0) {
                return null;
            }
            // Responses are parsed reflectively, so responseClass must have static
            // parseFrom(ByteString) and an int getStatus.
            Method parseFromMethod = responseClass.getMethod("parseFrom", ByteString.class);
            int nAttempt = 0;
            byte[] retBytes;
            Integer status = 0;
            final int MAX_ATTEMPTS = 6;

            do {
                // Status 30 ends the loop with null, so the caller moves on to the next group.
                // Status 3 retries the same CLDB, sleeping 3, 5, 7, 9 and 11 seconds after
                // attempts 1 to 5; the sixth status 3 ends the loop with null. Any other status,
                // including 0, returns the bytes.
                retBytes = Rpc.sendRequest(binding, programId, procedureId, request);
                if (retBytes != null) {
                    Object returnObjects = parseFromMethod.invoke(null, ByteString.copyFrom(retBytes));
                    Method statusMethod = returnObjects.getClass().getMethod("getStatus");
                    status = (Integer) statusMethod.invoke(returnObjects);
                    if (status == null) {
                        LOG.error("Return Status is not Integer: " + status);
                    } else if (status.intValue() == 30) {
                        // read-only CLDB
                        LOG.error(cldbCredentials.toString() + " is READ_ONLY CLDB. Trying another one");
                    } else if (status.intValue() == 3) {
                        // CLDB is becoming master; retry on the same CLDB
                        if (++nAttempt == 1) {
                            // Logged only on the first status 3, so the retries do not repeat the
                            // message.
                            LOG.error(cldbCredentials.toString() + " is attempting to become a master. Retrying !");
                        }
                        if (nAttempt < MAX_ATTEMPTS) {
                            Thread.sleep((2 * nAttempt + 1) * 1000);
                        }
                    } else {
                        /* either rpc is successful or some other error is received. Simply return the received data */
                        return retBytes;
                    }
                } else {
                    LOG.error("No data returned in RPC: " + cldbCredentials.toString() + ". Continue searching for correct CLDB");
                }
            } while (retBytes != null && status.intValue() == 3 && nAttempt < MAX_ATTEMPTS);
        } catch (CLDBRpcCommonUtilsException e) {
            // A failed binding only skips this group; sendRequest then tries the next one.
            LOG.error("Exception while trying to bind on: " + cldbCredentials.toString());
        } catch (MaprSecurityException se) {
            LOG.error(se);
            // Rethrown rather than swallowed, so a security failure stops the search over the
            // remaining groups.
            throw se;
        } catch (Exception ex) {
            LOG.error("Exception while trying to send RPC to CLDB: " + cldbCredentials.toString() + ". Trying another host/port", ex);
        }
        return null;
    }


    /**
     * Method to give the IpPort object give a clusterName
     *
     * @param clusterName
     * @return returns IpPort object
     */
    public synchronized IpPort getCurrentValidIpPort(String clusterName) {
        // Returns the first entry of the stored list, or null when every CLDB in it has failed.
        if (clustersMap.get(clusterName) == null || !clustersMap.containsKey(clusterName)) {
            return null;
        }
        List<IpPort> clusterCredentials = clustersMap.get(clusterName);
        // Failed groups are removed from the front of the stored list, so the first entry is the
        // group that last answered.
        return clusterCredentials.isEmpty() ? null : clusterCredentials.get(0);
    }

    /**
     * method to get the default cluster's IpPort object
     *
     * @return IpPort objet
     */
    public IpPort getCurrentValidIpPort() {
        return getCurrentValidIpPort(defaultClusterName);
    }

    /**
     * @return current cluster clusterName
     */
    public String getCurrentClusterName() {
        return defaultClusterName;
    }

    /**
     * helpful method to set the current cluster
     *
     * @param clusterName
     */
    public synchronized void setCurrentClusterName(String clusterName) {
        if (!clustersMap.containsKey(clusterName)) {
            // Only names already in clustersMap are accepted; no reload is attempted.
            throw new IllegalArgumentException("Cluster " + clusterName + " is not known");
        }
        // The original is saved only on the first switch, so a later reset returns to the default
        // from before any switch, not the previous one.
        if (origClusterName == null) {
            origClusterName = defaultClusterName;
        }
        defaultClusterName = clusterName;
    }

    public synchronized void resetCurrentClusterName() {
        if (origClusterName != null) {
            // origClusterName is kept after restoring, so it is still used by any later switch and
            // reset.
            defaultClusterName = origClusterName;
        }
    }

    /**
     * @return Map<String, List < IpPort>> : whole cluster's map
     */
    public Map<String, List<IpPort>> getClusterMap() {
        // Returns the live map, so changes made by callers affect routing.
        return clustersMap;
    }

    /**
     * @return <List<IpPort> : all the current valid ips of default cluster
     */
    public List<IpPort> getDefaultClusterIpPort() {
        // Returns the stored list, which sendRequest may replace with a shorter one at any time.
        return clustersMap.get(defaultClusterName);
    }

    /**
     * Groups CLDB addresses that share one port. ips holds resolved addresses and originalAddr the
     * text from the conf file, added in matching order.
     */
    public static class IpPort {
        private List<String> ips;
        private List<String> originalAddr;
        /**
         * Starts at the default port and is overwritten by every successful add, so in
         * "a:5000;b:5001" both hosts use 5001.
         */
        private int port = CLDB_PORT_DEFAULT;

        public IpPort() {
            ips = new ArrayList<String>();
            originalAddr = new ArrayList<String>();
        }

        public void addIPOrHost(String addr, int port) {
            Matcher match = CLDBRpcCommonUtils.patternIP.matcher(addr);
            String ip = addr;
            // Hostnames are resolved once, here. A host that does not resolve is left out of both
            // lists and does not change the port.
            if (!match.matches()) {
                /* Supplied addr is just hostname. Need to get IP from it */
                ip = convertHostToIp(addr);
                if (ip == null) {
                    LOG.error("Can not find non-local IP based on provided hostname: " + addr);
                }
            }
            if (ip != null) {
                ips.add(ip);
                originalAddr.add(addr);
                this.port = port;
            }
        }

        public int getNumIPs() {
            return ips.size();
        }

        public List<String> getAddr() {
            // Returns the live list; the private init converts these strings to ints with ipToInt.
            return ips;
        }

        public List<String> getOriginalAddr() {
            return originalAddr;
        }

        public int getPort() {
            return port;
        }

        @Override
        public String toString() {
            // For two addresses this yields "CLDB Ips: a-b-, Port: p", with a trailing dash.
            String ipStr = "";
            for (String ip : ips) {
                ipStr = ipStr + ip + "-";
            }
            return "CLDB Ips: " + ipStr + ", Port: " + port;
        }
    }

    /**
     * method to convert a String host into IP address
     *
     * @param host
     * @return string IP
     */
    public static String convertHostToIp(String host) {
        try {
            // A literal IP comes back unchanged; for a hostname the address InetAddress picks
            // first is used.
            InetAddress ia = InetAddress.getByName(host);
            return ia.getHostAddress();
        } catch (UnknownHostException e) {
            LOG.error("Can not find IP for host: " + host, e);
            return null;
        }
    }

    public synchronized long[] getCldbBindings(String clusterName) throws CLDBRpcCommonUtilsException {
        long[] cldbBindings;

        List<IpPort> ipPorts = clustersMap.get(clusterName);
        // A missing or empty list forces a reparse before bindings are built.
        if (ipPorts == null || ipPorts.isEmpty())
            init();

        ipPorts = clustersMap.get(clusterName);
        if (ipPorts == null || ipPorts.isEmpty()) {
            LOG.error("Unable to get CLDB bindings for cluster " + clusterName);
            return null;
        }

        cldbBindings = new long[ipPorts.size()];
        Iterator<IpPort> itr = ipPorts.iterator();
        int index = 0;
        while (itr.hasNext()) {
            IpPort ipPort = itr.next();
            // Builds one binding per group, always with ServerKey and no source port. A failure in
            // any group throws, so no partial array is returned.
            cldbBindings[index++] = init(ipPort.getPort(), ipPort.getAddr(), clusterName, Security.ServerKeyType.ServerKey, 0);
        }
        return cldbBindings;
    }
}
