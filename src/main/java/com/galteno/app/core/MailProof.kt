package com.galteno.app.core

/** The pairing's mailed-word proofs: the salt for the word's key, the proofs
 *  each side makes with that key, and the messages the P&C signs. */
object MailProof {
    /** The label for pairing by mailed word. */
    const val BY_MAIL = "mail"

    /** A word is twelve symbols of [ALPHABET]. */
    const val SYMBOLS = 12
    /**
     * The key K is 32 bytes, and keyAndDigest refuses any other size.
     */
    const val KEY_BYTES = 32
    const val PROOF_BYTES = 32

    const val KDF_ITERATIONS = 600_000

    /** The symbols a word is written in: no 0, 1, I or O. */
    const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    /**
     * Each message kind has its own domain, so a proof or signature made for one kind never checks
     * out as another.
     */
    val MAILPROOF_DOMAIN: ByteArray = domain("a2m.phone-mailproof/1")
    val MAILPROOF_PC_DOMAIN: ByteArray = domain("a2m.phone-mailproof-pc/1")
    val READY_DOMAIN: ByteArray = domain("a2m.phone-pair-ready/1")
    val STATE_DOMAIN: ByteArray = domain("a2m.phone-pair-state/1")

    /** Normalize what a word was typed with, and refuse what cannot name one.
     *  Spaces and hyphens go and case stops mattering; anything that is not
     *  ASCII, not [SYMBOLS] long, or not all from [ALPHABET] gives null. */
    fun normalWord(entered: String): String? {
        // This is checked before uppercasing, so a non-ASCII letter can never uppercase into a
        // symbol of the alphabet.
        val ascii = entered.all { it.code <= 0x7F }
        if (!ascii) return null
        // For example, "abcd-efgh jkmn" becomes "ABCDEFGHJKMN", which is twelve symbols and is
        // accepted.
        val s = entered.replace(" ", "").replace("-", "").uppercase()
        if (s.length != SYMBOLS || !s.all { it in ALPHABET }) return null
        return s
    }

    /** The salt for this pairing's key: the domain, the pairing id and the
     *  tenant. */
    fun salt(pairingId: ByteArray, tenant: String): ByteArray {
        // Every size and value check here throws instead of giving a salt.
        require(pairingId.size == 16) { "a word's key is made for a 16-byte pairing id" }
        require(tenant.isNotEmpty()) { "a word's key is made for a tenant" }
        // The domain and the 16-byte id have fixed sizes, so the tenant, which comes last, needs
        // no length prefix to be read back apart.
        return concat(
            MAILPROOF_DOMAIN, pairingId,
            tenant.encodeToByteArray(),
        )
    }

    private fun keyAndDigest(key: ByteArray, digest: ByteArray) =
        require(key.size == KEY_BYTES && digest.size == 32) {
            "a proof is made with the 32 bytes of K over a 32-byte offer digest"
        }

    /** The phone's proof: an HMAC with the key over the offer digest. */
    fun phoneProof(key: ByteArray, digest: ByteArray): ByteArray {
        keyAndDigest(key, digest)
        return Sha256.hmac(key, MAILPROOF_DOMAIN, digest)
    }

    /** The P&C's proof: an HMAC with the key over the offer digest and the
     *  hash of the P&C's key, so a proof for one key never answers for
     *  another. */
    fun pcProof(key: ByteArray, digest: ByteArray, pcKey: P256PublicKey): ByteArray {
        keyAndDigest(key, digest)
        // Hashing the P&C's point into the proof binds the proof to that key.
        return Sha256.hmac(key, MAILPROOF_PC_DOMAIN, digest, Sha256.digest(pcKey.point))
    }

    /** The P&C's key, only when it parses, is a point, and the proof given
     *  with it is the right one; null otherwise. */
    fun pcKeyProven(
        crypto: MailCrypto, k: ByteArray, digest: ByteArray,
        key: JValue?, proof: JValue?,
    ): P256PublicKey? {
        val point: P256PublicKey
        try {
            // A key that is not a string or does not parse gives null, not an exception.
            point = P256PublicKey.parse((key as? JStr)?.value ?: return null)
        } catch (_: IllegalArgumentException) { return null }
        val given: ByteArray
        try {
            given = B64u.decode((proof as? JStr)?.value ?: return null, PROOF_BYTES)
        } catch (_: EncodingError) { return null }
        // Only a key that is a point gets a proof computed for it.
        if (!crypto.isPoint(point)) return null
        // The comparison runs in constant time, so its timing never shows how many leading bytes
        // matched.
        return point.takeIf { constantTimeEquals(pcProof(k, digest, it), given) }
    }

    /** What the phone's device key signs for `ready`: the id, the offer digest, and the hash
     *  of the P&C's key. */
    fun readyMessage(pairingId: ByteArray, digest: ByteArray, pcKey: P256PublicKey): ByteArray {
        require(pairingId.size == 16 && digest.size == 32) {
            "`ready` is signed over a 16-byte id and a 32-byte digest"
        }
        return concat(READY_DOMAIN, pairingId, digest, Sha256.digest(pcKey.point))
    }

    /** What the signed state answer is about: the pairing, the device asking,
     *  the nonce, and the answer itself with its `sig` left out. */
    fun stateMessage(pairingId: ByteArray, deviceId: DeviceId, nonce: ByteArray, answer: JObj): ByteArray {
        require(pairingId.size == 16 && nonce.size == 32) {
            "a pairing's state is signed over a 16-byte pairing id and a 32-byte nonce"
        }
        // The signature is left out of what it signs, since it cannot cover itself, and the answer
        // is hashed canonically, so field order does not change the message.
        return concat(
            STATE_DOMAIN, pairingId, deviceId.bytes, nonce,
            Canonical.sha256(JObj(answer.fields.filterKeys { it != "sig" })),
        )
    }

    /** Whether the answer's `sig` is a signature by the P&C's key over the
     *  state message for this pairing, device and nonce. */
    fun stateHolds(
        crypto: MailCrypto, pcKey: P256PublicKey, answer: JObj,
        pairingId: ByteArray, deviceId: DeviceId, nonce: ByteArray,
    ): Boolean {
        val sig: ByteArray
        try {
            sig = B64u.decode((answer["sig"] as? JStr)?.value ?: return false)
        } catch (_: EncodingError) { return false }
        // Only DER-encoded signatures are accepted.
        if (!EcdsaDer.isWellFormed(sig)) return false
        val message: ByteArray
        try {
            // A pairing id or nonce of the wrong size makes this throw, which is answered as
            // false.
            message = stateMessage(pairingId, deviceId, nonce, answer)
        } catch (_: IllegalArgumentException) { return false }
        return crypto.verify(pcKey, message, sig)
    }

    /** The first sixteen bytes of the key's SHA-256, as colon-separated hex. */
    fun keyFingerprint(pcKey: P256PublicKey): String =
        Sha256.digest(pcKey.point).take(16).joinToString(":") { Hex.encode(byteArrayOf(it)) }
}
