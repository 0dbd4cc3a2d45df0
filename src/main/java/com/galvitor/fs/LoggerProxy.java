package com.galvitor.fs;

import com.galvitor.fs.jni.JNILoggerProxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class that proxies calls from the guts of MapRFileSystem into some logging
 * library reachable by MapRFileSystem.
 */
public class LoggerProxy implements JNILoggerProxy {
    /**
     * Forwards native log calls to commons-logging under the logger of the class given.
     */
    private final Log log;

    private LoggerProxy(Class<?> c) {
        log = LogFactory.getLog(c);
    }

    @Override
    public void error(Object o) {
        log.error(o);
    }

    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    @Override
    public void debug(Object o) {
        log.debug(o);
    }

    @Override
    public void warn(Object o) {
        log.warn(o);
    }

    /**
     * The logger for Inode that the native side writes through.
     */
    public static final JNILoggerProxy InodeLogger = new LoggerProxy(Inode.class);
}
