package com.galvitor.security.maprsasl;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.spi.LoginModule;

/**
 * JAAS login module of the MAPR-SECURITY mechanism. With the option useServerTicket=true in the
 * JAAS configuration, the SASL client of this process authenticates with the server ticket
 * (CldbKey) instead of the user's ticket.
 */
public class MaprSecurityLoginModule implements LoginModule {

	private static volatile boolean useMaprServerTicket = false;

	public static boolean isUseMaprServerTicket() {
		return useMaprServerTicket;
	}

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map<String, ?> sharedState, Map<String, ?> options) {
		useMaprServerTicket = "true".equalsIgnoreCase((String) options.get("useServerTicket"));
	}

	@Override
	public boolean login() {
		return true;
	}

	@Override
	public boolean commit() {
		return true;
	}

	@Override
	public boolean abort() {
		return true;
	}

	@Override
	public boolean logout() {
		return true;
	}
}
