package com.galvitor.fs;

import java.util.ArrayDeque;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import com.galvitor.fs.jni.Page;

/**
 * Pages in the order they were given back, oldest first. The caller holds the lock given to the
 * constructor around every call.
 */
class PageList {
  private final ArrayDeque<Page> pages = new ArrayDeque<Page>();
  private final Condition notEmpty;

  PageList(Lock lock) {
    notEmpty = lock.newCondition();
  }

  boolean empty() {
    return pages.isEmpty();
  }

  /** Adds at the young end. */
  void push(Page p) {
    pages.addLast(p);
    // signal, not signalAll: one added page wakes one waiting taker.
    notEmpty.signal();
  }

  /** Adds at the old end, so the page is the next one reused. */
  void pushOldest(Page p) {
    pages.addFirst(p);
    notEmpty.signal();
  }

  Page popOldest() {
    return pages.pollFirst();
  }

  /** Takes the page off the list; a page that is not on it is left alone. */
  void pop(Page p) {
    pages.removeFirstOccurrence(p);
  }

  void waitTillNotEmpty() {
    while (pages.isEmpty()) {
      // Loops because a woken waiter can find the list emptied again; interrupts are ignored while
      // waiting.
      notEmpty.awaitUninterruptibly();
    }
  }
}
