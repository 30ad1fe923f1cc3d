// A stand-in server's cryptography on plain JCA: P-256 keys as points, ECDSA/SHA-256 (DER), and PBKDF2.
package com.galteno.stubs.server

import com.galteno.app.core.MailCrypto
import com.galteno.app.core.P256PublicKey
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * P-256 as the server uses it. Keys travel as 65-byte uncompressed points; they are turned into JCA keys
 * from the curve's parameters, so nothing here depends on an encoded key header.
 */
object JcaP256 : MailCrypto {
    private val params: ECParameterSpec = AlgorithmParameters.getInstance("EC")
        .apply { init(ECGenParameterSpec("secp256r1")) }
        .getParameterSpec(ECParameterSpec::class.java)

    fun newKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** The public key as its point `04 ‖ X ‖ Y`. */
    fun point(key: PublicKey): P256PublicKey {
        val w = (key as ECPublicKey).w
        return P256PublicKey(byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY))
    }

    private fun fixed(n: BigInteger): ByteArray = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    /** The point as a JCA key; only for points on the curve. */
    private fun publicKey(key: P256PublicKey): PublicKey {
        val x = BigInteger(1, key.point.copyOfRange(1, 33))
        val y = BigInteger(1, key.point.copyOfRange(33, 65))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
    }

    /** y² = x³ + ax + b (mod p), with both coordinates below p. */
    override fun isPoint(key: P256PublicKey): Boolean {
        val p = (params.curve.field as ECFieldFp).p
        val x = BigInteger(1, key.point.copyOfRange(1, 33))
        val y = BigInteger(1, key.point.copyOfRange(33, 65))
        if (x >= p || y >= p) return false
        return y.multiply(y).mod(p) == x.pow(3).add(params.curve.a.multiply(x)).add(params.curve.b).mod(p)
    }

    /** Whether [signature] (DER) is [key]'s ECDSA/SHA-256 signature over [message]; false for anything malformed. */
    override fun verify(key: P256PublicKey, message: ByteArray, signature: ByteArray): Boolean = try {
        isPoint(key) && Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey(key))
            update(message)
            verify(signature)
        }
    } catch (e: Exception) {
        false
    }

    /** A DER ECDSA/SHA-256 signature. */
    fun sign(key: PrivateKey, message: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(message)
            sign()
        }

    override fun pbkdf2(password: CharArray, salt: ByteArray, iterations: Int, bytes: Int): ByteArray {
        val spec = PBEKeySpec(password, salt, iterations, bytes * 8)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }
}
