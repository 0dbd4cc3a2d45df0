package com.galvitor.baseutils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.galvitor.fs.jni.MapRConstants;

/**
 * Where the client is installed and which host it runs on.
 */
public class BaseUtilsHelper {

  /**
   * The install directory, without a trailing slash: the system property mapr.home.dir, else the
   * environment variable MAPR_HOME, else /opt/mapr.
   */
  public static String getPathToMaprHome() {
    String home = System.getProperty(MapRConstants.MAPR_PROPERTY_HOME);
    // An empty value counts as unset, so the next source is tried.
    if (home == null || home.isEmpty()) {
      home = System.getenv(MapRConstants.MAPR_ENV_VAR);
    }
    if (home == null || home.isEmpty()) {
      home = MapRConstants.MapRHomeDefault;
    }
    // Trailing slashes are dropped so callers can append "/conf/..."; a lone "/" is kept, since
    // trimming it would leave an empty path.
    while (home.length() > 1 && home.endsWith("/")) {
      home = home.substring(0, home.length() - 1);
    }
    return home;
  }

  /** This host's name. */
  public static String getMapRHostName() {
    try {
      return InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }
}
