/*
 * Reads the daemon user and group from conf/daemon.conf under the MapR home into a single shared
 * instance, then uses the cluster's server ticket file to get a server key from the CLDB and
 * caches a server ticket made with that key. The no-argument generateTicketAndSetServerKey
 * resolves the current cluster name and delegates to the named overload. That overload loads the
 * ticket, checks its expiry and sends a GetServerKey request with the ticket's credentials. It
 * then installs the returned key, generates a renewable ticket under it, stores that ticket for
 * the cluster and applies any blacklist sent back in the response.
 */
package com.galvitor.security;

import com.galvitor.baseutils.BaseUtilsHelper;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.TicketAndKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClusterServerTicketGeneration {
    private static final Logger LOG = Logger.getLogger(ClusterServerTicketGeneration.class);

    /**
     * Must stay declared above s_instance: static fields initialise in textual order, and the
     * constructor reads maprHome while s_instance is being built.
     */
    private static String maprHome = BaseUtilsHelper.getPathToMaprHome();
    private String maprUser; // user name will be used as master user name for server ticket
    private String maprGroup;

    // singleton implementation
    private static ClusterServerTicketGeneration s_instance = new ClusterServerTicketGeneration();

    /**
     * Failures here are only logged, leaving maprUser and maprGroup null. Catching Throwable keeps
     * the class initialiser from failing, so getInstance still returns an instance when
     * daemon.conf is missing or unreadable.
     */
    private ClusterServerTicketGeneration() {
        Properties daemonConfProperties = new Properties();
        String daemonConfName = maprHome + "/conf/daemon.conf";
        try (Reader dataReader = new FileReader(daemonConfName)) {
            daemonConfProperties.load(dataReader);

            this.maprUser = daemonConfProperties.getProperty("mapr.daemon.user");
            this.maprGroup = daemonConfProperties.getProperty("mapr.daemon.group");
        } catch (FileNotFoundException nfe) {
            LOG.warn("File not found: " + daemonConfName);
        } catch (IOException e) {
            LOG.warn("Exception while trying to read properties from: " + daemonConfName, e);
        } catch (Throwable t) {
            LOG.warn("Exception while trying to read properties from: " + daemonConfName, t);
        }
    }

    public static ClusterServerTicketGeneration getInstance() {
        return s_instance;
    }

    public void generateTicketAndSetServerKey()
            throws IOException {
        // A null name stops the call with an IOException before any ticket file or RPC is touched.
        String currentClusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
        if (currentClusterName == null) {
            throw new IOException("Current cluster name is not found");
        }

        generateTicketAndSetServerKey(currentClusterName);
    }


    public void generateTicketAndSetServerKey(String clusterName)
            throws IOException {
        // The ticket path is fixed under the MapR home, so clusterName chooses only which
        // cluster's ticket is looked up and where the result is stored, not which file is read.
        String ticketPath = maprHome + "/conf/maprserverticket";

        if (!new File(ticketPath).exists()) {
            throw new FileNotFoundException("Security is enabled, but userTicketFile can not be found.");
        }

        // Set the MapR Ticket file as the ticket to ask the CLDB for a server key.
        Security.SetTicketAndKeyFile(ticketPath);

        // Get MapR Ticket from memory
        MutableInt err = new MutableInt();
        // Reads the CldbKey ticket for this cluster after the file was set just above; a nonzero
        // code in err aborts with that code in the message.
        TicketAndKey ticketKey = Security.GetTicketAndKeyForCluster(ServerKeyType.CldbKey, clusterName, err);
        if (err.GetValue() != 0) {
            throw new IOException("Could not get the ticket: " + err.GetValue());
        }

        // The expiry is in seconds: 1,700,000,000 becomes 1,700,000,000,000 ms before it is
        // compared with the current time.
        long ticketExpTime = ticketKey.getExpiryTime();
        // since the ticket expiry time is in seconds, we need to convert it to milliseconds
        if (ticketExpTime * 1000L < System.currentTimeMillis()) {
            throw new IOException("My Ticket Expired");
        }

        // Get the user creds
        CredentialsMsg userCreds = ticketKey.getUserCreds();
        CredentialsMsg.Builder newCreds = CredentialsMsg.newBuilder(userCreds);
        // Only a blank user name is replaced, and only in the builder copy; without a daemon user
        // the name stays empty and the ticket below is generated with it.
        if (userCreds.getUserName() == null || userCreds.getUserName().isEmpty()) {
            if (maprUser != null) {
                newCreds.setUserName(maprUser);
            } else {
                LOG.warn("UserName is not known and will create issues later on");
            }
        }

        CLDBProto.GetServerKeyRequest.Builder bldSK = CLDBProto.GetServerKeyRequest.newBuilder();
        bldSK.setCreds(userCreds);
        bldSK.setSendBlacklistInfo(true);

        // Get the userKey from the CLDB
        byte[] data = null;
        // Any Throwable from the RPC, including runtime errors, is rethrown as an IOException with
        // the original as its cause.
        try {
            data = CLDBRpcCommonUtils.getInstance().
                    sendRequest(clusterName, MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.GetServerKeyProc.getNumber(),
                            bldSK.build(), CLDBProto.GetServerKeyResponse.class, ServerKeyType.CldbKey);
        } catch (final Throwable t) {
            throw new IOException("RPC Request to get ServerKey. No data returned", t);
        }

        if (data == null) {
            throw new IOException("userKey is null from CLDB!");
        }

        CLDBProto.GetServerKeyResponse keyResp = CLDBProto.GetServerKeyResponse.parseFrom(data);
        // A nonzero status is an errno code, turned into text for both the log and the exception.
        if (keyResp.getStatus() != 0) {
            LOG.error("Request to get ServerKey failed with error: " + Errno.toString(keyResp.getStatus()));
            throw new IOException("Request to get ServerKey failed with error: " + Errno.toString(keyResp.getStatus()));
        }

        if (!keyResp.hasServerKey()) {
            throw new IOException("key from CLDB does not contain a server key!");
        }

        Key serverKey = keyResp.getServerKey();

        // Copies the repeated gids field into an int array, the form GenerateTicketAndKey takes.
        int[] gids = new int[newCreds.getGidsCount()];
        for (int i = 0; i < newCreds.getGidsCount(); i++) {
            gids[i] = newCreds.getGids(i);
        }
        // For the server, create a TicketAndKey object. Uses the
        // server key as the key for generating the ticket.
        boolean renewable = true;
        // The key must be installed under ServerKey before generation, because the ticket is
        // generated with the ServerKey type. The new ticket reuses the cluster ticket's expiry
        // time.
        Security.SetKey(ServerKeyType.ServerKey, serverKey);
        TicketAndKey localTicketAndKey =
                Security.GenerateTicketAndKey(ServerKeyType.ServerKey, newCreds.getUserName(),
                        newCreds.getUid(), gids, ticketExpTime, 0L, renewable, err);
        if (err.GetValue() != 0) {
            throw new IOException("Could not generate ticket: " + err.GetValue());
        }

        // Reached only after every earlier check passed, so a failure at any step leaves nothing
        // cached for the cluster and skips the blacklist update.
        Security.SetTicketAndKey(ServerKeyType.ServerKey, clusterName, localTicketAndKey);
        updateBlacklistInfo(keyResp);
        LOG.info("Server key was cached for cluster: " + clusterName);
    }

    /**
     * Fills two parallel arrays in list order, so uids[i] and blacklistTimes[i] describe the same
     * entry: entries (5, t1) and (7, t2) give [5, 7] and [t1, t2]. An empty list makes no call at
     * all.
     */
    private void updateBlacklistInfo(CLDBProto.GetServerKeyResponse keyResp) {
        int numOfBlacklistedAes = keyResp.getBlacklistedaesCount();

        if (numOfBlacklistedAes > 0) {
            List<CLDBProto.BlacklistedAeMsg> blacklistedAes = keyResp.getBlacklistedaesList();
            int[] uids = new int[numOfBlacklistedAes];
            long[] blacklistTimes = new long[numOfBlacklistedAes];
            Iterator<CLDBProto.BlacklistedAeMsg> iterator = blacklistedAes.iterator();
            int index = 0;
            CLDBProto.BlacklistedAeMsg blacklistedAe = null;
            while (iterator.hasNext()) {
                blacklistedAe = iterator.next();
                uids[index] = blacklistedAe.getId();
                blacklistTimes[index] = blacklistedAe.getBlacklistTime();
                index++;
            }

            Security.BlacklistAndCloseConnections(uids, blacklistTimes, true);
        }
    }
}
