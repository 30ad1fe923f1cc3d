package com.galteno.app.core

// The phone wire: domain-separated messages, the offer digest and MAC,
// the local record and its fingerprint, and the text checks a screen
// applies.
object PhoneProtocol {
    const val OFFER_VERSION = 1

    // The domain-separation prefixes of the phone messages.
    val OFFER_MAC_DOMAIN = domain("a2m.phone-offer-mac/1")
    /**
     * Each kind has its own prefix, so bytes signed as one kind never read as another.
     */
    val OFFER_DOMAIN = domain("a2m.phone-offer/1")
    val CONFIRM_DOMAIN = domain("a2m.phone-confirm/1")
    val SESSION_DOMAIN = domain("a2m.phone-session/1")
    val PEEK_ENROL_DOMAIN = domain("a2m.phone-peek-enrol/1")
    val PEEK_DOMAIN = domain("a2m.phone-peek/1")

    // The local record's label.
    const val RECORD_LABEL = "a2m.phone.record.v1"

    // Maximum lengths, counted in codepoints (APP_MAX in chars).
    const val NAME_MAX = 40
    const val LABEL_MAX = 24
    /**
     * isValidApp admits only ASCII, so chars and codepoints agree here.
     */
    const val APP_MAX = 32

    const val ACCOUNT_MAX = 64

    const val SECRET_BYTES = 32
    const val NONCE_BYTES = 32

    // The platforms a record may name.
    val PLATFORMS = listOf("android", "ios")

    // offer_digest(offer) = SHA-256(canonicalize(offer)).
    fun offerDigest(offer: Offer): ByteArray = Canonical.sha256(offer.toJson())

    // offer_mac(secret, D) = HMAC-SHA-256(secret, OFFER_MAC_DOMAIN ‖ D).
    fun offerMac(
        secret: ByteArray /* 32 bytes */,
        offerDigest: ByteArray /* 32 bytes */,
    ): ByteArray {
        // The secret must be exactly 32 bytes; other lengths are refused rather than handed to
        // HMAC.
        require(secret.size == SECRET_BYTES) { "the pairing secret is $SECRET_BYTES bytes" }
        require(offerDigest.size == 32) { "an offer digest is 32 bytes" }
        return Sha256.hmac(secret, OFFER_MAC_DOMAIN, offerDigest)
    }

    // The message the approval key signs to bind an offer: OFFER_DOMAIN ‖ D.
    fun offerMessage(offerDigest: ByteArray): ByteArray {
        require(offerDigest.size == 32) { "an offer digest is 32 bytes" }
        // Signing the prefixed digest, not the bare one, keeps this signature from passing as a
        // session or peek proof.
        return concat(OFFER_DOMAIN, offerDigest)
    }

    // The session proof over a fresh nonce:
    // SESSION_DOMAIN ‖ tenant ‖ NUL ‖ device id ‖ nonce(32).
    fun sessionMessage(tenant: String, deviceId: DeviceId, nonce: ByteArray): ByteArray {
        // NUL ends the tenant in the message, so a tenant holding NUL could blur where the device
        // id starts; an empty tenant is refused too.
        require(tenant.isNotEmpty() && !tenant.contains('\u0000')) {
            "a tenant is a non-empty string without NUL"
        }
        require(nonce.size == NONCE_BYTES) { "a session nonce is 32 bytes" }
        return concat(SESSION_DOMAIN, tenant.encodeToByteArray(), byteArrayOf(0), deviceId.bytes, nonce)
    }

    // PEEK_ENROL_DOMAIN ‖ tenant ‖ NUL ‖ device id ‖ nonce(32) ‖ peek public point.
    fun peekEnrolMessage(tenant: String, deviceId: DeviceId, nonce: ByteArray, peekPublic: P256PublicKey): ByteArray =
        concat(PEEK_ENROL_DOMAIN, tenantDeviceNonce(tenant, deviceId, nonce), peekPublic.point)

