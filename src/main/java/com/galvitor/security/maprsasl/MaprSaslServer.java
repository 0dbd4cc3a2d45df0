/*
 * Implements the server side of the "MAPR-SECURITY" SASL mechanism and defines the QOP mapping
 * that both sides share. The first evaluateResponse call decodes the client's Base64 request,
 * decrypts the ticket, and takes the user name and user key from it. It then decrypts the client's
 * 8-byte secret and returns it inside an encrypted reply, along with the local QOP code and, above
 * "auth", a new session key. A second, empty response marks completion, after which wrap and
 * unwrap use the session key.
 */
package com.galvitor.security.maprsasl;

import com.galvitor.fs.proto.Security.AuthenticationReqFull;
import com.galvitor.fs.proto.Security.AuthenticationResp;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.security.MutableInt;
import com.galvitor.security.callback.MaprSaslCallbackHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class MaprSaslServer implements SaslServer {

	private static final Logger LOG = Logger.getLogger(MaprSaslServer.class);
	
	public static final String MAPR_SECURITY_MECH_NAME = "MAPR-SECURITY";
	
	/**
	 * Maps each SASL QOP string to the integer carried in the protocol's encoding-type field:
	 * "auth" 1, "auth-int" 2, "auth-conf" 4.
	 */
	enum QOP {
		AUTHENTICATION("auth", 1), INTEGRITY("auth-int", 2), PRIVACY("auth-conf", 4);
		
		private final int optionInt;
		private final String qopString;
		
		private QOP(final String qopString, final int optionInt) {
			this.qopString = qopString;
			this.optionInt = optionInt;
		}
		
		public int getOptionInt() {
			return optionInt;
		}

		public String getQopString() {
			return qopString;
		}
		
		public static int getIntFromQOPString(final String option) {
			for(QOP value : QOP.values()) {
				if(value.getQopString().equals(option)) {
					return value.getOptionInt();
				}
			}
			// -1 marks a string that names no QOP; evaluateResponse turns it into "Invalid QOP
			// option".
			return -1;
		}
		
		public static String getStringFromQOPInt(final int intOption) {
			for(QOP value : QOP.values()) {
				if(value.getOptionInt() == intOption) {
					return value.getQopString();
				}
			}
			return null;
		}
	};
	
	private boolean completed = false;
	private boolean firstPassDone;
	private CallbackHandler cbh;
	private String authorizationId;
	private String authenticationId;
	private Key  sessionKeyNew;
	private String negotiatedQOPProperty;
	/**
	 * The QOP this server enforces; it is sent to the client as an integer and becomes the
	 * negotiated value for both sides.
	 */
	private String localqopProperty = QOP.AUTHENTICATION.getQopString();
	
	public MaprSaslServer(final CallbackHandler cbh, final String protocol,
			final Map<String, ?> props) throws SaslException {
		// As on the client, only a String value under Sasl.QOP replaces the default "auth".
		if(props == null || props.isEmpty()) {
			this.localqopProperty = QOP.AUTHENTICATION.getQopString();
		} else {
			for(Entry<String, ?> entry : props.entrySet()) {
				final String key = entry.getKey();
				if(key.equals(Sasl.QOP)) {
					final Object valueO = entry.getValue();
					if(valueO instanceof String) {
						this.localqopProperty = (String)entry.getValue();
					}
				}
			}
		}
		this.cbh = cbh;
	}

	public void dispose() throws SaslException {
		this.sessionKeyNew = null;
        this.authorizationId = null;
        this.authenticationId = null;
	}

	/**
	 * Drives a two-message exchange: the first response carries the ticket and secret, and the
	 * second must be empty to finish.
	 */
	public byte[] evaluateResponse(final byte[] response) throws SaslException {
		if(!this.firstPassDone) {
			//The Challenge must be here
			if(response == null || response.length < 1) {
				throw new SaslException("Received challenge is empty when secret expected");
			}
			// The callback handler is invoked before the request is parsed; handler failures end
			// the exchange with SaslException.
			MaprSaslCallbackHandler.MaprCallback mc = new MaprSaslCallbackHandler.MaprCallback();
			try {
				cbh.handle(new Callback[] {mc});
			} catch(IOException e) {
				throw new SaslException("MaprSaslClient IO Exception while handling callback");
			} catch(UnsupportedCallbackException e) {
				throw new SaslException("MaprSaslClient Error acquiring Subject");
			}
			try {
				final byte[] base64decoded = Base64.decodeBase64(response);
				final AuthenticationReqFull reply = AuthenticationReqFull.parseFrom(base64decoded);
				if(reply == null || reply.getEncryptedTicket() == null) {
					LOG.error("Malformed client response");
					throw new SaslException("Malformed client response");
				}
				
				final byte[] encryptedTicket = reply.getEncryptedTicket().toByteArray();
				final MutableInt err = new MutableInt();
				// The ticket is decrypted by Security.DecryptTicket without a key from this class,
				// and the user key recovered from it then decrypts the secret and the reply.
				final Ticket decryptedTicket = com.galvitor.security.Security.DecryptTicket(encryptedTicket, err);
				if(err.GetValue() != 0 || decryptedTicket == null) {
					throw new SaslException("Error while trying to decrypt ticket: " + err.GetValue());
				}
				
				final CredentialsMsg userCreds = decryptedTicket.getUserCreds();
				final Key userKey = decryptedTicket.getUserKey();
				// The user name from the decrypted ticket becomes the authorization ID returned by
				// getAuthorizationID.
				authorizationId = userCreds.getUserName();
				
				//Check secret
				final byte[] secretNumberBytes = reply.getEncryptedRandomSecret().toByteArray();
				final byte[] secretNumberBytesDecrypted = com.galvitor.security.Security.Decrypt(userKey, secretNumberBytes, err);
				if(err.GetValue() != 0 || secretNumberBytesDecrypted == null) {
					throw new SaslException("Error while decrypting data: " + err.GetValue());
				}
				// The client always sends exactly 8 bytes, one long; any other length is rejected.
				if(secretNumberBytesDecrypted.length != 8) {
					throw new SaslException("Bad random ticket");
				}
				// Rebuilds the big-endian long; masking with 255 keeps negative bytes from
				// sign-extending, so a last byte 0xFF adds 255 instead of -1.
				long returnLong =      (((long)secretNumberBytesDecrypted[0] << 56) +
	                    ((long)(secretNumberBytesDecrypted[1] & 255) << 48) +
	                    ((long)(secretNumberBytesDecrypted[2] & 255) << 40) +
	                    ((long)(secretNumberBytesDecrypted[3] & 255) << 32) +
	                    ((long)(secretNumberBytesDecrypted[4] & 255) << 24) +
	                    ((secretNumberBytesDecrypted[5] & 255) << 16) +
	                    ((secretNumberBytesDecrypted[6] & 255) <<  8) +
	                    ((secretNumberBytesDecrypted[7] & 255) <<  0));	
				final AuthenticationResp.Builder authResp = AuthenticationResp.newBuilder();
				authResp.setChallengeResponse(returnLong);
				/*
				 * If the session needs nothing beyond AUTHENTICATION,
				 * no session key is generated
				 */
				if(!QOP.AUTHENTICATION.getQopString().equals(this.localqopProperty)) {
					this.sessionKeyNew = com.galvitor.security.Security.GenerateRandomKey();
					authResp.setSessionKey(this.sessionKeyNew);
				}
				authResp.setStatus(0);
				// The QOP is checked after the key step, so an unknown string like "foo" still
				// generates a key before this throws.
				final int qopIntOption = QOP.getIntFromQOPString(this.localqopProperty);
				if(qopIntOption < 0) {
					throw new SaslException("Invalid QOP option: " + this.localqopProperty);
				}
				authResp.setEncodingType(qopIntOption);
				final byte[] resp = authResp.build().toByteArray();
				// Encrypting with the user key ties the reply to the ticket holder; the client
				// decrypts it with the same key.
				final byte[] respEncrypted = com.galvitor.security.Security.Encrypt(userKey, resp, err);
				this.firstPassDone = true;
				return Base64.encodeBase64(respEncrypted);
			} catch(Throwable t){
				throw new SaslException("Bad server key ", t);
			}
		} else {
			// The client's final message is a zero-length array; any non-empty data after the
			// first pass is rejected.
			if(response.length == 0) {
				this.completed = true;
				return null;
			} else {
				throw new SaslException("Unexpected evaluation requested");
			}
		}
	}

	public String getAuthorizationID() {
		return authorizationId;
	}

	public String getMechanismName() {
		return MAPR_SECURITY_MECH_NAME;
	}

	public Object getNegotiatedProperty(String propName) {
		if(this.completed) {
			// The negotiated value is always the local QOP, because the client adopts whatever
			// this server sent.
			this.negotiatedQOPProperty = this.localqopProperty;
			if (Sasl.QOP.equals(propName)) {
				return negotiatedQOPProperty;
			} else {
				throw new IllegalStateException("MAPR-SECURITY does not support any property except javax.security.sasl.qop");
			}
		} else {
			throw new IllegalStateException("MAPR-SECURITY authentication not completed");
		}
	}

	public boolean isComplete() {
		return this.completed;
	}

	public byte[] unwrap(byte[] incoming, int offset, int len)
			throws SaslException {
		final byte[] encrypted = new byte[len];
        // Copies the [offset, offset+len) slice and decrypts it with the session key; a native
        // error or null result becomes a SaslException.
        System.arraycopy(incoming, offset, encrypted, 0, len);
        final MutableInt err = new MutableInt();
        final byte[] decrypted = com.galvitor.security.Security.Decrypt(this.sessionKeyNew, encrypted, err);
        if(err.GetValue() != 0 || decrypted == null) {
            throw new SaslException("Error while decrypting data: " + err.GetValue());
        }
       return decrypted;
	}

	public byte[] wrap(byte[] outgoing, int offset, int len)
			throws SaslException {
		final byte[] plain = new byte[len];
        // Encrypts only the [offset, offset+len) slice with the session key and returns the native
        // result directly.
        System.arraycopy(outgoing, offset, plain, 0, len);
        final MutableInt err = new MutableInt();
        return com.galvitor.security.Security.Encrypt(this.sessionKeyNew, plain, err);
	}
	
	public static  class SaslMaprServerFactory implements SaslServerFactory {

		public SaslServer createSaslServer(String mechanism, String protocol,
					String serverName, Map<String, ?> props,
					CallbackHandler cbh){
			// Returns null for any other mechanism name, so the SASL lookup can try other
			// factories.
			if(MAPR_SECURITY_MECH_NAME.equals(mechanism)) {
				try {
					return new MaprSaslServer(cbh, protocol, props);
				} catch(SaslException e) { //Should never happen
					return null;
				}
			} else {
				return null;
			}
		}

		public String[] getMechanismNames(Map<String, ?> props) {
			return new String [] {MAPR_SECURITY_MECH_NAME};
		}
		
	}

}
