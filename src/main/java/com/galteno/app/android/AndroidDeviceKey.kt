/*
 * Exposes a keystore alias as a device key, reading the public key once at construction and
 * signing through the keystore's plain signing call.
 */
package com.galteno.app.android

import com.galteno.app.core.DeviceKey
import com.galteno.app.core.P256PublicKey

/** Android 设备密钥：实现 DeviceKey。 */
class AndroidDeviceKey(private val alias: String) : DeviceKey {
    override val publicKey: P256PublicKey = AndroidKeystore.publicKey(alias)

    override suspend fun sign(message: ByteArray): ByteArray = AndroidKeystore.signPlain(alias, message)
}
