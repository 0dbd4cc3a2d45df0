package com.galvitor.baseutils.filemonitor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FileSystemMonitorTest {

  @Test
  public void changedFileIsReportedToItsListener() throws Exception {
    File watched = File.createTempFile("watched", ".conf");
    File other = File.createTempFile("other", ".conf");
    watched.deleteOnExit();
    other.deleteOnExit();
    final LinkedBlockingQueue<File> changes = new LinkedBlockingQueue<File>();
    FileSystemListenerBase listener = new FileSystemListenerBase() {
      @Override
      public void fileChanged(File file) {
        changes.add(file);
      }
    };
    listener.addFile(watched);
    FileSystemMonitor.getInstance().addListener(listener);
    try {
      watched.setLastModified(watched.lastModified() + 5000);
      other.setLastModified(other.lastModified() + 5000);
      File changed = changes.poll(FileSystemMonitor.TIMER_DELAY + 5000, TimeUnit.MILLISECONDS);
      assertEquals(watched, changed);
    } finally {
      FileSystemMonitor.getInstance().removeListener(listener);
    }
  }
}
