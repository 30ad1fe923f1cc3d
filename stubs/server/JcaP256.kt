// A stand-in server's own P-256 keys on plain JCA: key pairs, their points and ECDSA/SHA-256 (DER) signatures.
package com.galteno.stubs.server

import com.galteno.app.core.P256PublicKey
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * P-256 as the server makes and signs with it. Checking the phone's keys and signatures, and the mailed word's
 * PBKDF2, is the app's own `MailCryptoJca`.
 */
object JcaP256 {
    fun newKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** The public key as its point `04 ‖ X ‖ Y`. */
    fun point(key: PublicKey): P256PublicKey = P256PublicKey.fromSpki(key.encoded)

    /** A DER ECDSA/SHA-256 signature. */
    fun sign(key: PrivateKey, message: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(message)
            sign()
        }
}
