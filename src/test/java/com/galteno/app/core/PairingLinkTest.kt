/*
 * Checks PairingLink.parse on one well-formed link, read into its parts, and on a list of
 * near-misses that must each throw PairingLinkError. Links are built from a default in which any
 * one part can be replaced, so each bad case differs from the good link in one way.
 */
package com.galteno.app.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PairingLinkTest {
    private val org = "123e4567-e89b-12d3-a456-426614174000"
    /**
     * 32 lower-case hex digits; an upper-case form or one two digits shorter is refused below.
     */
    private val pairingId = "00112233445566778899aabbccddeeff"
    /**
     * 32 bytes; a 31-byte secret is refused.
     */
    private val secret = ByteArray(32) { it.toByte() }

    private fun link(
        authority: String = "pair.example-1.com:8443",
        path: String = "/phone/pair#",
        fragment: String = "v=1&org=$org&tenant=Acme%20%C3%A9&pairing_id=$pairingId&secret=${B64u.encode(secret)}",
    ) = "https://$authority$path$fragment"

    @Test
    fun readsAGoodLink() {
        val l = PairingLink.parse(link())
        assertEquals("https://pair.example-1.com:8443", l.baseUrl)
        assertEquals("pair.example-1.com:8443", l.hostAndPort)
        assertEquals(org, l.org)
        // The escaped tenant decodes as UTF-8, turning %C3%A9 into é.
        assertEquals("Acme é", l.tenant)
        assertEquals(pairingId, l.pairingId)
        assertArrayEquals(secret, l.secret)
        // Without a port, hostAndPort is the host alone.
        assertEquals("127.0.0.1", PairingLink.parse(link(authority = "127.0.0.1")).hostAndPort)
    }

    @Test
    fun refusesEveryKindOfBadLink() {
        val good = link()
        // Replaces one key's value in place, keeping the order and the other four values, through
        // a regex anchored at the start or at an "&".
        fun value(key: String, to: String) = link(fragment = good.substringAfter('#').replace(Regex("(^|&)$key=[^&]*"), "$1$key=$to"))
        // The fragment must carry exactly v, org, tenant, pairing_id and secret, in that order.
        // Tenant escapes must be upper case, used only where needed, and decode to UTF-8 without
        // hidden code points. Host labels with upper case, an empty label, a leading hyphen, an
        // underscore or 64 characters are refused, as are a port of 0, 65536, one with a leading
        // zero, or an empty one.
        listOf(
            good.replace("https://", "http://"),
            good + "A".repeat(PairingLink.MAX_LENGTH),
            "https://pair.example.com",
            link(path = "/phone/pairing#"),
            link(path = "/phone/pair?"),
            good.substringBeforeLast('&'), // four values
            "$good&x=1", // six values
            good.replace("v=1&org=$org", "org=$org&v=1"), // another order
            good.replace("tenant=", "name="),
            good.replace("v=1", "v1"),
            value("v", "2"),
            value("org", org.uppercase()),
            value("org", org.replace("-", "")),
            value("tenant", ""),
            value("tenant", "a%E2%80%8Bb"), // a hidden code point
            value("tenant", "x".repeat(PairingLink.TENANT_MAX + 1)),
            value("tenant", "Acme%20%c3%a9"), // lower-case escapes
            value("tenant", "%41cme"), // an unreserved character escaped
            value("tenant", "Acme+Co"), // a reserved character unescaped
            value("tenant", "Acme%2"),
            value("tenant", "%FF"), // not UTF-8
            value("pairing_id", pairingId.uppercase()),
            value("pairing_id", pairingId.drop(2)),
            value("secret", B64u.encode(secret.copyOf(31))),
            link(authority = "Pair.example.com"),
            link(authority = "pair..example.com"),
            link(authority = "-pair.example.com"),
            link(authority = "pair_1.example.com"),
            link(authority = "a".repeat(64) + ".com"),
            link(authority = ":8443"),
            link(authority = "pair.example.com:0"),
            link(authority = "pair.example.com:08443"),
            link(authority = "pair.example.com:65536"),
            link(authority = "pair.example.com:"),
        ).forEach { assertThrows(it, PairingLinkError::class.java) { PairingLink.parse(it) } }
    }
}