    // PEEK_DOMAIN ‖ tenant ‖ NUL ‖ device id ‖ nonce(32).
    fun peekMessage(tenant: String, deviceId: DeviceId, nonce: ByteArray): ByteArray =
        concat(PEEK_DOMAIN, tenantDeviceNonce(tenant, deviceId, nonce))

    // The (tenant, device id, nonce) prefix both peek proofs share.
    private fun tenantDeviceNonce(tenant: String, deviceId: DeviceId, nonce: ByteArray): ByteArray {
        require(tenant.isNotEmpty() && !tenant.contains('\u0000')) {
            "a tenant is a non-empty string without NUL"
        }
        require(nonce.size == NONCE_BYTES) { "a nonce is 32 bytes" }
        // Same layout as sessionMessage after its prefix.
        return concat(tenant.encodeToByteArray(), byteArrayOf(0), deviceId.bytes, nonce)
    }

    // The channel confirmation bytes:
    // CONFIRM_DOMAIN ‖ device id ‖ challenge(32) ‖ statement digest(32).
    internal fun confirmMessage(deviceId: DeviceId, challenge: ByteArray, statementDigest: ByteArray): ByteArray {
        require(challenge.size == WebauthnChallenge.CHALLENGE_BYTES) { "a challenge is 32 bytes" }
        require(statementDigest.size == 32) { "a statement digest is 32 bytes" }
        return concat(CONFIRM_DOMAIN, deviceId.bytes, challenge, statementDigest)
    }

    // The local record whose canonical bytes the fingerprint is taken over.
    fun record(
        tenant: String,
        deviceId: DeviceId,
        devicePublic: P256PublicKey,
        approvalPublic: P256PublicKey,
        platform: String,
    ): JObj = jobj(
        "label" to JStr(RECORD_LABEL),
        "tenant" to JStr(tenant),
        "device_id" to JStr(deviceId.hex),
        "device_public" to JStr(devicePublic.b64u),
        "approval_public" to JStr(approvalPublic.b64u),
        "platform" to JStr(platform),
    )

    // The first 16 bytes of the record's SHA-256, rendered as 16 hex
    // pairs joined by ':'.
    fun fingerprint(record: JObj): String =
        Canonical.sha256(record).copyOf(16).joinToString(":") { Hex.encode(byteArrayOf(it)) }

    /**
     * Builds the record from its fields. The fingerprint is 47 characters: 16 hex pairs joined by
     * 15 colons.
     */
    fun fingerprint(
        tenant: String,
        deviceId: DeviceId,
        devicePublic: P256PublicKey,
        approvalPublic: P256PublicKey,
        platform: String,
    ): String = fingerprint(record(tenant, deviceId, devicePublic, approvalPublic, platform))

    // Valid text: 1 to max codepoints, every character visible, no
    // surrounding whitespace, and accepted by the canonical encoding.
    fun isValidName(name: String): Boolean = isValidText(name, NAME_MAX)

    fun isValidLabel(label: String): Boolean = isValidText(label, LABEL_MAX)

    fun isValidAccount(account: String): Boolean = isValidText(account, ACCOUNT_MAX)

    fun isValidText(text: String, max: Int): Boolean {
        // Counted in codepoints, not String.length, to match the limits above; an empty string
        // counts 0 and fails.
        val count = Glyphs.codePoints(text)
        // trim() also strips leading or trailing control characters. A string the canonical
        // encoding throws on is invalid rather than an error.
        return count in 1..max && Glyphs.allVisible(text) && text.trim() == text &&
            runCatching { Canonical.bytes(JStr(text)) }.isSuccess
    }

    // Printable ASCII, 1 to APP_MAX chars, not starting or ending with a space.
    fun isValidApp(app: String): Boolean =
        app.length in 1..APP_MAX && app.all { it.code in 0x20..0x7E } && app.first() != ' ' && app.last() != ' '
}
