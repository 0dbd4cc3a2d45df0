/*
 * Enumerates five service lifecycle operations: start, stop, suspend, resume, restart.
 */
package com.galvitor.baseutils;

public enum ServiceManagingOperation {
    start, stop, suspend, resume, restart
}
