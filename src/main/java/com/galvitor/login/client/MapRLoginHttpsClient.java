/*
 * Obtains, renews, stores and removes a user's cluster tickets. authenticateIfNeeded first checks
 * the ticket already loaded in the native security layer, then reloads the user's ticket file, and
 * finally falls back to Kerberos. Password, Kerberos, renew and ticket-type requests are all
 * turned into JSON and posted over HTTPS by authenticateWithMapRCluster to the cluster's CLDB
 * addresses in shuffled order. processResponse decodes a successful reply into a TicketAndKey and
 * merges it into a text ticket file that holds one "cluster encodedTicket" line per cluster,
 * written through a temp file and a rename. The cluster map and current cluster name are read once
 * per instance, while the Kerberos runtime probe is cached statically for the whole JVM.
 */
package com.galvitor.login.client;

import com.google.common.collect.Maps;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.JVMProperties;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.MapRLoginException;
import com.galvitor.login.common.AuthResponse;
import com.galvitor.login.common.GenTicketTypeRequest;
import com.galvitor.login.common.KerberosAuthRequest;
import com.galvitor.login.common.PasswordAuthRequest;
import com.galvitor.login.common.RenewRequest;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.json.JSONException;

public class MapRLoginHttpsClient implements MapRLoginClient {

  private static Logger LOG = Logger.getLogger(MapRLoginHttpsClient.class);
  /**
   * A snapshot taken when the instance is built. authenticateWithMapRCluster rejects any cluster
   * missing from it and copies each address list before shuffling, so this map's lists keep their
   * order.
   */
  private Map<String, List<CLDBRpcCommonUtils.IpPort>> clustersMap = CLDBRpcCommonUtils
      .getInstance().getClusterMap();
  /**
   * Used as the mechanism OID both when the CLDB's target name is created and when the GSS context
   * is created.
   */
  public static final String SPNEGO_OID = "1.3.6.1.5.5.2";
  public static final String NT_GSS_KRB5_PRINCIPAL = "1.2.840.113554.1.2.2.1";
  /**
   * JAAS application entry name. isKerberosAnOption probes for it, and
   * getMapRCredentialsViaKerberos logs in with it as the last resort.
   */
  public static final String MAPR_CLIENT_KERBEROS = "MAPR_CLIENT_KERBEROS";
  /**
   * The default cluster for every overload that takes no cluster argument.
   */
  private String currentClusterName = CLDBRpcCommonUtils.getInstance()
      .getCurrentClusterName();
  /**
   * Together with kerberosCheckDone this is a JVM-wide cache, guarded by the synchronized
   * isKerberosAnOption. Once the check is done, later changes to the JAAS configuration are not
   * seen.
   */
  private static boolean kerberosRuntimeAvailable = false;
  private static boolean kerberosCheckDone = false;
  /**
   * When true, Kerberos authentication asks Hadoop's current user for a Subject if the access
   * control context holds no Kerberos principal.
   */
  private boolean checkUGI = true;


  /**
   * Evaluated once. renameFile reads it to decide whether to delete the target file and retry the
   * rename.
   */
  private static final boolean windows
  = System.getProperty("os.name").startsWith("Windows");
  static {
    // Runs once when the class is initialised, before any instance exists.
    JVMProperties.init();
  }

  public void quietAuthenticateIfNeeded() {
    quietAuthenticateIfNeeded(currentClusterName);
  }

  /**
   * Only MapRLoginException is swallowed and logged at debug level; runtime exceptions still
   * propagate, and the ticket obtained is discarded.
   */
  public void quietAuthenticateIfNeeded(String cluster) {
    try {
      authenticateIfNeeded(cluster);
    } catch (MapRLoginException e) {
      LOG.debug("Exception in authentication suppressed. May cause issues later.");
      LOG.debug(e.getMessage(), e);
    }
  }

  @Override
  public Security.TicketAndKey authenticateIfNeeded() throws MapRLoginException {
    return authenticateIfNeeded(currentClusterName);
  }

  @Override
  public Security.TicketAndKey authenticateIfNeeded(String cluster) throws MapRLoginException {
    LOG.debug("Entering authenticate if needed.");
    // Kerberos availability is decided before any attempt, so that a ticket-file failure knows
    // whether Kerberos can still rescue it instead of throwing.
    return authenticateIfNeeded(cluster, isKerberosAnOption(cluster));
  }

  private Security.TicketAndKey authenticateIfNeeded(boolean hasKerberosOption) throws MapRLoginException {
    return authenticateIfNeeded(currentClusterName, hasKerberosOption);
  }

  // uses a usable loaded ticket, otherwise reloads the ticket file, and finally falls back to kerberos
  private Security.TicketAndKey authenticateIfNeeded(String cluster, boolean hasKerberosOption)
    throws MapRLoginException {
    // Callers must accept null here: with security off no ticket is produced at all.
    if (!isSecurityEnabled(cluster)) {
      LOG.debug("security appears to be off");
      return null;
    }
    // only check here; a missing or expired ticket does not throw
    if (doesSecurityHaveGoodKey(cluster, false)) {
      LOG.debug("Already have good ticket, done");
      return getTicket(cluster);
    }
    LOG.debug("Try reloading the ticket file");
    // The path comes from the native layer and is the same file that processResponse writes and
    // logOut deletes.
    File file = new File(JNISecurity.GetUserTicketAndKeyFileLocation());
    if (file.exists()) {
      // Loads the whole ticket file into the native layer; a nonzero return is a native error
      // code.
      int errno = com.galvitor.security.Security.SetTicketAndKeyFile(file.toString());
      if (errno != 0) {
        // only throw if there isn't a kerberos option that might solve things
        if (!hasKerberosOption) {
          throw new MapRLoginException("Unable to load ticket file '" + file + "', error = " + errno);
        }
      } else if (doesSecurityHaveGoodKey(cluster, !hasKerberosOption)) {
        return getTicket(cluster);
      }
    } else if (!hasKerberosOption) {
      throw new MapRLoginException("Unable to authenticate as ticket is not available");
    }
    LOG.debug("Try kerberos");
    // Passes a null desired duration, which goes into the Kerberos request unchanged.
    Security.TicketAndKey tk = getMapRCredentialsViaKerberos(cluster, null);
    // processResponse has already written the ticket to the file; installing it in the native
    // layer as well lets later getTicket and doesSecurityHaveGoodKey calls find it without a
    // reload.
    com.galvitor.security.Security.SetTicketAndKey(Security.ServerKeyType.ServerKey, cluster, tk);
    return tk;
  }

