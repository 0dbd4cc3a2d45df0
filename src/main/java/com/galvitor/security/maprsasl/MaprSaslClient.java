/*
 * Implements the client side of the "MAPR-SECURITY" SASL mechanism as a two-step exchange. The
 * first evaluateChallenge call obtains a ticket and user key, encrypts a fresh 8-byte random
 * secret with that key, and sends it with the encrypted ticket as a Base64 protobuf request. The
 * second call decrypts the server's reply with the same user key, requires the server to echo the
 * secret, adopts the server's QOP and, beyond "auth", its session key. After that, wrap and unwrap
 * encrypt and decrypt payloads with the session key, and the nested factory creates the client by
 * mechanism name.
 */
package com.galvitor.security.maprsasl;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security.AuthenticationReqFull;
import com.galvitor.fs.proto.Security.AuthenticationResp;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.login.client.MapRLoginClient;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;

import java.util.Map;
import java.util.Map.Entry;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class MaprSaslClient implements SaslClient {

	private static final Logger LOG = Logger.getLogger(MaprSaslClient.class);
	/**
	 * Reported as the raw send size once authentication completes; getNegotiatedProperty returns
	 * it as the string "65536".
	 */
	private static final Integer MAX_BUF_SIZE_FOR_WRAP = new Integer(65536);
	
	private boolean completed;
	/**
	 * Set at the end of a successful first evaluateChallenge, so the next call checks the server
	 * reply instead of building a request.
	 */
	private boolean firstPassDone;
	private CallbackHandler cbh;
	/**
	 * Generated in the first pass and compared with the server's echoed challenge response in the
	 * second; a mismatch fails authentication.
	 */
	private long randomSecret;
	private String authorizationId;
	private String authenticationId;
	/**
	 * Set only when the negotiated QOP is not "auth"; wrap and unwrap use it as their key.
	 */
	private Key sessionKey;
	/**
	 * Taken from the ticket in the first pass; it encrypts the outgoing secret and decrypts the
	 * server's reply.
	 */
	private Key userKey;
	private String negotiatedQOPProperty;
	private String localqopProperty;

	public MaprSaslClient(final Map<String, ?> props,
						final CallbackHandler cbh) throws SaslException {
		this.cbh = cbh;
		// With no properties the client asks for "auth"; otherwise only a String value under
		// Sasl.QOP is taken, and other value types are ignored.
		if(props == null || props.isEmpty()){
			this.localqopProperty = MaprSaslServer.QOP.AUTHENTICATION.getQopString();
		} else {
		  for(Entry<String, ?> entry : props.entrySet())
		  {
			final String key = entry.getKey();
			if(key.equals(Sasl.QOP)) {
				final Object valueO = entry.getValue();
				if(valueO instanceof String) {
					localqopProperty = (String)entry.getValue();
				}
			}
		  }
		}
	}

	public void dispose() throws SaslException {
	    sessionKey = null;
	    randomSecret = -1;

	    authorizationId = null;
	    authenticationId = null;
	}

	public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
		
		// A call after completion is a protocol-order error, reported as an unchecked exception
		// rather than SaslException.
		if(this.completed) {
			throw new IllegalStateException("MaprSasl authentication already completed");
		} else if(!this.firstPassDone) {
			try {
				MutableInt err = new MutableInt();
                MapRLoginClient client = new MapRLoginHttpsClient();
                TicketAndKey ticketKey = null;
                // The challenge argument is not read in this pass, because hasInitialResponse is
                // true and the client speaks first.
                if (MaprSecurityLoginModule.isUseMaprServerTicket()) {
                    String currentClusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
                    ticketKey = com.galvitor.security.Security.GetTicketAndKeyForCluster(ServerKeyType.CldbKey, currentClusterName, err);
                } else {
                    ticketKey = client.authenticateIfNeeded();
                }
				
				if(null == ticketKey){
				    throw new SaslException("ServerTicketKey was not set");
				}
				
				// The expiry time is multiplied by 1000 to compare it in milliseconds, so an
				// expiry of 100 becomes 100000 ms.
				final long ticketExpTime = ticketKey.getExpiryTime() * 1000;
				if(ticketExpTime < System.currentTimeMillis()) {
					throw new SaslException("MaprSaslClient My ticket Expired");
				}
				userKey = ticketKey.getUserKey();
				
				//Implicitly generate the secret number
				randomSecret = JNISecurity.GenerateRandomNumber();
				// Packs the secret big-endian, most significant byte first, so 0x0102030405060708
				// becomes bytes 01 02 03 04 05 06 07 08; the server reverses this order.
				final byte[] writeBuffer = new byte[8];
				writeBuffer[0] = (byte)(randomSecret >>> 56);
				writeBuffer[1] = (byte)(randomSecret >>> 48);
				writeBuffer[2] = (byte)(randomSecret >>> 40);
				writeBuffer[3] = (byte)(randomSecret >>> 32);
				writeBuffer[4] = (byte)(randomSecret >>> 24);
				writeBuffer[5] = (byte)(randomSecret >>> 16);
				writeBuffer[6] = (byte)(randomSecret >>>  8);
				writeBuffer[7] = (byte)(randomSecret >>>  0);
				final AuthenticationReqFull.Builder bld = AuthenticationReqFull.newBuilder();
				final byte[] secretBytesEncrypted = com.galvitor.security.Security.Encrypt(this.userKey, writeBuffer, err);
				if(err.GetValue() != 0) {
					throw new SaslException("Error while encrypting data: " + err.GetValue());
				}
				bld.setEncryptedRandomSecret(ByteString.copyFrom(secretBytesEncrypted));
				bld.setEncryptedTicket(ticketKey.getEncryptedTicket());
				
				byte[] authRequestBytes = bld.build().toByteArray();
				// Base64 encoding puts the protobuf bytes into printable form; the server decodes
				// it before parsing.
				authRequestBytes = Base64.encodeBase64(authRequestBytes);
				this.firstPassDone = true;
				return authRequestBytes;
			} catch(Throwable t) {
				if(t instanceof SaslException) {
					throw (SaslException)t;
				}
				MaprSaslClient.LOG.error("Exception while processing ticket data", t);
				throw new SaslException("Exception while processing ticket data", t);
			}
		} else {
			// The server's reply must be present here; an empty challenge in the second pass means
			// the server sent nothing to verify.
			if(challenge == null || challenge.length < 1){
				throw new SaslException("Received challenge is empty when secret expected");
			}
			if(this.userKey == null) {
				throw new SaslException("Bad userKey");
			}
			
			try {
				final MutableInt err = new MutableInt();
				challenge = Base64.decodeBase64(challenge);
				final byte[] decodedResponse = com.galvitor.security.Security.Decrypt(this.userKey, challenge, err);
				if(err.GetValue() != 0) {
					throw new SaslException("Error while decrypting data: " + err.GetValue());
				}
			
				AuthenticationResp authResponse = null;
				try {
					authResponse = AuthenticationResp.parseFrom(decodedResponse);
				} catch (InvalidProtocolBufferException e) {
					throw new SaslException("Can not parse out the data from server response", e);
				}
				// Only status 0 is treated as success; any other status fails with "Bad response".
				if(authResponse != null && authResponse.getStatus() == 0) {
					//Check that secret is OK
					if(authResponse.hasChallengeResponse()) {
						final long respLong = authResponse.getChallengeResponse();
						if(randomSecret != respLong) {
							throw new SaslException("Bad returned secret");
						}
						if(authResponse.hasEncodingType()) {
						  final int qopInt = authResponse.getEncodingType();
						  // Maps the server's integer to a QOP string, so 2 gives "auth-int"; an
						  // unknown value such as 3 gives null and leaves negotiatedQOPProperty
						  // unchanged.
						  final String interimQOPOption = MaprSaslServer.QOP.getStringFromQOPInt(qopInt);
						  if(interimQOPOption != null) {
							  // Disagreement is only logged: the server's QOP always wins.
							  if(!interimQOPOption.equals(this.localqopProperty)) {
								MaprSaslClient.LOG.warn("SASL Server qopProperty: "
									+ interimQOPOption
									+ "is different from Client: " + this.localqopProperty
									+ ".Using Server one");
							  }
							  this.negotiatedQOPProperty = interimQOPOption;
						  }
						  // Under plain "auth" no session key is read, so wrap and unwrap have no
						  // key to use in that mode.
						  if(!MaprSaslServer.QOP.AUTHENTICATION.getQopString().equals(this.negotiatedQOPProperty)) {
							 //The session key of server will be used further for integrity and privacy
							this.sessionKey = authResponse.getSessionKey();
							if(this.sessionKey == null) {
									throw new SaslException("Bad returned sessionKey");
							}
						  }
						  this.completed = true;
						  // The empty reply is the final client message; the server marks itself
						  // complete when it receives a zero-length response.
						  return new byte[0];
						} else {
							throw new SaslException("No server QOP in response");
						}
					} else {
						throw new SaslException("No returned secret");
					}
				} else {
					throw new SaslException("Bad response");
				}
			} catch(Throwable t) {
				if(t instanceof SaslException) {
					throw (SaslException)t;
				}
				MaprSaslClient.LOG.error("Exception while processing ticket data", t);
				throw new SaslException("Exception while processing ticket data", t);
			}
		}
	}

	public String getMechanismName() {
		return "MAPR-SECURITY";
	}

	/**
	 * Only QOP and raw send size are answered, and only after completion; any other name or an
	 * earlier call throws IllegalStateException.
	 */
	public Object getNegotiatedProperty(String propName) {
	    if (completed) {
	        if (Sasl.QOP.equals(propName)) {
	            return negotiatedQOPProperty;
	        } else if (Sasl.RAW_SEND_SIZE.equals(propName)) {
	        	return MaprSaslClient.MAX_BUF_SIZE_FOR_WRAP.toString();
	        } else {
	        	throw new IllegalStateException("MAPR-SECURITY does not support any property except javax.security.sasl.qop"
					+ " and " + "javax.security.sasl.rawsendsize");
	        }
	    } else {
	        throw new IllegalStateException("MAPR-SECURITY authentication not completed");
	    }
	}

	public boolean hasInitialResponse() {
		return true;
	}

	public boolean isComplete() {
		return completed;
	}

	public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
		// Copies just the [offset, offset+len) slice before decrypting with the session key; a
		// native error code or null result becomes a SaslException.
		final byte[] encrypted = new byte[len];
        System.arraycopy(incoming, offset, encrypted, 0, len);
        final MutableInt err = new MutableInt();
        final byte[] decrypted = com.galvitor.security.Security.Decrypt(this.sessionKey, encrypted, err);
        if(err.GetValue() != 0 || decrypted == null) {
            throw new SaslException("Error while decrypting data: " + err.GetValue());
        }
       return decrypted;
	}

	public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
		// Encrypts only the [offset, offset+len) slice with the session key and returns the native
		// result directly.
		final byte[] plain = new byte[len];
        System.arraycopy(outgoing, offset, plain, 0, len);
        final MutableInt err = new MutableInt();
        return com.galvitor.security.Security.Encrypt(this.sessionKey, plain, err);
	}

	public static class SaslMaprClientFactory implements SaslClientFactory {

		public String[] getMechanismNames(Map<String, ?> props) {
			return new String [] {"MAPR-SECURITY"};
		}

		public SaslClient createSaslClient(String[] mechanisms, String authorizationId,
									String protocol, String serverName,
									Map<String, ?> props, CallbackHandler cbh) throws SaslException {
			// Returns a client only if the requested mechanisms include "MAPR-SECURITY", otherwise
			// null; only props and cbh are passed to it.
			if (mechanisms != null) {
		        for (String mechanism : mechanisms) {
		            if ("MAPR-SECURITY".equals(mechanism)) {
		                return new MaprSaslClient(props, cbh);
		            }
		        }
		    }
		    return null;
		}
		
	}

}
