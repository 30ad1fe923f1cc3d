package com.galteno.app.android

import com.galteno.app.core.DeviceId
import com.galteno.app.core.P256PublicKey
import com.galteno.app.core.PhoneProtocol
import java.util.concurrent.CancellationException

/**
 * The readiness check: creates the device key and the approval key, proves each one can
 * sign a fixed test message that verifies against its public key, and computes the
 * fingerprint of the two public keys.
 *
 * Each run makes fresh keys and deletes both in a `finally`, on success and on failure
 * alike, so no key is left behind.
 */
class DeviceCheck(private val store: CheckKeyStore, private val deviceId: DeviceId) {

    suspend fun run(): CheckResult {
        val biometricState = store.biometricState()

        // Each public key is stored as soon as its key exists, so the fingerprint still uses a key
        // whose signing or verifying later fails.
        var devicePub: P256PublicKey? = null
        var approvalPub: P256PublicKey? = null
        return try {
            val device = outcome {
                val made = store.makeDeviceKey()
                devicePub = made.publicKey
                val signature = store.signWithDeviceKey(TEST_MESSAGE)
                KeyOutcome.Made(made.report, store.verify(made.publicKey, TEST_MESSAGE, signature))
            }
            val approval = outcome {
                val made = store.makeApprovalKey()
                approvalPub = made.publicKey
                val signature = store.signWithApprovalKey(TEST_MESSAGE)
                KeyOutcome.Made(made.report, store.verify(made.publicKey, TEST_MESSAGE, signature))
            }

            val fingerprint = run {
                val d = devicePub
                val a = approvalPub
                // Null unless both keys were made and their public keys differ.
                if (d != null && a != null && d != a) {
                    PhoneProtocol.fingerprint(SAMPLE_TENANT, deviceId, d, a, "android")
                } else null
            }

            CheckResult(
                androidVersion = store.androidVersion,
                strongBoxPresent = store.hasStrongBox(),
                biometric = biometricState,
                device = device,
                approval = approval,
                fingerprint = fingerprint,
            )
        } finally {
            // runCatching keeps a failed delete from replacing the result or an exception already
            // in flight.
            runCatching { store.deleteKeys() }
        }
    }

    /**
     * Turns a failure in one key's steps into KeyOutcome.Failed, so the other key is still tried.
     */
    private suspend fun outcome(
        block: suspend () -> KeyOutcome,
    ): KeyOutcome = try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation // structured concurrency must not swallow cancellation
    } catch (_: NoStrongBiometric) {
        KeyOutcome.Failed(NO_BIOMETRIC_SENTENCE)
    } catch (_: BiometricCancelled) {
        KeyOutcome.Failed(CANCELLED_SENTENCE)
    } catch (error: Exception) {
        // simpleName is null for anonymous classes, which leaves the type empty. The text then
        // reads, e.g., "The key store refused: IllegalStateException (busy)".
        val type = error::class.simpleName ?: ""
        val detail = error.message?.let { " ($it)" } ?: ""
        KeyOutcome.Failed("The key store refused: $type$detail")
    }

    companion object {
        const val NO_BIOMETRIC_SENTENCE = "The approval key needs a strong biometric (a fingerprint, or a face unlock of the strong class). Set one up in the phone's settings, then run the check again."
        const val CANCELLED_SENTENCE = "The biometric prompt was closed, so the approval key signed nothing. Run the check again and confirm with your fingerprint or face."

        /** The tenant the check's fingerprint is computed for. */
        const val SAMPLE_TENANT = "example-tenant"

        val TEST_MESSAGE = "galteno device check: this signature never leaves the phone".encodeToByteArray()
    }
}
