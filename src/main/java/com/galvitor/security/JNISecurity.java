/*
 * Declares static native entry points into the native security library for encryption, key and
 * ticket generation, per-cluster ticket storage, hashing and per-cluster settings. None has a Java
 * body, so the native library must be loaded before any call, or the JVM throws
 * UnsatisfiedLinkError. Several calls take a caller-allocated MutableErr as an out-parameter for
 * an error code, alongside their byte-array result.
 */
package com.galvitor.security;

public class JNISecurity
{
    /**
     * Encrypt and Decrypt take the key as raw bytes rather than a key type.
     */
    public static native byte[] Encrypt(byte [] plainTextData, byte [] serverKey, MutableErr err);
    public static native byte[] Decrypt(byte [] cipherTextData, byte [] serverKey, MutableErr err);
    public static native int SetKeyFileInternal(int type, String keyFileName);
    public static native byte[] GetKeyInternal(int type, MutableErr err);
    /**
     * The int type selects a key type as a plain number, so callers pass the numeric value, not an
     * enum.
     */
    public static native byte[] GenerateTicketAndKeyInternal(
            int type, String user, int uid, int[] groups, long expiryTime, long renewalExpTime, boolean isImpersonationEnabled, MutableErr err);
    public static native byte[] GenerateTicketAndKeyUsingServerKeyInternal(
            int serverKeyType, byte[] serverKey,
            String user, int uid, int[] groups, long expiryTime, long renewalExpTime, boolean sendServerKey, MutableErr err);
    public static native byte[] RenewTicketAndKeyInternal(int type, byte[] ticketAndKey, long expireTime, MutableErr err);
    public static native byte[] DecryptTicketInternal(byte[] ticketToDecrypt,MutableErr err);
    /**
     * Tickets are stored per cluster name together with a key type, the same pairing used by
     * GetTicketAndKeyForClusterInternal.
     */
    public static native int SetTicketAndKeyInternal(int type, String clusterName, byte[] tk);
    public static native int SetTicketAndKeyFileInternal(String ticketFileName);
    public static native int UseClusterTicketAsServerTicketInternal();
    public static native int SetKeyInternal(int type, byte[] techKey);
    public static native byte[] GetTicketAndKeyForClusterInternal(int type, String clusterName, MutableErr err);
    public static native int Initialize();
    public static native boolean IsSecurityEnabled(String clusterName);
    public static native long GenerateRandomNumber();
    public static native void GenerateRandomBlock(byte [] block);
    public static native byte[] EncodeDataForWritingToKeyFile(byte[] data,MutableErr err);
    public static native byte[] DecodeDataFromKeyFile(byte[] data,MutableErr err);
    public static native byte[] GetHash(int type, byte[] data);
    public static native String GetUserTicketAndKeyFileLocation();
    public static native boolean IsKerberosEnabled(String clusterName);
    public static native boolean IsReplayDetectionDisabled(String clusterName);
    public static native int GetCldbHttpsPort(String clusterName);
    public static native String GetCldbPrincipal(String clusterName);
    public static native boolean IsParsingDone();
    public static native void SetParsingDone();
    public static native int SetClusterOption(String clusterName, String key, String value);
    public static native String GetClusterOption(String clusterName, String key);
    public static native int PopulateServerKeyAndTicket(long[] serverKey, String clusterName);
    /**
     * uids and blacklistTimes are parallel arrays, paired by index.
     */
    public static native void BlacklistAndCloseConnections(int[] uids, long[] blacklistTimes, boolean closeConnections);
    public static native void RemoveFromBlacklist(int[] uids);

    /**
     * Holds an int that native code can overwrite, because Java passes ints by value and these
     * methods already return data. It starts at 0, and callers treat any nonzero value as failure.
     * A fresh instance per call keeps an earlier call's code from being misread.
     */
    public static class MutableErr {
        private int value = 0;

        public MutableErr() {
        }

        public int GetValue() {
            return value;
        }

        public void SetValue(int v) {
            value = v;
        }
    }
}
