/*
 * Checks that GrowingThreadPool changes its thread counts only inside healthCheck: it grows once
 * queued tasks have waited, shrinks step by step once idle, and refuses work when its threads and
 * backlog are full. Tasks block on a latch, so each test decides when the pool is busy.
 */
package com.galvitor.baseutils.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GrowingThreadPoolTest {

  /**
   * An interrupt, such as shutdownNow sends, ends the wait and sets the thread's flag again so the
   * pool can see it.
   */
  private static TimeStampedRunnableTask waitFor(final CountDownLatch latch) {
    return new TimeStampedRunnableTask() {
      @Override
      public void run() {
        try {
          latch.await();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    };
  }

  @Test
  public void healthCheckGrowsWhenTasksWaitAndShrinksWhenIdle() throws Exception {
    ThreadPoolGrowth[] growth = {
        new ThreadPoolGrowth(1, 2, 50, 1, 50),
        new ThreadPoolGrowth(3, 2, 50, 1, 50),
        new ThreadPoolGrowth(100, 0, 50, 1, 50) };
    GrowingThreadPool pool = new GrowingThreadPool("grow", 1, growth);
    try {
      assertTrue(pool.getNumOfFreeSlots() > 0);
      assertTrue(pool.canProcessRequest());

      CountDownLatch release = new CountDownLatch(1);
      // With one core thread, one of these three tasks runs and two wait in the queue.
      pool.execute(waitFor(release));
      pool.execute(waitFor(release));
      pool.execute(waitFor(release));
      pool.healthCheck();
      assertEquals("the queued task has not waited long enough yet", 1, pool.getCorePoolSize());

      // After this sleep the queued tasks have waited long enough, and the check is expected to
      // raise both sizes from 1 to 3.
      Thread.sleep(80);
      pool.healthCheck();
      assertEquals(3, pool.getCorePoolSize());
      assertEquals(3, pool.getMaximumPoolSize());

      release.countDown();
      // Polls until every task has finished, so the idle time measured next starts from an empty
      // pool.
      while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
        Thread.sleep(5);
      }
      Thread.sleep(80);
      // Each idle sleep followed by a check is expected to drop the pool one step: 3 to 2, then 2
      // to 1.
      pool.healthCheck();
      assertEquals(2, pool.getCorePoolSize());
      Thread.sleep(80);
      pool.healthCheck();
      assertEquals(1, pool.getCorePoolSize());
      pool.healthCheck();
      assertEquals("never below the starting size", 1, pool.getCorePoolSize());
    } finally {
      pool.shutdownNow();
      pool.awaitTermination(5, TimeUnit.SECONDS);
    }
  }

  @Test
  public void poolGrowsOnPastTheLastStep() throws Exception {
    ThreadPoolGrowth[] growth = { new ThreadPoolGrowth(1, 2, 50, 1, 50), new ThreadPoolGrowth(3, 2, 50, 1, 50) };
    GrowingThreadPool pool = new GrowingThreadPool("last", 1, growth);
    CountDownLatch release = new CountDownLatch(1);
    try {
      for (int i = 0; i < 8; i++) {
        pool.execute(waitFor(release));
      }
      Thread.sleep(80);
      pool.healthCheck();
      assertEquals(3, pool.getCorePoolSize());
      // A second check with no new wait is still expected to grow the pool past the last listed
      // step, from 3 to 5.
      pool.healthCheck();
      assertEquals(5, pool.getCorePoolSize());
    } finally {
      release.countDown();
      pool.shutdownNow();
      pool.awaitTermination(5, TimeUnit.SECONDS);
    }
  }

  @Test
  public void busyFullPoolTurnsWorkAwayPastTheBacklog() throws Exception {
    ThreadPoolGrowth[] growth = {
        new ThreadPoolGrowth(1, 1, 50, 1, 50), new ThreadPoolGrowth(100, 0, 50, 1, 50) };
    GrowingThreadPool pool = new GrowingThreadPool("full", 1, growth);
    CountDownLatch release = new CountDownLatch(1);
    try {
      pool.setMaxPoolSize(1);
      pool.setBacklog(1);
      pool.execute(waitFor(release));
      // Waits until the first task runs, so the second one lands in the queue. One running task
      // plus one queued task fill max size 1 and backlog 1.
      while (pool.getActiveCount() == 0) {
        Thread.sleep(5);
      }
      assertTrue(pool.canProcessRequest());
      pool.execute(waitFor(release));
      assertEquals(0, pool.getNumOfFreeSlots());
      assertTrue(!pool.canProcessRequest());
    } finally {
      release.countDown();
      pool.shutdownNow();
      pool.awaitTermination(5, TimeUnit.SECONDS);
    }
  }
}
