package com.galvitor.baseutils.threadpool;

/**
 * One step of a GrowingThreadPool's growth table: from curSize threads on, the pool grows by
 * increment threads once the oldest queued task has waited incrementWaitTime ms, and shrinks by
 * decrement threads once it has been idle for decrementWaitTime ms.
 */
public class
ThreadPoolGrowth
{
  /**
   * Sizes and counts are threads, wait times milliseconds. Example: (8, 4, 500, 2, 60000) grows an
   * 8-thread pool by 4 after a 500 ms wait and shrinks it by 2 after a minute idle.
   */
  int                  curSize;
  int                  increment;
  int                  incrementWaitTime;
  int                  decrement;
  int                  decrementWaitTime;

  public
  ThreadPoolGrowth(int curSize, int increment, int incrementWaitTime,
                   int decrement, int decrementWaitTime)
  {
    this.curSize           = curSize;
    this.increment         = increment;
    this.incrementWaitTime = incrementWaitTime;
    this.decrement         = decrement;
    this.decrementWaitTime = decrementWaitTime;
  }

  public int getCurSize() { return curSize; }

  public int getIncrement() { return increment; }

  public int getIncrementWaitTime() { return incrementWaitTime; }

  public int getDecrement() { return decrement; }

  public int getDecrementWaitTime() { return decrementWaitTime; }
}
