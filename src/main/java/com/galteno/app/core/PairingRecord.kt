package com.galteno.app.core

import java.util.concurrent.CancellationException

/**
 * The phone's own record of a pairing, minus the secrets.
 * Parse-and-verify is strict: this byte string has to be exactly what re-serialising the
 * parsed record produces.
 */
class PairingRecord(
    val baseUrl: String,
    val org: String,
    val tenant: String,
    val deviceId: DeviceId,
    val platform: String,
) {
    /**
     * parse accepts only version 1 and exactly these keys, so any change here has to be matched
     * there.
     */
    fun toJson(): JObj =
        jobj(
            "v" to JInt(1),
            "base_url" to JStr(baseUrl),
            "org" to JStr(org),
            "tenant" to JStr(tenant),
            "device_id" to JStr(deviceId.hex),
            "platform" to JStr(platform),
        )

    fun toBytes(): ByteArray = Canonical.bytes(toJson())

    /** The pairing fingerprint over this record's tenant, device and platform and both public keys. */
    fun fingerprint(devicePublic: P256PublicKey, approvalPublic: P256PublicKey): String =
        PhoneProtocol.fingerprint(tenant, deviceId, devicePublic, approvalPublic, platform)

    /** [baseUrl] without the scheme. */
    val hostAndPort: String get() = baseUrl.removePrefix("https://")

    companion object {
        /**
         * Parse and re-serialise to [raw]. A record that does not round-trip byte-for-byte, or
         * names an unknown platform, is rejected.
         */
        fun parse(raw: ByteArray): PairingRecord? = try {
            val v = Canonical.parse(raw)
            // A missing or extra field rejects the record; a field of the wrong type fails its
            // cast below, and the catch turns that into null.
            if (v !is JObj || v.fields.keys != setOf("v", "base_url", "org", "tenant", "device_id", "platform")) null
            else if (v["v"] != JInt(1)) null
            else {
                val record = PairingRecord(
                    baseUrl = (v["base_url"] as JStr).value,
                    org = (v["org"] as JStr).value,
                    tenant = (v["tenant"] as JStr).value,
                    deviceId = DeviceId.parse((v["device_id"] as JStr).value),
                    platform = (v["platform"] as JStr).value,
                )
                // Re-serialising must reproduce raw exactly, so another encoding of the same
                // values, such as different spacing or key order, is rejected.
                if (!record.toBytes().contentEquals(raw) || record.platform !in PhoneProtocol.PLATFORMS) {
                    null
                } else {
                    record
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as a bad record.
            if (e is CancellationException) throw e else null
        }
    }
}
