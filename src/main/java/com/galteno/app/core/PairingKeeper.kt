package com.galteno.app.core

/** Stores a pairing and reads it back. */
interface PairingKeeper {
    fun keep(kept: KeptPairing)

    fun read(): KeptPairing?
}