  @Override
  public boolean isSecurityEnabled() throws MapRLoginException {
    return isSecurityEnabled(currentClusterName);
  }

  @Override
  public boolean isSecurityEnabled(String cluster) {
    return JNISecurity.IsSecurityEnabled(cluster);
  }

  /**
   * The error code is ignored, so this can return null when the native layer has no ticket for the
   * cluster.
   */
  private Security.TicketAndKey getTicket(String cluster) {
    MutableInt err = new MutableInt();
    return com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.ServerKey,
        cluster, err);
  }

  /*
  * Use the Mapr Security jni api to determine validity of users credentials.
  * This will check the loaded credentials for the cluster.
  * If they exist it will check the expiry time of the credentials.
  * When bailOnError is set, it throws a MapRLoginException instead of returning false.
  * */
  private boolean doesSecurityHaveGoodKey(String cluster, boolean bailOnError)
    throws MapRLoginException {

    MutableInt err = new MutableInt();
    Security.TicketAndKey tk =
        com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.ServerKey, cluster, err);
    // Both conditions must hold: a non-null ticket paired with a nonzero error code is treated the
    // same as a missing ticket.
    if (tk != null && err.GetValue() == 0) {

      //check the time validity of the ticket
      if (com.galvitor.security.Security.IsTicketAndKeyUsable(tk)) {
        LOG.debug("found existing MapR ticket");
        return true;
      } else if (bailOnError) {
        throw new MapRLoginException("Found ticket for cluster '" + cluster + "' but it has expired." );
      }

    }
    // Reached when no usable ticket was found. A found but expired ticket has already thrown above
    // when bailOnError is set, so this message covers only the missing case.
    if (bailOnError) {
      throw new MapRLoginException("Failed to find ticket for cluster '" + cluster + "', error = " + err);
    }
    return false;
  }

  /**
   * The per-cluster Kerberos check runs on every call, but the runtime probe below runs at most
   * once per JVM. Synchronisation stops two threads from both running the probe.
   */
  private static synchronized boolean isKerberosAnOption(String cluster) {
    if (!JNISecurity.IsKerberosEnabled(cluster)) {
      LOG.debug("Kerberos not configured for this cluster.");
      return false;
    }
    LOG.debug("Kerberos available for this cluster. Determining if kerberos authentication supported in runtime");

    if (!kerberosCheckDone) {
      kerberosCheckDone = true;
      try {
        if (Configuration.getConfiguration().getAppConfigurationEntry(MAPR_CLIENT_KERBEROS) != null) {
          LOG.debug("Found JAAS configuration " + MAPR_CLIENT_KERBEROS);
          // The principal is never used; it only serves as a probe. If constructing it throws, the
          // catch below leaves kerberosRuntimeAvailable false.
          KerberosPrincipal p = new KerberosPrincipal("anything");
          LOG.debug("Found Kerberos runtime");
          kerberosRuntimeAvailable = true;
        } else {
          LOG.debug("No Kerberos JAAS configuration");
        }
      } catch (Exception e) {
        LOG.debug("Failed to detect kerberos runtime. No Kerberos usage." + e.getMessage());
      }
      if (kerberosRuntimeAvailable) {
        LOG.debug("Kerberos is an option");
      } else {
        LOG.debug("Kerberos is not an option");
      }
    }
    return kerberosRuntimeAvailable;
  }

  /*
   * Try to get a ticket to the MapR cluster by using a username and password.
   * Relies on the credentials being valid uid and correct password.
   * */
  @Override
  public Security.TicketAndKey getMapRCredentialsViaPassword(String username,
      String password,
      Long desiredTicketDurInSecs) throws MapRLoginException {
    return getMapRCredentialsViaPassword(currentClusterName, username, password, desiredTicketDurInSecs);
  }

  @Override
  public Security.TicketAndKey getMapRCredentialsViaPassword(String cluster,
      String username,
      String password,
      Long desiredTicketDurInSecs) throws MapRLoginException {
    // Password logins post to the "/login/password" endpoint, and a successful reply is stored in
    // the default ticket file.
    AuthResponse response = authenticateWithMapRCluster(cluster,
        getPasswordAuthRequestString(username, password, desiredTicketDurInSecs), "/login/password");
    return processResponse(cluster, response);
  }

  /*
     * Try to get a ticket to the  MapR cluster by using kerberos credentials.
     * The service principal is found by using the Security jni api.
     * */
  @Override
  public Security.TicketAndKey getMapRCredentialsViaKerberos(Long desiredTicketDurInSecs)
      throws MapRLoginException {
    return getMapRCredentialsViaKerberos(currentClusterName, desiredTicketDurInSecs);
  }

  @Override
  public void setCheckUGI(boolean checkUgi) {
    // Affects only later getMapRCredentialsViaKerberos calls on this instance.
    checkUGI = checkUgi;
  }

  /**
   * Do kerberos authentication. The normal way to use this is to have been through the Java kerberos authentication
   * before calling this method. Optionally, this method will also attempt to use the Hadoop UGI object to get the
   * kerberos principal that was used for authentication. This can be useful when the main flow was run within
   * UserGroupInformation.doAs() but no JAAS kerberos subject is present in the current access control context.
   * If still no kerberos principal is found, a login with the MAPR_CLIENT_KERBEROS JAAS configuration is attempted.
   *
   * @param cluster This is the name of the MapR cluster to authenticate with
   * @param desiredTicketDurInSecs The desired duration for the ticket obtained
   * @return The ticket and key for the MapR cluster
   * @throws MapRLoginException If anything goes wrong
   */
  @Override
  public Security.TicketAndKey getMapRCredentialsViaKerberos(String cluster,
      Long desiredTicketDurInSecs)
      throws MapRLoginException {

    // Logged once at info level outside the privileged action; the same check is repeated inside
    // the action, where it actually changes the GSS context.
    if (JNISecurity.IsReplayDetectionDisabled(cluster)) {
      LOG.info("REPLAY DETECTION DISABLED");
    }

    AuthResponse response;
    try {
      // Finds a Subject only if an enclosing Subject.doAs set one on the current access control
      // context.
      AccessControlContext context = AccessController.getContext();
      Subject subject = Subject.getSubject(context);
      if (subject == null || subject.getPrincipals(KerberosPrincipal.class).isEmpty()) {
        if (LOG.isDebugEnabled()) {
          if (subject == null) {
            LOG.debug("No subject found");
          } else {
            LOG.debug("Subject found but no Kerberos principal in it");
          }
        }
        if (checkUGI) {
          LOG.debug("Will attempt to check UGI object for Kerberos creds");
          try {
            // Looked up by reflection, so the class loads without Hadoop present. Only
            // ClassNotFoundException is ignored; any other reflection failure reaches the outer
            // catch and becomes a MapRLoginException.
            Class aclass = Class.forName("org.apache.hadoop.security.UserGroupInformation");
            Method m = aclass.getMethod("getCurrentUser", (Class[]) null);
            Object ugi = m.invoke(null, (Object[]) null);
            // getDeclaredMethod together with setAccessible lets the call work even when the
            // method is not public.
            m = aclass.getDeclaredMethod("getSubject", (Class[]) null);
            m.setAccessible(true);
            subject = (Subject) m.invoke(ugi, (Object[]) null);
          } catch (ClassNotFoundException e) {
            LOG.debug("Couldn't find UGI object. Doesn't matter.");
          }
        } else {
          LOG.debug("UGI checking disabled.");
        }

        if (subject == null || subject.getPrincipals(KerberosPrincipal.class).isEmpty()) {
          LOG.debug("No subject with Kerberos found even after (optionally) checking Hadoop UGI object");

          // The last resort. A failed JAAS login throws LoginException, which the outer catch
          // wraps with a "Failure during kerberos authentication" message.
          LoginContext lcontext = new LoginContext(MAPR_CLIENT_KERBEROS);
          lcontext.login();
          subject = lcontext.getSubject();
        }
      }

      LOG.debug("Client kerberos identity: " + subject.getPrincipals());

      final String clusterName = cluster;

      // The action runs with the chosen Subject's credentials so GSS can find the Kerberos
      // tickets. A checked exception thrown inside run comes back wrapped in
      // PrivilegedActionException and is unwrapped below.
      response = Subject.doAs(subject, new PrivilegedExceptionAction<AuthResponse>() {
        @Override
        public AuthResponse run() throws Exception {
          // Uses the principal configured for the cluster, or a default built from the cluster
          // name when none is configured.
          String serverPrinc = getCLDBKerberosName(clusterName);

          // ask GSS to find our identity
          GSSManager manager = GSSManager.getInstance();
          LOG.debug("Attempting to connect to kerberos server that has the identity '" + serverPrinc + "'");
          // The name is parsed as a Kerberos principal name and canonicalised for the SPNEGO
          // mechanism.
          GSSName serverName = manager.createName(serverPrinc, new Oid(NT_GSS_KRB5_PRINCIPAL),
              new Oid(SPNEGO_OID));
          GSSContext context =
              manager.createContext(serverName, new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);

          // in some cases, we want to disable replay detection.  If so, this can be done in mapr-clusters.conf
          if (JNISecurity.IsReplayDetectionDisabled(clusterName)) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("Replay detection disabled in mapr-clusters.conf");
            }
            // Must come before the first initSecContext call, because context options are only
            // honoured before the handshake starts.
            context.requestReplayDet(false);
          }

          // allow mutual authentication.
          context.requestMutualAuth(true);

          // transmit a kerberos token to the server.
          byte[] intoken = new byte[0];
          byte[] credBytes = null;
          // An empty input token starts the handshake, and the returned bytes are the client's
          // first token for the server.
          byte[] outtoken = context.initSecContext(intoken, 0, intoken.length);

          // A null first token means GSS produced nothing to send, which is reported as having no
          // Kerberos identity.
          if (outtoken != null) {
            String base64 = DatatypeConverter.printBase64Binary(outtoken);
            // The binary token is carried base64-encoded inside the JSON body sent to
            // "/login/kerberos".
            String request = getKerberosAuthRequestString(base64, desiredTicketDurInSecs);
            String authScheme = "/login/kerberos";
            AuthResponse response = authenticateWithMapRCluster(clusterName, request, authScheme);

            // get a MapR ticket from the cldb. The cldbs act as identity brokers in here.
            // On success, the returned token completes the kerberos handshake
            if (response.getError() == null) {
              // The server's reply token is fed back so the client can check the server. With
              // mutual authentication requested, the context is only established after this step.
              base64 = response.getToken();
              intoken = DatatypeConverter.parseBase64Binary(base64);
              outtoken = context.initSecContext(intoken, 0, intoken.length);
              // Only a two-leg exchange is supported: if GSS still wants another round,
              // authentication fails.
              if (!context.isEstablished()) {
                LOG.error("During kerberos authentication another auth round expected. Unable to complete authentication.");
                throw new MapRLoginException("Unable to complete Kerberos authentication.");
              }
              if (LOG.isDebugEnabled()) {
                LOG.debug("Context Established! Client principal is " + context.getSrcName());
                LOG.debug("Server principal is " + context.getTargName());
              }
            }

            // An error response is returned unchanged; processResponse then judges it by its
            // status and throws if it is nonzero.
            return response;
          } else {
            LOG.error("No kerberos identity to use.");
            throw new MapRLoginException("No kerberos identity.");
          }
        }
      });
    } catch (Exception e1) {
      Exception e2 = e1;
      // Unwrapping makes the logged message and cause show the real failure rather than the doAs
      // wrapper. A MapRLoginException thrown inside run is therefore wrapped once more here.
      if (e2 instanceof PrivilegedActionException) {
        e2 = ((PrivilegedActionException)e2).getException();
      }
      String error = "Failure during kerberos authentication. " + e2.getMessage();
      LOG.debug(error, e2);
      throw new MapRLoginException(error, e2);
    }

    // Runs after doAs returns, so the ticket file is written under the caller's own context rather
    // than the Kerberos Subject.
    return processResponse(cluster, response);

  }

  /*
  * Delete mapr credentials file to logout.
  * */
  @Override
  public void logOut() throws MapRLoginException {
    // Deletes the file for every cluster at once. A missing file is treated as a failure, just
    // like a failed delete.
    String ticketFilePath = JNISecurity.GetUserTicketAndKeyFileLocation();
    File ticketFile = new File(ticketFilePath);
    if (ticketFile.exists()) {
      if (ticketFile.delete()) {
        LOG.info("All tickets deleted.");
      } else {
        throw new MapRLoginException("Logout failed. Unable to delete the ticket file: "
            + ticketFile.getAbsolutePath());
      }
    } else {
      throw new MapRLoginException("Logout failed. Unable to delete the ticket file: "
          + ticketFile.getAbsolutePath());
    }
  }

  /*
  * Remove the credentials of the given cluster from the ticket file to logout.
  * */
  @Override
  public void logOut(String cluster) throws MapRLoginException {
    String ticketFilePath = JNISecurity.GetUserTicketAndKeyFileLocation();

    // The temp file is claimed before the ticket file is read. Because getTempFile waits while
    // another ".tmp" exists, writers in this class take turns, up to its retry limit.
    File tempFile = getTempFile(ticketFilePath + ".tmp");

    try {
      File ticketFile = new File(ticketFilePath);
      // A missing ticket file yields an empty map, which leads to the "nothing to delete" branch.
      Map<String, String> clusterToCredentials = getExistingCredsFromTicketFile(ticketFile);
      if (clusterToCredentials.containsKey(cluster)) {
        clusterToCredentials.remove(cluster);

        // overwrite the ticket file with the updated credentials
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
          // The LinkedHashMap keeps the surviving clusters in their original file order, in the
          // same line format that getExistingCredsFromTicketFile reads.
          for (String clusterName : clusterToCredentials.keySet()) {
            String clusterTicket = clusterToCredentials.get(clusterName);
            fos.write(clusterName.getBytes("UTF-8"));
            fos.write(" ".getBytes("UTF-8"));
            fos.write(clusterTicket.getBytes("UTF-8"));
            fos.write("\n".getBytes("UTF-8"));
          }
        }
        // The ticket file is replaced only after the temp file has been fully written and closed.
        renameFile(tempFile, ticketFile);

        LOG.info("Deleted the ticket for cluster '" + cluster + "' from " + ticketFilePath);
      } else {
        LOG.info("No ticket present for cluster '" + cluster + "' in " + ticketFilePath + ". Nothing to delete.");
        // Nothing was written, so the claimed temp file is released for the next writer.
        tempFile.delete();
      }
    } catch (Exception e) {
      // Also reached when the rename fails, so a leftover ".tmp" does not make the next writer
      // wait.
      tempFile.delete();
      String error = "Error writing mapr credentials to file. File path: " + ticketFilePath;
      LOG.error(error, e);
      throw new MapRLoginException(error, e);
    }
  }

  /*
  * Renew mapr credentials token on a cluster. Make sure that the credentials are already present before
  * this operation.
  * */
  @Override
  public Security.TicketAndKey renew(Long desiredTicketDurInSecs) throws MapRLoginException {
    return renew(currentClusterName, desiredTicketDurInSecs);
  }

  @Override
  public Security.TicketAndKey renew(String cluster, Long desiredTicketDurInSecs) throws MapRLoginException {
    MutableInt err = new MutableInt();
    // Throws if the ticket file or the cluster's line is missing. Otherwise err holds the native
    // decoding status.
    byte[] ticketBytes = getTicketBytes(cluster, err);

    if (err.GetValue() == 0  && ticketBytes != null && ticketBytes.length != 0) {
      try {
        // Parsing and then re-serialising checks that the decoded bytes really form a TicketAndKey
        // before they are sent.
        Security.TicketAndKey ticketAndKey = Security.TicketAndKey.parseFrom(ticketBytes);

        // Construct the payload
        RenewRequest req = new RenewRequest();
        req.setTicketAndKeyString(DatatypeConverter.printBase64Binary(ticketAndKey.toByteArray()));
        req.setTicketDurInSecs(desiredTicketDurInSecs);

        // The renewed ticket replaces this cluster's line in the default ticket file.
        return processResponse(cluster,
            authenticateWithMapRCluster(cluster, RenewRequest.toJSON(req), "/renew"));

      } catch (InvalidProtocolBufferException e) {
        String error = "Cannot renew the ticket for cluster '"
            + cluster + "'. Error building the TicketAndKey object.";
        LOG.error(error, e);
        throw new MapRLoginException(error, e);
      } catch (JSONException e) {
        String error = "Cannot renew the ticket for cluster '"
            + cluster + "'. Error in JSON serialization of the TicketAndKey object.";
        LOG.error(error, e);
        throw new MapRLoginException(error, e);
      }
    }

    // Reached on a nonzero decode error or on empty bytes, so the reported code can be 0 when
    // decoding returned nothing.
    String error = "Cannot renew the ticket for cluster '"
        + cluster + "'. Error decoding the existing ticket. Error code: " + err.GetValue();
    LOG.error(error);
    throw new MapRLoginException(error);
  }

  @Override
  public Security.TicketAndKey generateTicket(GenTicketTypeRequest.TicketType ticketType, String targetUserName, String cluster, Long desiredTicketDurInSecs, Long renewalTicketDurInSecs,String ticketFileLocation) throws MapRLoginException {

    return genTicketType(ticketType, targetUserName, cluster, desiredTicketDurInSecs, renewalTicketDurInSecs, ticketFileLocation);
  }

  private Security.TicketAndKey genTicketType(GenTicketTypeRequest.TicketType ticketType, String targetUserName, String cluster, Long desiredTicketDurInSecs, Long renewalTicketDurInSecs, String ticketFileLocation)
    throws MapRLoginException {
    MutableInt err = new MutableInt();
    byte[] ticketBytes = getTicketBytes(cluster, err);

    if (err.GetValue() == 0  && ticketBytes != null && ticketBytes.length != 0) {
      try {
        Security.TicketAndKey ticketAndKey = Security.TicketAndKey.parseFrom(ticketBytes);
        GenTicketTypeRequest req = new GenTicketTypeRequest();
        req.setTicketAndKeyString(DatatypeConverter.printBase64Binary(ticketAndKey.toByteArray()));
        req.setTicketDurInSecs(desiredTicketDurInSecs);
        req.setTicketRenewInSecs(renewalTicketDurInSecs);
        req.setTargetUserName(targetUserName);
        req.setTicketType(ticketType);

        // The new ticket goes to ticketFileLocation; a null or empty location falls back to the
        // user's default file inside processResponse.
        return processResponse(cluster,
            authenticateWithMapRCluster(cluster, GenTicketTypeRequest.toJSON(req), "/gentickettype"), ticketFileLocation);

      } catch (InvalidProtocolBufferException e) {
        String error = "Cannot generate service ticket for cluster '"
            + cluster + "'. Error building the TicketAndKey object.";
        LOG.error(error, e);
        throw new MapRLoginException(error, e);
      } catch (JSONException e) {
        String error = "Cannot generate service ticket for cluster '"
            + cluster + "'. Error in JSON serialization of the TicketAndKey object.";
        LOG.error(error, e);
        throw new MapRLoginException(error, e);
      }
    }

    String error = "Cannot generate service ticket for cluster '"
        + cluster + "'. Error decoding the existing ticket. Error code: " + err.GetValue();
    LOG.error(error);
    throw new MapRLoginException(error);
  }

  private byte[] getTicketBytes(String cluster, MutableInt err) throws MapRLoginException {
    String ticketFilePath = JNISecurity.GetUserTicketAndKeyFileLocation();
    File ticketFile = new File(ticketFilePath);

    // Reading first is harmless: a missing file yields an empty map, and the existence check below
    // still reports the missing file.
    Map<String, String> clusterToCredentials = getExistingCredsFromTicketFile(ticketFile);
    if (!ticketFile.exists()) {
      String error = "Operation failed. No ticket file at " + ticketFilePath + ".";
      LOG.error(error);
      throw new MapRLoginException(error);
    } else if (!clusterToCredentials.containsKey(cluster)) {
      String error = "Operation failed. " + ticketFilePath + " does not have a ticket for this cluster.";
      LOG.error(error);
      throw new MapRLoginException(error);
    } else {
      // The stored text is handed to the native layer to decode, which reports its status through
      // err.
      return com.galvitor.security.Security.DecodeDataFromKeyFile(clusterToCredentials.get(cluster).getBytes(), err);
    }
  }

  private Security.TicketAndKey processResponse(String cluster, AuthResponse response) throws MapRLoginException {
    String ticketFilePath = JNISecurity.GetUserTicketAndKeyFileLocation();
    return processResponse(cluster, response, ticketFilePath);
  }

  private Security.TicketAndKey processResponse(String cluster, AuthResponse response, String ticketFilePath)
    throws MapRLoginException {
    // Status 0 is the only success. Any other status throws, with the CLDB's error text as the
    // exception message and the cluster name only in the log.
    if (response.getStatus() == 0) {
      // Lets callers pass an empty location to mean the user's default ticket file.
      if (ticketFilePath == null || ticketFilePath.isEmpty()) {
        ticketFilePath = JNISecurity.GetUserTicketAndKeyFileLocation();
      }
      // Extract user credentials from the response and write the creds to mapr ticket file
      Security.TicketAndKey ticketAndKey = extractCredentialsFromResponse(response);
      // write the credentials to the file
      writeMapRCredentialsToFile(cluster, ticketAndKey, ticketFilePath);

      return ticketAndKey;
    } else {
      String error = "Error obtaining mapr credentials for cluster : "
          + cluster + ". Error message from cldb: " + response.getError();
      LOG.error(error);
      throw new MapRLoginException(response.getError());
    }
  }

  private AuthResponse authenticateWithMapRCluster(String cluster, String jsonRequest, String authScheme)
      throws MapRLoginException {
    // Only when debug logging is on, the JSON is parsed back into its request type so its toString
    // can be logged. An unknown scheme logs "null" as the request, and parse errors are only
    // logged.
    if (LOG.isDebugEnabled()) {
      try {
        String requestString = null;
        if (authScheme.equals("/login/password")) {
          requestString = PasswordAuthRequest.fromJSON(jsonRequest).toString();
        } else if (authScheme.equals("/login/kerberos")) {
          requestString = KerberosAuthRequest.fromJSON(jsonRequest).toString();
        } else if (authScheme.equals("/renew")) {
          requestString = RenewRequest.fromJSON(jsonRequest).toString();
        } else if (authScheme.equals("/gentickettype")) {
          requestString = GenTicketTypeRequest.fromJSON(jsonRequest).toString();
        }
        LOG.debug("Attempting authentication with cluster - "
            + cluster + ". Request - " + (requestString != null ? requestString : "null") + ", auth scheme: " + authScheme);
      } catch (JSONException e) {
        LOG.debug(e);
      }
    }

    // An unknown cluster fails here, before any network traffic.
    if (!clustersMap.containsKey(cluster)) {
      String error = "Cluster name '" + cluster + "' is not found in "
          + CLDBRpcCommonUtils.getInstance().getPathToClustersConfFile();
      LOG.error(error);
      throw new MapRLoginException(error);
    }

    StringBuilder cldbs = new StringBuilder();
    boolean first = true;

    // One HTTPS port per cluster is used for every CLDB address.
    int cldbHttpsPort = JNISecurity.GetCldbHttpsPort(cluster);
    // select a cldb
    List<CLDBRpcCommonUtils.IpPort> cldbHosts = new ArrayList<>(clustersMap.get(cluster));
    // A fresh random order on every call spreads requests across the CLDBs.
    Collections.shuffle(cldbHosts);
    for (CLDBRpcCommonUtils.IpPort cldb : cldbHosts) {
      // Each CLDB entry may carry several addresses; all are tried in turn. The first response
      // without status 30 is returned, even if it reports an error.
      for (String cldbAddr : cldb.getOriginalAddr()) {
        if (!first) {
          cldbs.append(", ");
        }
        first = false;
        cldbs.append(cldbAddr).append(":").append(cldbHttpsPort);

        // A null connection means the connect failed; it has already been logged, and the loop
        // moves on. An IOException during the send or read, by contrast, throws at once.
        HttpURLConnection cldbConn = getCLDBConnection(cldbAddr, cldbHttpsPort, authScheme);

        if (cldbConn != null) {
          AuthResponse response = parseAuthResponse(sendRequest(jsonRequest, cldbConn));
          cldbConn.disconnect();
          if (LOG.isDebugEnabled()) {
            LOG.debug("Obtained auth response " + response.toString()
                + " from cldb @ " + cldbAddr + ":" + cldbHttpsPort);
          }
          // status 30: this cldb does not serve the request, try the next one
          if (response.getStatus() == 30) {
            LOG.info("Message from cldb " + cldbAddr + ":" + cldbHttpsPort + " - '" + response.getError()
                + "'. Trying another cldb..");
            continue;
          }
          return response;
        } else {
          LOG.warn("Couldn't connect to cldb " + cldbAddr + ":" + cldbHttpsPort + ". Trying another cldb..");
        }
      }
    }

    // Also reached when every address answered with status 30. For example, two CLDBs that both
    // return 30 produce this error listing both addresses.
    String error = "Unable to connect to any of the cluster's CLDBs. CLDBs tried: "
        + cldbs.toString() + ". Please check your cluster configuration.";
    LOG.error(error);
    throw new MapRLoginException(error);
  }

  private String getCLDBKerberosName(String clustername) {
    String prin = JNISecurity.GetCldbPrincipal(clustername);
    // A blank configured principal falls back to a default built from the cluster name; for
    // cluster "c1" this gives "mapr/c1".
    if (prin.trim().isEmpty()) {
      prin = "mapr/" + clustername;
    }
    return prin;
  }

  // Construct the authentication response from json response string
  private AuthResponse parseAuthResponse(String response) throws MapRLoginException{
    try {
      return AuthResponse.fromJSON(response);
    } catch (JSONException jsone) {
      String error = "JSON parse error while parsing auth response.";
      LOG.error(error, jsone);
      throw new MapRLoginException(error, jsone);
    }
  }

  // extract TicketAndKey from login response
  private Security.TicketAndKey extractCredentialsFromResponse(AuthResponse response) throws MapRLoginException {
    try {
      // The ticket string is base64 in the reply; it is decoded and then parsed as a protobuf
      // message.
      return Security.TicketAndKey.parseFrom(DatatypeConverter.parseBase64Binary(response.getTicketAndKeyString()));
    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
      String error = "Error parsing base64 encoded ticket and key string into proto object";
      LOG.error(error);
      throw new MapRLoginException(error,e);
    }
  }

  // write the credentials to mapr ticket file
  private void writeMapRCredentialsToFile(String cluster, Security.TicketAndKey creds,
      String ticketFilePath) throws MapRLoginException {

    // Encode credentials to be written to a file
    MutableInt err = new MutableInt();
    // The native layer encodes the serialised ticket into the text stored on one line of the
    // ticket file; a null result means failure, with the code in err.
    byte[] encodedTicket = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(creds.toByteArray(), err);
    if (encodedTicket == null) {
      String error = "Failed to encode ticket and key. Error: " + err.GetValue();
      LOG.error(error);
      throw new MapRLoginException(error);
    }

    File tempFile = getTempFile(ticketFilePath + ".tmp");

    try {
      // Insertion order is kept: an existing cluster keeps its line position when its ticket is
      // replaced, and a new cluster is appended at the end.
      Map<String, String> clusterToCredentials = Maps.newLinkedHashMap();

      // get the existing credentials
      File ticketFile = new File(ticketFilePath);
      if (ticketFile.exists())  {
        clusterToCredentials = getExistingCredsFromTicketFile(ticketFile);
      }

      // The encoded ticket is stored as the second space-separated field of its line, which is how
      // getExistingCredsFromTicketFile reads it back.
      clusterToCredentials.put(cluster, new String(encodedTicket, "UTF-8"));

      // overwrite the ticket file with the updated credentials
      try (FileOutputStream fos = new FileOutputStream(tempFile)) {
        for (String clusterName : clusterToCredentials.keySet()) {
          String clusterTicket = clusterToCredentials.get(clusterName);
          fos.write(clusterName.getBytes("UTF-8"));
          fos.write(" ".getBytes("UTF-8"));
          fos.write(clusterTicket.getBytes("UTF-8"));
          fos.write("\n".getBytes("UTF-8"));
        }
      }
      renameFile(tempFile, ticketFile);

      if (LOG.isDebugEnabled()) {
        LOG.debug("\n************* \nSaved mapr credentials to file: " + ticketFilePath + ". "+
            "\nUser credentials: \n" +
            com.galvitor.security.Security.UserCredsToString(cluster, creds.getUserCreds()) +
            "\n************* \n");
      }

      // Use this message to inform user.
      String message = "MapR credentials of user '" + creds.getUserCreds().getUserName()
          + "' for cluster '" + cluster + "' are written to '" + ticketFilePath + "'";
      LOG.info(message);
      // The message goes both to the log and to standard output, when one exists.
      if (System.out != null) {
        System.out.println(message);
      }
    } catch (Exception e) {
      tempFile.delete();
      String error = "Error writing mapr credentials to file. File path: " + ticketFilePath;
      LOG.error(error, e);
      throw new MapRLoginException(error, e);
    }
  }

  private void renameFile(File tempFile, File ticketFile) throws MapRLoginException {
    // The first attempt is a plain rename; on success the temp file has become the ticket file.
    boolean result = tempFile.renameTo(ticketFile);
    if (result) {
      return;
    }
    // File.renameTo typically does not replace an existing file on Windows, so the target is
    // deleted and the rename is tried once more.
    if (windows) {
      LOG.debug("The rename failed, since I'm on windows, try deleting the target file first.");
      ticketFile.delete();
      result = tempFile.renameTo(ticketFile);
      if (result) {
        return;
      }
    }
    String error = "Unable to rename " + tempFile.getAbsolutePath() + " to " + ticketFile.getAbsolutePath();
    LOG.error(error);
    throw new MapRLoginException(error);
  }

  private File getTempFile(String tempFilePath) throws MapRLoginException {
    // create a temp file
    File tempFile = new File(tempFilePath);
    // createNewFile is retried every 500 ms. After 10 failed tries (about 5 seconds) the existing
    // file is deleted and the loop tries again; retries stays at 10 or more, so any further
    // failure deletes it again at once.
    int maxRetries = 10;
    int retries = 0;
    long retryInterval = 500;
    try {
      // createNewFile only succeeds when the file did not exist, which is what makes the ".tmp"
      // path act as a claim between writers.
      while (!tempFile.createNewFile()) {
        LOG.info(tempFilePath + " already exists. will retry again in " + retryInterval + " ms");
        try {
          Thread.sleep(retryInterval);
        } catch (InterruptedException e) {
          LOG.error(e);
          throw new MapRLoginException(e);
        }
        retries++;
        if (retries >= maxRetries) {
          LOG.info(tempFilePath + " is present even after " + maxRetries + " retries. Deleting it.");
          boolean result = tempFile.delete();
          if (!result) {
            String error = "Unable to delete the temporary ticket file: " + tempFilePath;
            LOG.error(error);
            throw new MapRLoginException(error);
          }
        }
      }
    } catch (IOException e) {
      String message = "Unable to create " + tempFilePath;
      LOG.error(message, e);
      throw new MapRLoginException(message, e);
    }

    // set appropriate permissions
    tempFile.setExecutable(false, false);
    tempFile.setWritable(false, false);
    tempFile.setReadable(false, false);
    tempFile.setWritable(true, true);
    tempFile.setReadable(true, true);
    return tempFile;
  }

  private Map<String, String> getExistingCredsFromTicketFile(File file) throws MapRLoginException {
    // Returns an empty, modifiable map when the file is missing, so callers can add entries either
    // way.
    Map<String, String> clusterToCredsMap = Maps.newLinkedHashMap();
    if (file.exists()) {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Each line is split on single spaces: the first field is the cluster name and the
          // second is the encoded ticket. A repeated cluster keeps its first position but takes
          // the later line's ticket.
          String[] parts = line.split(" ");
          clusterToCredsMap.put(parts[0], parts[1]);
        }
      } catch (IOException e) {
        String error = "Error reading from " + file.getAbsolutePath();
        LOG.error(error, e);
        throw new MapRLoginException(error, e);
      }
    }
    return clusterToCredsMap;
  }

  // Generate password auth request payload
  private String getPasswordAuthRequestString (String username, String password,
      Long desiredTicketDurInSecs) throws MapRLoginException {
    // The password travels inside the JSON body that authenticateWithMapRCluster posts over HTTPS.
    PasswordAuthRequest par = new PasswordAuthRequest();
    par.setUserName(username);
    par.setPassWord(password);
    par.setTicketDurInSecs(desiredTicketDurInSecs);
    try {
      return PasswordAuthRequest.toJSON(par);
    } catch (JSONException jsone) {
      String error = "JSON parse error";
      LOG.error(error, jsone);
      throw new MapRLoginException(error, jsone);
    }
  }

  // Generate kerberos auth request payload
  private String getKerberosAuthRequestString(String kerberosToken, Long desiredTicketDurInSecs) throws MapRLoginException {
    KerberosAuthRequest kar = new KerberosAuthRequest();
    kar.setToken(kerberosToken);
    kar.setTicketDurInSecs(desiredTicketDurInSecs);
    try {
      return KerberosAuthRequest.toJSON(kar);
    } catch (JSONException jsone) {
      String error = "JSON parse error";
      LOG.error(error, jsone);
      throw new MapRLoginException(error, jsone);
    }
  }

  // send Https request to the cldb
  private String sendRequest(String request, HttpURLConnection cldbConn) throws MapRLoginException {
    try {
      OutputStream outputStream = cldbConn.getOutputStream();
      // The body is written with the platform default charset, and closing the stream finishes the
      // request.
      outputStream.write(request.getBytes());
      outputStream.close();
      // getInputStream throws IOException for HTTP error statuses, which becomes a
      // MapRLoginException here. Response lines are joined without newlines.
      BufferedReader input = new BufferedReader(new InputStreamReader(cldbConn.getInputStream()));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = input.readLine()) != null) {
        sb.append(line);
      }
      input.close();
      return sb.toString();
    } catch (IOException e) {
      String error = "Error sending request data via http output stream";
      LOG.error(error, e);
      throw new MapRLoginException(error, e);
    }
  }

  // get the connection to the cldb
  private HttpURLConnection getCLDBConnection(String cldbAddr, int cldbPort, String authScheme) {

    String authUrl = getAuthURL(cldbAddr, cldbPort, authScheme);
    HttpsURLConnection conn = null;
    try {
      conn = (HttpsURLConnection) (new URL(authUrl).openConnection());
      // The connection consults this verifier only when its own hostname check fails.
      conn.setHostnameVerifier(new MyVerifier());
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);
      // Connecting and opening the output stream here makes connection and TLS failures show up in
      // this method, so it can return null and the caller can try another address.
      conn.connect();
      conn.getOutputStream();
      return conn;
    } catch (IOException e) {
      String error = "Unable to open connection to cldb at " + authUrl;
      // When the server sent an error body, that body is appended to the warning instead of the
      // stack trace.
      if (conn != null && conn.getErrorStream() != null) {
        // include the server's error details in the warning
        try {
          StringBuilder sb = new StringBuilder();
          sb.append(error);
          sb.append(". Details: ");
          BufferedReader input = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
          String line;
          while ((line = input.readLine()) != null) {
            sb.append(line);
          }
          input.close();
          LOG.warn(sb.toString());
        } catch (IOException ioe) {
          LOG.warn(error, e);
        }
      } else {
        LOG.warn(error, e);
      }
      return null;
    }
  }

  // construct the cldb url to connect to
  private String getAuthURL(String cldbAddr, int cldbHttpsPort, String authScheme) {
    StringBuilder builder = new StringBuilder();
    builder.append("https://");
    builder.append(cldbAddr);
    builder.append(":");
    builder.append(cldbHttpsPort);
    builder.append(authScheme);
    return builder.toString();
  }


  /**
   * Logs the peer chain and the reason for refusal. Every path returns false, so a certificate
   * that fails the built-in hostname check always fails the connection.
   */
  class MyVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {

      try {
        // The peer's own certificate is chain[0]; the rest of the chain is logged only for
        // debugging.
        X509Certificate[] chain = (X509Certificate[]) session.getPeerCertificates();
        if (LOG.isDebugEnabled()) {
          StringBuffer chainStr = new StringBuffer();
          for (int i = 0; i < chain.length; i++) {
            chainStr.append("  Peer cert #" + i + ": " + chain[i].getSubjectX500Principal().getName() + ", signer = " + chain[i].getIssuerX500Principal().getName() + "\n");
          }
          LOG.debug("Certificate chain: " + chainStr);
        }
        String subject = chain[0].getSubjectX500Principal().getName();
        String issuer = chain[0].getIssuerX500Principal().getName();

        // If the first cert is self-signed
        if  (LOG.isDebugEnabled()) {
          LOG.debug("Java default verification failed for cert with subject " + subject + ", custom verifier now checking.");
        }
        // Java's check, which runs first, found that the certificate does not name the host: refuse it
        if (chain.length == 1 && issuer.equals(subject)) {
          LOG.warn("Self signed certificate does not name the host " + hostname + ". SubjectDN is: " + subject);
          return false;
        }

        // Any chain other than a single self-signed certificate gets this generic warning and is
        // refused as well.
        LOG.warn("Peer certificate has failed verification. SubjectDN is: " + subject);
        return false;
      } catch (SSLPeerUnverifiedException e) {
        LOG.error("Unexpected SSL handshake issue", e);
        return false;
      }
    }
  }
}
