package com.galvitor.security;

/**
 * An Exception class for security issues.
 */
public final class MaprSecurityException extends Exception {
    /**
     * Package-private, so only classes in com.galvitor.security can create it.
     */
    MaprSecurityException(String msg)
    {
        super(msg);
    }
}
