package com.galvitor.baseutils.threadpool;

/**
 * A task for GrowingThreadPool: it remembers when it was created, so the pool's health check
 * can tell how long the oldest queued task has been waiting.
 */
public abstract class
TimeStampedRunnableTask
  implements Runnable
{
  /**
   * Set when the task object is built, not when it is queued or run.
   */
  private final long   arrTime = System.currentTimeMillis();

  public long
  arrTime()
  {
    return arrTime;
  }
}
