package com.galteno.app.android

/** A push token stored until it has been registered. */
interface PendingPushToken {
  /**
   * Null when nothing is waiting; syncPush then asks the service instead.
   */
  fun load(): String?
  fun save(token: String)
  fun clear()
}
