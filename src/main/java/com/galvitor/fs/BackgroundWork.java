package com.galvitor.fs;

/**
 * Work shared by all file system instances of the process: it is started with the first
 * instance and stopped when the last one closes, which closes every stream and table still open.
 */
class BackgroundWork {
  private static boolean running = false;

  static synchronized void init() {
    running = true;
  }

  static synchronized void close() {
    // Only the first close after init closes the open inodes; later calls do nothing.
    if (running) {
      running = false;
      Inode.closeAll();
    }
  }
}
