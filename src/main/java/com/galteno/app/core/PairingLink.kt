package com.galteno.app.core

import java.nio.charset.CharacterCodingException

/**
 * Everything needed to start a pairing, read from one https link whose fragment after
 * `/phone/pair#` carries five percent-encoded values.
 */
class PairingLink private constructor(
    /** The server's origin: "https://" and the authority. */
    val baseUrl: String,

    /** The host, with its port if the link names one. */
    val hostAndPort: String,
    val org: String,
    val tenant: String,
    val pairingId: String,
    val secret: ByteArray,
) {
    override fun toString() = "PairingLink($hostAndPort, org=$org)"

    companion object {
        const val MAX_LENGTH = 2048
        const val TENANT_MAX = 256
        private const val PATH = "/phone/pair#"
        private val KEYS = listOf("v", "org", "tenant", "pairing_id", "secret")
        private val UUID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

        private val LABEL = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")

        /**
         * The unreserved characters of RFC 3986: the only ones a value may carry without a %-escape.
         */
        private const val UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

        /** Parses the text of a pairing link. */
        fun parse(text: String): PairingLink {
            if (text.length > MAX_LENGTH) {
                throw PairingLinkError("too long")
            }
            if (!text.startsWith("https://")) {
                throw PairingLinkError("not https")
            }
            val rest = text.removePrefix("https://")
            val slash = rest.indexOf('/')

            if (slash <= 0) {
                throw PairingLinkError("no path")
            }

            val authority = rest.substring(0, slash)
            checkAuthority(authority)

            val pathAndFragment = rest.substring(slash)
            if (!pathAndFragment.startsWith(PATH)) {
                throw PairingLinkError("not the pairing path")
            }
            val body = pathAndFragment.removePrefix(PATH)

            val pairs = body.split(*charArrayOf('&'))
            if (pairs.size != KEYS.size) {
                throw PairingLinkError("five values expected")
            }

            // Each value must come under its own key, in the fixed order.
            val values = pairs.mapIndexed { i, pair ->
                val name = pair.substringBefore('=', missingDelimiterValue = "")

                if (name != KEYS[i] || !pair.contains('=')) {
                    throw PairingLinkError("value ${KEYS[i]} expected")
                }

                percentDecode(pair.substringAfter('='))
            }
            val (v, org, tenant, pairingId, secretText) = values
            if (v != "1") {
                throw PairingLinkError("version 1 expected")
            }
            if (!UUID.matches(org)) {
                throw PairingLinkError("an organisation is a lower-case UUID")
            }
            if (tenant.isEmpty() || Glyphs.codePoints(tenant) > TENANT_MAX) {
                throw PairingLinkError("a tenant is 1-256 visible characters")
            }
            if (!Glyphs.allVisible(tenant)) {
                throw PairingLinkError("a tenant is 1-256 visible characters")
            }
            if (pairingId.length != 32 || !Hex.isLowerHex(pairingId)) {
                throw PairingLinkError("a pairing id is 16 bytes of hex")
            }
            val secret = try {
                B64u.decode(secretText, PhoneProtocol.SECRET_BYTES)
            } catch (_: EncodingError) {
                throw PairingLinkError("a secret is 32 bytes of base64url")
            }
            return PairingLink(
                baseUrl = "https://$authority",
                hostAndPort = authority,
                org = org,
                tenant = tenant,
                pairingId = pairingId,
                secret = secret,
            )
        }

        /**
         * An authority is a host of lower-case labels, with an optional port of 1 to 65535 written
         * without leading zeros.
         */
        private fun checkAuthority(authority: String) {
            val colon = authority.indexOf(':')
            val host: String
            if (colon >= 0) {
                host = authority.substringBefore(':')
                val port = authority.substringAfter(':')
                val isPort = port.isNotEmpty() &&
                    port.length <= 5 &&
                    port.all { it in '0'..'9' } &&
                    port[0] != '0' &&
                    port.toInt() in 1..65535
                if (!isPort) {
                    throw PairingLinkError("a port is 1-65535")
                }
            } else {
                host = authority
            }
            if (host.isEmpty() || host.length > 253) {
                throw PairingLinkError("a host name is 1-253 characters")
            }

            if (!host.split(*charArrayOf('.')).all { LABEL.matches(it) }) {
                throw PairingLinkError("a host is lower-case letters, digits, dots and hyphens")
            }
        }

        /**
         * Decodes the %-escapes of a value into bytes and reads them as UTF-8; the value must be
         * spelled exactly as [percentEncode] would spell those bytes.
         */
        private fun percentDecode(s: String): String {
            val raw = ArrayList<Byte>(s.length)
            var i = 0
            while (i < s.length) {
                when (val c = s[i]) {
                    '%' -> {
                        if (i + 3 > s.length) {
                            throw PairingLinkError("a broken %-escape")
                        }

                        val high = s[i + 1].digitToIntOrNull(16)
                        val low = s[i + 2].digitToIntOrNull(16)

                        // digitToIntOrNull also accepts non-ASCII digits; an escape takes ASCII hex only.
                        if (high == null || low == null ||
                            !s[i + 1].isAsciiHex() ||
                            !s[i + 2].isAsciiHex()
                        ) {
                            throw PairingLinkError("a broken %-escape")
                        }
                        raw.add((high shl 4 or low).toByte())
                        i += 3
                    }

                    else -> {
                        if (!UNRESERVED.contains(c)) {
                            throw PairingLinkError("a value is percent-encoded")
                        }
                        raw.add(c.code.toByte())
                        i += 1
                    }
                }
            }

            val bytes = raw.toByteArray()
            if (percentEncode(bytes) != s) {
                throw PairingLinkError("a value is percent-encoded in its one spelling")
            }
            return try {
                bytes.decodeToString(throwOnInvalidSequence = true)
            } catch (_: CharacterCodingException) {
                throw PairingLinkError("a value is UTF-8")
            } catch (_: IllegalArgumentException) {
                throw PairingLinkError("a value is UTF-8")
            }
        }

        /** The one spelling of a value: unreserved characters as they are, every other byte as an upper-case %-escape. */
        private fun percentEncode(raw: ByteArray): String = buildString {
            for (byte in raw) {
                val b = byte.toInt() and 0xff
                if (b < 0x80 && UNRESERVED.contains(b.toChar())) {
                    append(b.toChar())
                } else {
                    append('%').append("0123456789ABCDEF"[b ushr 4]).append("0123456789ABCDEF"[b and 0x0f])
                }
            }
        }

        private fun Char.isAsciiHex() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
    }
}
