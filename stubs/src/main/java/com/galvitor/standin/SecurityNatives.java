/*
 * Stand-in for the native security library (the natives of com.galvitor.security.JNISecurity,
 * reached through stubs/native/security.c). Cluster options are the key=value tokens of
 * mapr-clusters.conf, kept per cluster: secure=true turns security on for a cluster,
 * kerberos=true offers Kerberos login, httpsport=N is the port of its login service (default
 * 8443), zookeeper=host:port,... names its ZooKeeper servers,
 * gateways=host:port,... its replication gateways (ClientNatives.getGatewayIps).
 * principal=NAME is the Kerberos principal of its login service (blank: the client takes
 * mapr/<cluster>), replaydetection=false turns replay detection off in Kerberos logins.
 *
 * Keys are raw AES keys; Encrypt/Decrypt are AES-GCM with the 12-byte nonce in front. A ticket is
 * a TicketAndKey (Security.proto) whose encryptedTicket is its Ticket encrypted with the cluster's
 * key, which is kept in <root>/.<cluster>/serverkey (see Cluster) and made on first use. Ticket
 * files hold one line per cluster, "<cluster> <base64 of the TicketAndKey>"; the user's is the
 * system property galvitor.standin.ticketfile, else <java.io.tmpdir>/galvitor_ticket_<uid>, and it is
 * read the first time a ticket is looked up if no ticket file was loaded before.
 */
package com.galvitor.standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.security.JNISecurity.MutableErr;
import com.sun.security.auth.module.UnixSystem;

public class SecurityNatives {
  public static final String TICKETFILE_PROPERTY = "galvitor.standin.ticketfile";
  public static final int DEFAULT_HTTPS_PORT = 8443;
  static final int ENOENT = 2;
  static final int EIO = 5;
  static final int EINVAL = 22;
  static final int NONCE = 12;

  private static final SecureRandom random = new SecureRandom();
  private static final Map<String, Properties> options = new ConcurrentHashMap<String, Properties>();
  private static final Map<Integer, byte[]> keys = new ConcurrentHashMap<Integer, byte[]>();
  /** Tickets set for a key type and cluster, by "type/cluster". */
  private static final Map<String, byte[]> tickets = new ConcurrentHashMap<String, byte[]>();
  /** Tickets of the last ticket file loaded, by cluster; they answer for every key type. */
  private static volatile Map<String, byte[]> fileTickets = new HashMap<String, byte[]>();
  private static volatile boolean fileLoaded = false;
  private static volatile boolean parsingDone = false;

  private static Properties options(String cluster) {
    return options.computeIfAbsent(cluster == null ? "" : cluster, k -> new Properties());
  }

  public static int SetClusterOption(String cluster, String key, String value) {
    options(cluster).setProperty(key, value);
    return 0;
  }

  public static String GetClusterOption(String cluster, String key) {
    return options(cluster).getProperty(key);
  }

  public static void SetParsingDone() {
    parsingDone = true;
  }

  public static boolean IsParsingDone() {
    return parsingDone;
  }

  public static boolean IsSecurityEnabled(String cluster) {
    return Boolean.parseBoolean(GetClusterOption(cluster, "secure"));
  }

  public static boolean IsKerberosEnabled(String cluster) {
    return Boolean.parseBoolean(GetClusterOption(cluster, "kerberos"));
  }

  public static int GetCldbHttpsPort(String cluster) {
    String port = GetClusterOption(cluster, "httpsport");
    return port == null ? DEFAULT_HTTPS_PORT : Integer.parseInt(port);
  }

  public static String GetCldbPrincipal(String cluster) {
    String principal = GetClusterOption(cluster, "principal");
    return principal == null ? "" : principal;
  }

  public static boolean IsReplayDetectionDisabled(String cluster) {
    return "false".equals(GetClusterOption(cluster, "replaydetection"));
  }

  public static String GetUserTicketAndKeyFileLocation() {
    String file = System.getProperty(TICKETFILE_PROPERTY);
    if (file == null || file.isEmpty()) {
      file = Paths.get(System.getProperty("java.io.tmpdir"), "galvitor_ticket_" + new UnixSystem().getUid()).toString();
    }
    return file;
  }

  public static long GenerateRandomNumber() {
    return random.nextLong();
  }

  public static void GenerateRandomBlock(byte[] block) {
    random.nextBytes(block);
  }

