package com.galteno.app.android

import java.util.concurrent.ConcurrentHashMap

/**
 * Android/JVM actual of `ConcurrentSet`, backed by a [ConcurrentHashMap]'s
 * key set view.
 */
class ConcurrentSet<T : Any> constructor() {
  /**
   * Add and remove are atomic per element; null elements are rejected.
   */
  private val set = ConcurrentHashMap.newKeySet<T>()

  /**
   * Returns `true` if the element was not already in the set.
   */
  fun add(element: T): Boolean = set.add(element)

  fun remove(element: T): Boolean = set.remove(element)

  /**
   * Under concurrent updates this is only an estimate.
   */
  val size: Int
    get() = set.size
}
