/*
 * Holds a phone's pairing offer and checks every checked field at construction, so a built Offer
 * always has a well-formed pairing id, name, platform and app version, and two distinct keys.
 * toJson writes it as a version-1 object, with the device id as hex and both keys as base64url.
 */
package com.galteno.app.core

/** The phone's pairing offer: its ids, name, platform, two keys and app version. */
class Offer(
    val pairingId: String,
    val deviceId: DeviceId,
    val name: String,
    val platform: String,
    val devicePublic: P256PublicKey,
    val approvalPublic: P256PublicKey,
    val app: String,
) {
    init {
        // The 16-byte id is exactly 32 lower-case hex characters, so upper-case hex naming the
        // same bytes is refused.
        require(pairingId.length == 32 && Hex.isLowerHex(pairingId)) {
            "a pairing id is 16 bytes of lower-case hex"
        }
        require(PhoneProtocol.isValidName(name)) { "a phone's name is 1-40 visible characters" }
        require(platform in PhoneProtocol.PLATFORMS) { "a platform is one the P&C takes" }
        require(devicePublic != approvalPublic) { "the device key and the approval key are distinct" }
        require(PhoneProtocol.isValidApp(app)) { "the app's version is 1-32 printable ASCII characters" }
    }

    fun toJson() = jobj(
        "v" to JInt(1),
        "pairing_id" to JStr(pairingId),
        "device_id" to JStr(deviceId.hex),
        "name" to JStr(name),
        "platform" to JStr(platform),
        "device_public" to JStr(devicePublic.b64u),
        "approval_public" to JStr(approvalPublic.b64u),
        "app" to JStr(app),
    )
}
