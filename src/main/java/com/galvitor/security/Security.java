package com.galvitor.security;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;

/**
 * The security calls in terms of the protobuf messages: keys and tickets go to the native layer
 * as bytes (a key as its raw key bytes, a ticket as the serialized message) and come back parsed.
 * A call that fails returns null and leaves an errno in err.
 */
public class Security extends JNISecurity {
    private static final int EINVAL = 22;

    /** The message in the bytes a native call returned; null when it failed or they do not parse. */
    private static <T> T parse(byte[] data, Parser<T> parser, MutableInt err) {
        if (data == null || err.GetValue() != 0) {
            return null;
        }
        try {
            return parser.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            err.SetValue(EINVAL);
            return null;
        }
    }

    public static int SetTicketAndKeyFile(String path) {
        return SetTicketAndKeyFileInternal(path);
    }

    public static TicketAndKey GetTicketAndKeyForCluster(ServerKeyType type, String cluster, MutableInt err) {
        byte[] data = GetTicketAndKeyForClusterInternal(type.getNumber(), cluster, err);
        return parse(data, TicketAndKey.PARSER, err);
    }

    public static int SetTicketAndKey(ServerKeyType type, String cluster, TicketAndKey tk) {
        return SetTicketAndKeyInternal(type.getNumber(), cluster, tk.toByteArray());
    }

    /** A ticket can be used until its expiry time (seconds since the epoch). */
    public static boolean IsTicketAndKeyUsable(TicketAndKey tk) {
        return tk.getExpiryTime() > System.currentTimeMillis() / 1000;
    }

    public static String UserCredsToString(String cluster, CredentialsMsg creds) {
        return "cluster: " + cluster + ", user: " + creds.getUserName() + ", uid: " + creds.getUid()
            + ", gids: " + creds.getGidsList();
    }

    public static int SetKey(ServerKeyType type, Key key) {
        return SetKeyInternal(type.getNumber(), key.getKey().toByteArray());
    }

    public static Key GetKey(ServerKeyType type, MutableInt err) {
        byte[] key = GetKeyInternal(type.getNumber(), err);
        if (key == null || err.GetValue() != 0) {
            return null;
        }
        return Key.newBuilder().setKey(ByteString.copyFrom(key)).build();
    }

    public static TicketAndKey GenerateTicketAndKey(ServerKeyType type, String user, int uid, int[] gids,
            long expiryTime, long renewalExpTime, boolean isRenewable, MutableInt err) {
        byte[] data = GenerateTicketAndKeyInternal(type.getNumber(), user, uid, gids, expiryTime,
                renewalExpTime, isRenewable, err);
        return parse(data, TicketAndKey.PARSER, err);
    }

    public static Ticket DecryptTicket(byte[] encryptedTicket, MutableInt err) {
        byte[] data = DecryptTicketInternal(encryptedTicket, err);
        return parse(data, Ticket.PARSER, err);
    }

    public static byte[] Encrypt(Key key, byte[] plain, MutableInt err) {
        return Encrypt(plain, key.getKey().toByteArray(), err);
    }

    public static byte[] Decrypt(Key key, byte[] cipher, MutableInt err) {
        return Decrypt(cipher, key.getKey().toByteArray(), err);
    }

    /** A new random 256-bit session key. */
    public static Key GenerateRandomKey() {
        byte[] key = new byte[32];
        GenerateRandomBlock(key);
        return Key.newBuilder().setKey(ByteString.copyFrom(key)).build();
    }
}
