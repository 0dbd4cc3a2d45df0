package com.galvitor.fs;

/**
 * Loads the native client library, once per JVM. The library is looked up on
 * java.library.path under the name GalvitorClient (libGalvitorClient.so).
 */
public class ShimLoader {
  public static final String LIBRARY_NAME = "GalvitorClient";

  private static boolean loaded = false;

  public static synchronized void load() {
    if (!loaded) {
      System.loadLibrary(LIBRARY_NAME);
      // Set only after a successful load, so a failed load throws and is tried again on the next
      // call.
      loaded = true;
    }
  }
}
