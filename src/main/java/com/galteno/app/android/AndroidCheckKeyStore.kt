/*
 * Runs a keystore device check. It creates a device key and an approval key from plans chosen by
 * API level, signs test messages with each, verifies signatures and can delete both keys. The
 * aliases come from the plans, so the make, sign and delete calls all target the same two keys.
 * The sign calls read keys under those aliases, so they expect the make calls to have run first.
 */
package com.galteno.app.android

import android.app.Activity
import android.os.Build

import com.galteno.app.core.P256PublicKey
import com.galteno.app.core.Prompt

class AndroidCheckKeyStore(private val activity: Activity) : CheckKeyStore {
    private val api = Build.VERSION.SDK_INT
    /**
     * Both plans are fixed at construction from the running API level.
     */
    private val devicePlan = KeyPlans.device(api)
    private val approvalPlan = KeyPlans.approval(api)
    override val androidVersion = "Android ${Build.VERSION.RELEASE} (API $api)"

    override fun biometricState(): BiometricState = AndroidKeystore.biometricState(activity)
    override fun hasStrongBox(): Boolean = AndroidKeystore.hasStrongBox(activity)

    override fun makeDeviceKey(): MadeKey =
        MadeKey(AndroidKeystore.make(devicePlan, hasStrongBox()), AndroidKeystore.report(devicePlan.alias))

    override fun makeApprovalKey(): MadeKey =
        MadeKey(AndroidKeystore.make(approvalPlan, hasStrongBox()), AndroidKeystore.report(approvalPlan.alias))

    override suspend fun signWithDeviceKey(message: ByteArray): ByteArray =
        AndroidDeviceKey(devicePlan.alias).sign(message)

    override suspend fun signWithApprovalKey(message: ByteArray): ByteArray =
        AndroidApprovalKey(activity, approvalPlan.alias).sign(
            message,
            Prompt(
                "GalteNo device check",
                "Confirm to let the approval key sign the test message",
                ""
            )
        )

    override fun verify(publicKey: P256PublicKey, message: ByteArray, signature: ByteArray): Boolean =
        AndroidKeystore.verify(publicKey, message, signature)

    override fun deleteKeys() {
        AndroidKeystore.delete(devicePlan.alias)
        AndroidKeystore.delete(approvalPlan.alias)
    }
}
