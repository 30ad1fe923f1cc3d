/*
 * Binds the approval-key interface to a keystore alias. The public key is read once at
 * construction, and each signature goes through a biometric prompt shown over the given activity.
 */
package com.galteno.app.android

import android.app.Activity

import com.galteno.app.core.ApprovalKey
import com.galteno.app.core.P256PublicKey
import com.galteno.app.core.Prompt

class AndroidApprovalKey(private val activity: Activity, private val alias: String) : ApprovalKey {
    override val publicKey: P256PublicKey = AndroidKeystore.publicKey(alias)

    override suspend fun sign(message: ByteArray, prompt: Prompt): ByteArray =
        AndroidKeystore.signWithBiometric(activity, alias, message, prompt)
}
