package com.galvitor.security.callback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * The callback handler a MAPR-SECURITY SASL server is given: it accepts the server's
 * MaprCallback, which asks whether this process may take the server side, and refuses any
 * other callback.
 */
public class MaprSaslCallbackHandler implements CallbackHandler {

    /** Sent by the SASL server before it reads a client's ticket. */
    public static class MaprCallback implements Callback {
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback cb : callbacks) {
            if (!(cb instanceof MaprCallback)) {
                throw new UnsupportedCallbackException(cb);
            }
        }
    }
}
