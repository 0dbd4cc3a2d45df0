package com.galvitor.baseutils.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A subclass of ThreadPoolExecutor that enables growing the number of
 * threads based on demand. Unlike ThreadPoolExecutor which creates a new
 * thread every time a new task arrives (when the number of threads is less
 * than the default size), the object of this class will not grow the number
 * of threads without adequate backlog. It is using the health-check mechanism
 * to determine the backlog. When a new request arrives, this object will just
 * queue it, so we have visibility in how long it is waiting. When the health
 * check arrives, it will look at the arrival time of topmost element in the
 * task queue and compare it with the current time to decide if it is ok to
 * increase the number of threads or not.
 *
 */
public class
GrowingThreadPool
  extends ThreadPoolExecutor
  implements HealthCheck
{
  /**
   * a thread factory class that names its threads after the pool and
   * exits the process if a new thread cannot be created.
   */
  static class MyThreadFactory implements ThreadFactory {
    int                  thrCount;
    String               thrPrefix;

    MyThreadFactory(String poolName)
    {
      thrCount    = 0;
      thrPrefix   = poolName + "-";
    }

    @Override
    public Thread newThread(Runnable r) 
    {
      int thrId = 0;
      // Synchronized so concurrent creation never gives two threads the same number.
      synchronized(this) {
        thrCount++;
        thrId = thrCount;
      }
      Thread newThr = null;
      try {
        newThr = new Thread(r, thrPrefix + thrId);
      } catch (java.lang.OutOfMemoryError oom) {
        LOG.fatal("Unable to create new thread, exiting the process");
        // Failing to create a thread ends the process with status 1 instead of returning null to
        // the executor.
        System.exit(1);
      }

      return newThr;
    }
  };
  //
  // Threadpool growth parameters. 
  //
  ThreadPoolGrowth[]   growth;
  //
  // Name of the threadpool
  //
  String               poolName;
  //
  // New growth parameters, uninitialized if null
  //
  ThreadPoolGrowth[]   tmpGrowth;
  //
  // minimum threadpool size
  //
  int                  minPoolSize;
  //
  // current growth factor index - index into growth array
  //
  int                  curGrowthIndex;
  //
  // current threadpool size
  //
  int                  curPoolSize;
  //
  // number of unprocessed tasks that we will queue within the threadpool
  //
  int                  backLog;
  //
  // timestamp since when the threadpool has remains fully busy.
  //
  long                 busySince;
  //
  // total number of threads we are allowed to spawn.
  //
  int                  maxPoolSize;
  //
  // time when the last informational message was printed
  //
  long                 lastMsgPrintTime;

  private static final Logger LOG = Logger.getLogger(GrowingThreadPool.class);


  public 
  GrowingThreadPool(String name, int numThreads, ThreadPoolGrowth[] growth) {
    // Core and maximum both start at numThreads and the queue is unbounded, so the executor never
    // adds threads on its own; only the health check resizes the pool.
    super(numThreads, numThreads, Long.MAX_VALUE, 
        TimeUnit.SECONDS, new LinkedBlockingQueue(), new MyThreadFactory(name));
    poolName = name;
    this.growth = growth;
    tmpGrowth = null;
    backLog = 5;
    minPoolSize = getCorePoolSize();
    curGrowthIndex = 0;
    curPoolSize = minPoolSize;
    busySince = System.currentTimeMillis();
    maxPoolSize = Integer.MAX_VALUE;
    lastMsgPrintTime = 0;
  }

  boolean 
  needsIncrease(long waitTime) {
    if (curPoolSize >= maxPoolSize) {
      long curTime = System.currentTimeMillis();
      if (curTime-lastMsgPrintTime > 15000) {
        lastMsgPrintTime = curTime;
        if (LOG.isDebugEnabled()) {
          LOG.debug("Queue size of " + poolName + " is " + getQueue().size() + " wait time is " + waitTime + "ms");
        }
      }
      return false;
    }
    // Growth is only decided against the threshold of the current growth step.
    return waitTime >= growth[curGrowthIndex].getIncrementWaitTime();
  }

  void 
  increaseThreadPoolSize() {
    if (curPoolSize >= maxPoolSize) {
      return;
    }
    int incrementBy = growth[curGrowthIndex].getIncrement();
    int waitTime    = growth[curGrowthIndex].getIncrementWaitTime();

    curPoolSize += incrementBy;
    if (curPoolSize > maxPoolSize) {
      curPoolSize = maxPoolSize;
    }
    while (true) {
      // Moves to each next step whose curSize the new size reaches; past the last entry's curSize
      // the pool stays on the last step.
      if (curGrowthIndex + 1 < growth.length && curPoolSize >= growth[curGrowthIndex+1].getCurSize()) {
        curGrowthIndex++;
      } else {
        break;
      }
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("Increasing pool size for " + poolName + " to " + curPoolSize + ", after waiting " +
          waitTime + "ms");
    }
    // Maximum is raised before core, since core may not exceed maximum when growing.
    setMaximumPoolSize(curPoolSize);
    setCorePoolSize(curPoolSize);
  }

  boolean
  needsDecrease(long waitTime) {
    if (curPoolSize > minPoolSize &&
        waitTime >= growth[curGrowthIndex].getDecrementWaitTime()) {
      return true;
    }
    return false;
  }

  void
  decreaseThreadPoolSize() {
    int decrementBy = growth[curGrowthIndex].getDecrement();
    int waitTime    = growth[curGrowthIndex].getDecrementWaitTime();

    int newGrowthIndex = curGrowthIndex;
    // Example: size 12, decrement 4, minimum 10 gives 8, clamped to 10.
    int newPoolSize    = curPoolSize - decrementBy;
    if (newPoolSize < minPoolSize) {
      newPoolSize = minPoolSize;
    }
    while (true) {
      // Walks back to the step whose curSize is no larger than the new size; if even step 0 is
      // larger, nothing is changed.
      if (newPoolSize >= growth[newGrowthIndex].getCurSize()) {
        break;
      }
      if (newGrowthIndex == 0) {
        LOG.warn("decreaseThreadPoolSize: cannot reduce pool size for " + poolName + 
            " since new thread pool size is too small");
        return;
      }
      newGrowthIndex--;
    }
    curPoolSize    = newPoolSize;
    curGrowthIndex = newGrowthIndex;
    if (LOG.isInfoEnabled()) {
      LOG.info("Reducing pool size for " + poolName + " to " + curPoolSize + ", after waiting " +
          waitTime + "ms");
    }
    // When shrinking, core is lowered before maximum for the same reason.
    setCorePoolSize(curPoolSize);
    setMaximumPoolSize(curPoolSize);
  }

  synchronized void
  modifyGrowthRate() 
  {
    if (tmpGrowth == null) {
      return;
    }
    if (tmpGrowth.length < 2) {
      LOG.warn("modifyGrowthRate: ignoring the new growth rate for " + poolName + 
          " since new growth rate array is too small");
      tmpGrowth = null;
      return;
    }

    int i = 0;
    while (true) {
      // Finds the step for the current size in the new array; reaching the last entry is rejected,
      // so a valid array always keeps a next step above the current size.
      if (curPoolSize >= tmpGrowth[i+1].getCurSize()) {
        i++;
      } else {
        break;
      }
      if (i == tmpGrowth.length - 1) {
        LOG.warn("modifyGrowthRate: ignoring the new growth rate for " + poolName +
            " since new growth rate is invalid");
        tmpGrowth = null;
        return;
      }
    }
    // The swap happens on the health-check path, so growth and curGrowthIndex change together
    // rather than in the caller's thread.
    growth         = tmpGrowth;
    curGrowthIndex = i;
    tmpGrowth      = null;
  }

  /**
   * implementation of healthCheck method. It basically enforces growth/shrinkage
   * rules. If the pool is busy since a long time, we will grow if possible
   * otherwise we keep track of the point since which the pool remains underutilized
   */
  @Override
  public void 
  healthCheck() {
    modifyGrowthRate();
    // The cast requires every queued task to be a TimeStampedRunnableTask; any other Runnable in
    // the queue makes this throw ClassCastException.
    TimeStampedRunnableTask task = (TimeStampedRunnableTask) getQueue().peek();
    long                    curTime = System.currentTimeMillis();
    if (task != null) {
      // While tasks are waiting, busySince keeps moving forward, so the shrink timer only counts
      // time during which the queue was empty at every check.
      busySince = curTime; 
      // Wait time is the age of the oldest queued task, e.g. queued at 1000 and checked at 1750
      // gives 750ms.
      long waitTime = curTime - task.arrTime();
      if (needsIncrease(waitTime)) {
        increaseThreadPoolSize();
      }
    } else {
      // busySince is reset before shrinking so the next decrement needs a further full decrement
      // wait, one step per interval.
      if (needsDecrease(curTime - busySince)) {
        busySince = curTime;
        decreaseThreadPoolSize();
      }
    }
  }

  /**
   * This method changes growth rate for this ThreadPool, asynchronously.
   * The method simply sets tmp array to the new growthRate.
   * It will be changed in the HealthCheck function where if everything is ok
   * then the growth array will be replaced by the tmp array.
   */
  public synchronized void
  changeGrowthRate(ThreadPoolGrowth[] newGrowth)
  {
    // Only records the request; it is validated and applied on the next healthCheck.
    tmpGrowth = newGrowth;
  }

  public void
  setMaxPoolSize(int maxSize) 
  {
    maxPoolSize = maxSize;
  }

  public void 
  setBacklog(int val) 
  {
    backLog = val;
  }

  public int
  getNumOfFreeSlots()
  {
    // Free threads up to the maximum plus room left in the backlog; this may be negative when the
    // queue exceeds backLog. Summed as long so the default maximum (Integer.MAX_VALUE) does not overflow.
    return (int) Math.min(Integer.MAX_VALUE,
        (long) maxPoolSize - getActiveCount() + (backLog - getQueue().size()));
  }

  public boolean 
  canProcessRequest() 
  {
    // Requests are accepted while the pool can still grow, a thread is idle, or the queue is under
    // backLog.
    if (curPoolSize < maxPoolSize) {
      return true;
    }
    if (getActiveCount() < curPoolSize) {
      return true;
    }
    if (getQueue().size() < backLog) {
      return true;
    }
    return false;
  }
}
