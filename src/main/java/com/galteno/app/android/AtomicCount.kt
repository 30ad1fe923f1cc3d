package com.galteno.app.android

import java.util.concurrent.atomic.AtomicInteger

/** A counter that can be changed safely from any thread. */
class AtomicCount(initial: Int = 0) {
  /**
   * Each call is atomic alone; a sequence of calls is not.
   */
  private val count = AtomicInteger(initial)
  fun get() = count.get()
  fun incrementAndGet() = count.incrementAndGet()
  fun decrementAndGet() = count.decrementAndGet()
  /**
   * Sets update only if the value equals expect, and returns whether it did.
   */
  fun compareAndSet(expect: Int, update: Int) = count.compareAndSet(expect, update)

  /** Raises the value to `other` when it is lower; leaves a higher value untouched. */
  fun accumulateMax(other: Int): Int = count.accumulateAndGet(other) { a, b -> maxOf(a, b) }
}
