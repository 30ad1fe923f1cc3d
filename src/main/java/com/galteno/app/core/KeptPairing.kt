package com.galteno.app.core

/** A pairing record held together with its pending pairing, the time it is held until and the PC's key. */
class KeptPairing(
    val record: PairingRecord,
    val pairing: PendingPairing,
    val until: Long,
    val pcKey: P256PublicKey?,
) {
    /** Whether another of the same holds exactly what this does. */
    fun holdsTheSame(other: KeptPairing?): Boolean {
        // A missing other never holds the same.
        other ?: return false
        val a = pairing
        val b = other.pairing
        // A null ack and an empty ack compare equal as bytes, and the null check after that keeps
        // them apart. The requests are compared by their canonical bytes.
        return record.toBytes().contentEquals(other.record.toBytes()) &&
            until == other.until &&
            a.stage == b.stage &&
            Canonical.bytes(a.request).contentEquals(Canonical.bytes(b.request)) &&
            a.digest.contentEquals(b.digest) &&
            a.to == b.to &&
            (a.ack ?: ByteArray(0)).contentEquals(b.ack ?: ByteArray(0)) &&
            (a.ack == null) == (b.ack == null) &&
            a.limit == b.limit &&
            pcKey == other.pcKey
    }
}
