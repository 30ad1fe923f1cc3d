package com.galteno.app.android

import java.util.concurrent.ConcurrentHashMap

/**
 * Android/JVM actual of `ConcurrentMap`, backed by a [ConcurrentHashMap].
 */
class ConcurrentMap<K : Any, V : Any> constructor() {
  /**
   * ConcurrentHashMap rejects null keys and values, which the K : Any and V : Any bounds enforce
   * at compile time.
   */
  private val map = ConcurrentHashMap<K, V>()

  operator fun get(key: K): V? = map[key]

  operator fun set(key: K, value: V) {
    map[key] = value
  }

  fun containsKey(key: K): Boolean = map.containsKey(key)

  /**
   * Atomic: if the key is present, it keeps its current value, which is returned; otherwise the
   * new value is stored and null is returned.
   */
  fun putIfAbsent(key: K, value: V): V? = map.putIfAbsent(key, value)

  /**
   * Removes only while the key still maps to value; returns false otherwise.
   */
  fun remove(key: K, value: V): Boolean = map.remove(key, value)

  /** A live view of the keys. */
  val keys: Set<K>
    get() = map.keys

  /** A live view of the entries. */
  val entries: Set<Map.Entry<K, V>>
    get() = map.entries
}
