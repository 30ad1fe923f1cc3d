package com.galteno.app.android

import com.galteno.app.core.MailCrypto
import com.galteno.app.core.P256PublicKey
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The mail crypto on JCA: the password-to-key stretch, and P-256 point
 * validation, first against the curve equation and then by letting JCA build
 * the key before the signature is checked.
 */
object MailCryptoJca : MailCrypto {

    /** PBKDF2-HMAC-SHA256. */
    override fun pbkdf2(password: CharArray, salt: ByteArray, iterations: Int, bytes: Int): ByteArray {
        // The key length is given in bits, so 32 bytes asks for 256 bits.
        val spec = PBEKeySpec(password, salt, iterations, bytes * 8)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // This runs even when derivation throws. It clears only the spec's copy, and the
            // caller's array is left as it was.
            spec.clearPassword()
        }
    }

    /** y² = x³ − 3x + b (mod p) on P-256. */
    private val P = BigInteger(
        "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    private val B = BigInteger(
        "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    private val THREE = BigInteger.valueOf(3)

    override fun isPoint(key: P256PublicKey): Boolean {
        // The point is read as a leading byte, then a 32-byte x and a 32-byte y. A shorter array
        // throws here.
        val x = BigInteger(1, key.point.copyOfRange(1, 33))
        val y = BigInteger(1, key.point.copyOfRange(33, 65))
        // Coordinates must already be reduced below p, so an out-of-range encoding cannot pass the
        // equation check mod p.
        if (x >= P || y >= P) return false
        return y.multiply(y).mod(P) ==
            x.pow(3).subtract(x.multiply(THREE)).add(B).mod(P)
    }

    override fun verify(key: P256PublicKey, message: ByteArray, signature: ByteArray): Boolean {
        return try {
            if (!isPoint(key)) return false
            val publicKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(key.toSpki()))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey)
                update(message)
                verify(signature)
            }
        } catch (e: Exception) {
            // A short point, a key JCA rejects or a malformed signature all give false rather than
            // an exception.
            false
        }
    }
}
