/*
 * Checks the strict codecs. Base64url and hex accept exactly one spelling per byte string, P-256
 * public keys round-trip through SubjectPublicKeyInfo, and DER ECDSA signatures pass only in
 * minimal, exactly sized form with r and s in range. Keys and signatures come from the JCA, so the
 * codecs meet real encodings.
 */
package com.galteno.app.core

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class EncodingTest {
    @Test
    fun base64urlAndHexRefuseEveryOtherSpelling() {
        // -5 and -1 are 0xFB and 0xFF, which need both URL-safe characters, "-" and "_", to spell.
        assertArrayEquals(byteArrayOf(-5, -1), B64u.decode("-_8"))
        assertEquals("-_8", B64u.encode(byteArrayOf(-5, -1)))
        // 4n+1 characters, padding, the standard alphabet, non-zero pad bits, another size
        listOf("AAAAA" to null, "AA==" to null, "+/8" to null, "AB" to null, "AAB" to null, "AAAA" to 2).forEach { (text, size) ->
            assertThrows(text, EncodingError::class.java) { B64u.decode(text, size) }
        }
        assertArrayEquals(byteArrayOf(-85), Hex.decode("ab"))
        // Upper-case hex, an odd length, a wrong size and a non-hex digit are each refused.
        listOf("AB" to null, "abc" to null, "ab" to 2, "0g" to null).forEach { (text, size) ->
            assertThrows(text, EncodingError::class.java) { Hex.decode(text, size) }
        }
        // Fifteen bytes is one short of the 16 a DeviceId holds.
        assertThrows(EncodingError::class.java) { DeviceId.parse("00".repeat(15)) }
    }

    @Test
    fun spkiOfAJcaKeyReadsAndWritesBack() {
        val spki = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().public.encoded
        // Writing the key back must reproduce the JCA's encoding byte for byte.
        assertArrayEquals(spki, P256PublicKey.fromSpki(spki).toSpki())
        val p384 = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1")) }
            .generateKeyPair().public.encoded
        assertThrows(EncodingError::class.java) { P256PublicKey.fromSpki(p384) }
        // Drops the 26-byte header of the 91-byte encoding, leaving only the bare point, which is
        // not SPKI.
        assertThrows(EncodingError::class.java) { P256PublicKey.fromSpki(spki.copyOfRange(26, 91)) }
    }

    @Test
    fun derSignaturesAreStrict() {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(byteArrayOf(1)); sign() }
        assertTrue(EcdsaDer.isWellFormed(sig))
        // A single trailing byte makes a real signature malformed.
        assertFalse(EcdsaDer.isWellFormed(sig + 0))
        val n = "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551"
        // The last hex digit of n is 1, so swapping it for 0 gives n minus 1, the largest r
        // accepted here; r = n is refused below.
        val nMinus1 = n.dropLast(1) + "0"
        // The smallest form: a SEQUENCE of length 6 holding two INTEGERs, each with value 1.
        assertTrue(EcdsaDer.isWellFormed(Hex.decode("3006020101020101")))
        // The top byte of n minus 1 has its high bit set, so r needs a leading zero byte, making
        // it 0x21, or 33, bytes long.
        assertTrue(EcdsaDer.isWellFormed(Hex.decode("3026022100${nMinus1}020101")))
        listOf(
            "3006020180020101", // r negative
            "300702020001020101", // r with a needless leading zero
            "3006020100020101", // r zero
            "3026022100${n}020101", // r = n
            "3007020101020101", // length byte disagrees
            "3106020101020101", // not a SEQUENCE
            "3006020101030101", // s not an INTEGER
            "30050201010201", // s cut short
            "3008020101020101" + "0000", // length covers trailing bytes
        ).forEach { assertFalse(it, EcdsaDer.isWellFormed(Hex.decode(it))) }
    }
}
