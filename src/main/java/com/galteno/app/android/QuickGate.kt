package com.galteno.app.android

import kotlinx.coroutines.sync.Mutex

/**
 * Las peticiones reclamadas dentro del proceso y el turno compartido.
 *
 *  - [claim]/[release]: qué peticiones están tomadas AHORA.
 *  - [turn]: el cerrojo que comparten quienes las atienden.
 */
object QuickGate {
    /** Claves «servidor/petición» de las peticiones reclamadas. */
    private val claimed = mutableSetOf<String>()

    /**
     * Volatile because reset replaces the Mutex while holding the object lock, but turn is read
     * without that lock.
     */
    @Volatile
    var turn: Mutex = Mutex()
        private set

    /** Para los tests: cada caso empieza sin peticiones reclamadas ni turno tomado. */
    @Synchronized
    internal fun reset() {
        claimed.clear()
        turn = Mutex()
    }

    /** Reclama una petición; false si ya estaba reclamada. */
    @Synchronized
    fun claim(serverId: String, requestId: String): Boolean =
        claimed.add("$serverId/$requestId")

    /** Suelta una petición reclamada. */
    @Synchronized
    fun release(serverId: String, requestId: String) {
        // Removing a key that was never claimed does nothing.
        claimed.remove("$serverId/$requestId")
    }
}
