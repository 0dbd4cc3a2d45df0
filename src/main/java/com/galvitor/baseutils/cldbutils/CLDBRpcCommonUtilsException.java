package com.galvitor.baseutils.cldbutils;

/**
 * A binding to a CLDB could not be set up.
 */
public class CLDBRpcCommonUtilsException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is kept.
     */
    public CLDBRpcCommonUtilsException(String message) {
        super(message);
    }
}
