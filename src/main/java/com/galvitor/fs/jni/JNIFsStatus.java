package com.galvitor.fs.jni;

/**
 * Capacity of a cluster, as the native getStatus call returns it (bytes).
 */
public class JNIFsStatus
{
  /**
   * All three in bytes and fixed at construction; there are no setters.
   */
  private long capacity;
  private long used;
  private long remaining;

  public JNIFsStatus(long capacity, long used, long remaining)
  {
    this.capacity = capacity;
    this.used = used;
    this.remaining = remaining;
  }

  public long getCapacity() { return capacity; }

  public long getUsed() { return used; }

  public long getRemaining() { return remaining; }
}
