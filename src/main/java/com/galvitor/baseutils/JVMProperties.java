package com.galvitor.baseutils;

import java.io.File;

/**
 * JVM-wide settings the HTTPS and SASL logins need: unless the JVM was given a trust store, the
 * client trusts the certificates in conf/ssl_truststore of the install directory.
 */
public class JVMProperties {
  public static final String TRUST_STORE_PROPERTY = "javax.net.ssl.trustStore";

  private static boolean done = false;

  public static synchronized void init() {
    if (done) {
      return;
    }
    // Set before the check, so a second call does nothing even when no trust store file exists.
    done = true;
    File trustStore = new File(BaseUtilsHelper.getPathToMaprHome() + "/conf/ssl_truststore");
    // A trust store the JVM already names is never replaced.
    if (System.getProperty(TRUST_STORE_PROPERTY) == null && trustStore.exists()) {
      System.setProperty(TRUST_STORE_PROPERTY, trustStore.getPath());
    }
  }
}
