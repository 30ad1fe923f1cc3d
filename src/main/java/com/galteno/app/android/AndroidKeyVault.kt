package com.galteno.app.android

import android.os.Build
import com.galteno.app.core.ApprovalKey
import com.galteno.app.core.P256PublicKey
import com.galteno.app.core.PeekKey
import com.galteno.app.core.PhoneKeys
import com.galteno.app.core.Prompt
import com.galteno.app.core.SigningDeclined
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One server's keys in the Android Keystore: the device key, the approval key and the peek key,
 * under the aliases `a2m.p.<id>.<kind>` that [AndroidKeyVaults.sweep] reads the id back from.
 */
class AndroidKeyVault(
    private val host: BiometricHost,
    private val strongBox: () -> Boolean,
    private val id: String,
) : KeyVault {
    private val deviceAlias = "$PREFIX$id.device"
    private val approvalAlias = approvalAlias(id)
    private val peekAlias = "$PREFIX$id.peek"

    override fun peekAbsent(): Boolean = !AndroidKeystore.contains(peekAlias)

    /** Makes a new device key and approval key, replacing any under these aliases. */
    override suspend fun make(): PhoneKeys = withContext(Dispatchers.IO) {
        try {
            AndroidKeystore.make(KeyPlans.device(Build.VERSION.SDK_INT, deviceAlias), strongBox())
            AndroidKeystore.make(KeyPlans.approval(Build.VERSION.SDK_INT, approvalAlias), strongBox())
            keys()
        } catch (e: Exception) {
            throw KeyErrors.translate(e)
        }
    }

    override suspend fun makePeek(): PeekKey? = withContext(Dispatchers.IO) {
        PeekKey(AndroidKeystore.make(KeyPlans.peek(Build.VERSION.SDK_INT, peekAlias), strongBox()), ::signPeek)
    }

    override fun load(): VaultKeys =
        VaultKeys.lookUp(listOf(deviceAlias, approvalAlias), AndroidKeystore::contains, ::keys)

    /** The peek key, or null when there is none or the key store fails. */
    override fun peek(): PeekKey? = try {
        if (AndroidKeystore.contains(peekAlias)) PeekKey(AndroidKeystore.publicKey(peekAlias), ::signPeek) else null
    } catch (e: Exception) {
        null
    }

    /** Removes the device key and the approval key, each even if the other fails. */
    override fun delete() {
        KeyAliases.deleteEach(listOf(deviceAlias, approvalAlias), AndroidKeystore::delete)
    }

    override fun deletePeek() {
        KeyAliases.deleteEach(listOf(peekAlias), AndroidKeystore::delete)
    }

    private suspend fun signPeek(message: ByteArray): ByteArray = AndroidKeystore.signPlain(peekAlias, message)

    private fun keys(): PhoneKeys = PhoneKeys(AndroidDeviceKey(deviceAlias), HostApprovalKey())

    /**
     * The approval key, signing through the activity the host holds at the moment of signing:
     * screens rebind it on every resume. Without one the signing is declined.
     */
    private inner class HostApprovalKey : ApprovalKey {
        override val publicKey: P256PublicKey = AndroidKeystore.publicKey(approvalAlias)

        override suspend fun sign(message: ByteArray, prompt: Prompt): ByteArray {
            val activity = host.activity ?: throw SigningDeclined()
            return try {
                AndroidApprovalKey(activity, approvalAlias).sign(message, prompt)
            } catch (e: Exception) {
                throw KeyErrors.translate(e)
            }
        }
    }

    companion object {
        /** What every alias of a server's keys starts with; the server's id follows, up to a dot. */
        const val PREFIX = "a2m.p."

        /** The alias of [serverId]'s approval key. */
        fun approvalAlias(serverId: String): String = "$PREFIX$serverId.approval"
    }
}