  public static byte[] Encrypt(byte[] plain, byte[] key, MutableErr err) {
    try {
      byte[] nonce = new byte[NONCE];
      random.nextBytes(nonce);
      byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plain);
      return ByteBuffer.allocate(NONCE + sealed.length).put(nonce).put(sealed).array();
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      err.SetValue(EINVAL);
      return null;
    }
  }

  public static byte[] Decrypt(byte[] data, byte[] key, MutableErr err) {
    try {
      if (data.length < NONCE) {
        throw new IllegalArgumentException("too short");
      }
      Cipher c = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, NONCE));
      return c.doFinal(data, NONCE, data.length - NONCE);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      err.SetValue(EINVAL);
      return null;
    }
  }

  private static Cipher cipher(int mode, byte[] key, byte[] nonce) throws GeneralSecurityException {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    return c;
  }

  public static int SetKeyInternal(int type, byte[] key) {
    keys.put(type, key.clone());
    return 0;
  }

  public static byte[] GetKeyInternal(int type, MutableErr err) {
    byte[] key = keys.get(type);
    if (key == null) {
      err.SetValue(ENOENT);
    }
    return key;
  }

  /** Mints a ticket with the key of the given type; expiry and renewal end are in epoch seconds. */
  public static byte[] GenerateTicketAndKeyInternal(int type, String user, int uid, int[] gids, long expiryTime,
      long renewalExpTime, boolean impersonation, MutableErr err) {
    byte[] key = GetKeyInternal(type, err);
    if (key == null) {
      return null;
    }
    CredentialsMsg.Builder creds = CredentialsMsg.newBuilder().setUserName(user).setUid(uid);
    for (int gid : gids) {
      creds.addGids(gid);
    }
    int now = (int) (System.currentTimeMillis() / 1000);
    return mint(key, creds.build(), now, expiryTime, renewalExpTime > now ? (int) (renewalExpTime - now) : 0)
        .toByteArray();
  }

  /** The Ticket inside an encrypted ticket, decrypted with the server key. */
  public static byte[] DecryptTicketInternal(byte[] encryptedTicket, MutableErr err) {
    byte[] key = GetKeyInternal(ServerKeyType.ServerKey.getNumber(), err);
    Ticket t = key == null ? null : open(key, encryptedTicket, err);
    return t == null ? null : t.toByteArray();
  }

  public static int SetTicketAndKeyInternal(int type, String cluster, byte[] tk) {
    tickets.put(type + "/" + cluster, tk.clone());
    return 0;
  }

  /**
   * Loads a ticket file in place of the one loaded before, and of tickets set for its clusters; 0,
   * or the errno of the failure.
   */
  public static int SetTicketAndKeyFileInternal(String path) {
    fileLoaded = true;
    Map<String, byte[]> loaded = new HashMap<String, byte[]>();
    try {
      for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
        String[] parts = line.split(" ");
        if (parts.length != 2) {
          return EINVAL;
        }
        byte[] tk = Base64.getDecoder().decode(parts[1]);
        TicketAndKey.parseFrom(tk);
        loaded.put(parts[0], tk);
      }
    } catch (NoSuchFileException e) {
      return ENOENT;
    } catch (IOException e) {
      return e instanceof InvalidProtocolBufferException ? EINVAL : EIO;
    } catch (IllegalArgumentException e) {
      return EINVAL;
    }
    fileTickets = loaded;
    // the tickets of the file replace those set before for the same clusters
    tickets.keySet().removeIf(k -> loaded.containsKey(k.substring(k.indexOf('/') + 1)));
    return 0;
  }

  public static byte[] GetTicketAndKeyForClusterInternal(int type, String cluster, MutableErr err) {
    synchronized (SecurityNatives.class) {
      String userFile = GetUserTicketAndKeyFileLocation();
      if (!fileLoaded && Files.exists(Paths.get(userFile))) {
        SetTicketAndKeyFileInternal(userFile);
      }
    }
    byte[] tk = tickets.get(type + "/" + cluster);
    if (tk == null) {
      tk = fileTickets.get(cluster);
    }
    if (tk == null) {
      err.SetValue(ENOENT);
    }
    return tk;
  }

  public static byte[] EncodeDataForWritingToKeyFile(byte[] data, MutableErr err) {
    if (data == null) {
      err.SetValue(EINVAL);
      return null;
    }
    return Base64.getEncoder().encode(data);
  }

  public static byte[] DecodeDataFromKeyFile(byte[] data, MutableErr err) {
    try {
      return Base64.getDecoder().decode(data);
    } catch (IllegalArgumentException e) {
      err.SetValue(EINVAL);
      return null;
    }
  }

  /** The cluster's key, made (random, readable by its owner only) the first time it is asked for. */
  static synchronized byte[] clusterKey(String cluster) throws IOException {
    Path file = Cluster.get(cluster).meta.resolve("serverkey");
    if (!Files.exists(file)) {
      byte[] key = new byte[32];
      random.nextBytes(key);
      try {
        Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        Files.write(file, key);
      } catch (FileAlreadyExistsException e) {
        // made by another process meanwhile
      }
    }
    return Files.readAllBytes(file);
  }

  /** A new ticket for creds, its Ticket encrypted with key, with a fresh session key. */
  static TicketAndKey mint(byte[] key, CredentialsMsg creds, int created, long expiry, int maxRenewal) {
    byte[] sessionKey = new byte[32];
    random.nextBytes(sessionKey);
    Key userKey = Key.newBuilder().setKey(ByteString.copyFrom(sessionKey)).build();
    Ticket ticket = Ticket.newBuilder().setUserKey(userKey).setUserCreds(creds).setExpiryTime(expiry)
        .setCreationTimeSec(created).setMaxRenewalDurationSec(maxRenewal).build();
    byte[] sealed = Encrypt(ticket.toByteArray(), key, new MutableErr());
    return TicketAndKey.newBuilder().setEncryptedTicket(ByteString.copyFrom(sealed)).setUserKey(userKey)
        .setUserCreds(creds).setExpiryTime(expiry).setCreationTimeSec(created)
        .setMaxRenewalDurationSec(maxRenewal).build();
  }

  /** The Ticket inside an encrypted ticket, or null (with err set) when key did not seal it. */
  static Ticket open(byte[] key, byte[] encryptedTicket, MutableErr err) {
    byte[] plain = Decrypt(encryptedTicket, key, err);
    try {
      return plain == null ? null : Ticket.parseFrom(plain);
    } catch (InvalidProtocolBufferException e) {
      err.SetValue(EINVAL);
      return null;
    }
  }

  /** Whether the ticket loaded for the key type and cluster was sealed with the cluster's key and has not expired. */
  static boolean hasUsableTicket(int type, String cluster) throws IOException {
    MutableErr err = new MutableErr();
    byte[] tk = GetTicketAndKeyForClusterInternal(type, cluster, err);
    if (tk == null) {
      return false;
    }
    Ticket t = open(clusterKey(cluster), TicketAndKey.parseFrom(tk).getEncryptedTicket().toByteArray(), err);
    return t != null && t.getExpiryTime() > System.currentTimeMillis() / 1000;
  }
}
