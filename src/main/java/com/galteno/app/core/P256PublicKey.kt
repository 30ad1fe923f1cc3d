package com.galteno.app.core

/**
 * A P-256 public key, held as its uncompressed point (65 bytes); it can also be read from and
 * written as a SubjectPublicKeyInfo.
 */
class P256PublicKey(point: ByteArray) {

    init {
        require(point.size == 65 && point[0] == 0x04.toByte()) {
            "a P-256 public key is the uncompressed point, 65 bytes"
        }
    }

    val point: ByteArray = point.copyOf()

    /** b64url of the point. */
    val b64u: String get() = B64u.encode(point)

    /** The key as a SubjectPublicKeyInfo. */
    fun toSpki(): ByteArray = concat(SPKI_PREFIX, point)

    override fun equals(other: Any?) = other is P256PublicKey && other.point.contentEquals(point)

    override fun hashCode() = point.contentHashCode()

    companion object {
        private val SPKI_PREFIX = Hex.decode(
            "3059301306072a8648ce3d020106082a8648ce3d030107034200",
        )

        /** Reject anything that is not a P-256 point in this form. */
        fun fromSpki(der: ByteArray): P256PublicKey {
            if (der.size == SPKI_PREFIX.size + 65 && der.copyOf(SPKI_PREFIX.size).contentEquals(SPKI_PREFIX)) {
                val point = der.copyOfRange(SPKI_PREFIX.size, der.size)
                return P256PublicKey(point)
            }
            throw EncodingError("not a P-256 SubjectPublicKeyInfo with an uncompressed point")
        }

        fun parse(b64u: String): P256PublicKey = P256PublicKey(B64u.decode(b64u, 65))
    }
}
