package com.galteno.app.android

import java.util.concurrent.ConcurrentHashMap

/**
 * Android/JVM actual of `ConcurrentSet`, backed by a [ConcurrentHashMap]'s
 * key set view.
 */
actual class ConcurrentSet<T : Any> actual constructor() {
  /**
   * Add and remove are atomic per element; null elements are rejected.
   */
  private val set = ConcurrentHashMap.newKeySet<T>()

  /**
   * Returns `true` if the element was not already in the set.
   */
  actual fun add(element: T): Boolean = set.add(element)

  actual fun remove(element: T): Boolean = set.remove(element)

  /**
   * Under concurrent updates this is only an estimate.
   */
  actual val size: Int
    get() = set.size
}
