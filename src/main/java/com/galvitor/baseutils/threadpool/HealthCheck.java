package com.galvitor.baseutils.threadpool;

/**
 * Implemented by objects that a periodic health checker calls to enforce their own rules.
 */
public interface HealthCheck
{
  /**
   * Called on each round of the checker.
   */
  public void healthCheck();
}
