// A stand-in for the system biometric prompt: a Robolectric shadow of BiometricPrompt that a test touches or cancels.
package com.galteno.stubs.host

import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.util.ReflectionHelpers

/**
 * Replaces Robolectric's own shadow (whose success carries no CryptoObject, and which lets the real
 * method ask the keystore for an operation id the JDK's Signature does not have). `authenticate`
 * only opens a session: the prompt is showing until a test calls [touch], [cancel] or
 * [pressNegative], or the app cancels its CancellationSignal. Callbacks run on the app's executor
 * (the main looper for `activity.mainExecutor`: idle it, or let the Compose rule do so).
 *
 * Install with `@Config(shadows = [HostBiometricPrompt::class])` or `shadows=` in robolectric.properties.
 */
@Implements(BiometricPrompt::class, minSdk = 28)
class HostBiometricPrompt {
    @RealObject private lateinit var realPrompt: BiometricPrompt

    private class Session(
        val prompt: BiometricPrompt,
        val crypto: BiometricPrompt.CryptoObject?,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback,
    )

    @Implementation
    fun authenticate(
        crypto: BiometricPrompt.CryptoObject?,
        cancel: CancellationSignal?,
        executor: Executor?,
        callback: BiometricPrompt.AuthenticationCallback?,
    ) {
        requireNotNull(crypto) { "Must supply a crypto object" }
        // Crypto-bound authentication takes strong biometrics only, as on a device.
        val asked = if (Build.VERSION.SDK_INT >= 30) realPrompt.allowedAuthenticators else 0
        val allowed = if (asked == 0) BiometricManager.Authenticators.BIOMETRIC_STRONG else asked
        require(allowed and 0xFF and BiometricManager.Authenticators.BIOMETRIC_STRONG.inv() == 0) {
            "Only Strong biometrics supported with crypto"
        }
        open(crypto, cancel, executor, callback)
    }

    @Implementation
    fun authenticate(cancel: CancellationSignal?, executor: Executor?, callback: BiometricPrompt.AuthenticationCallback?) =
        open(null, cancel, executor, callback)

    private fun open(
        crypto: BiometricPrompt.CryptoObject?,
        cancel: CancellationSignal?,
        executor: Executor?,
        callback: BiometricPrompt.AuthenticationCallback?,
    ) {
        requireNotNull(cancel) { "Must supply a cancellation signal" }
        requireNotNull(executor) { "Must supply an executor" }
        requireNotNull(callback) { "Must supply a callback" }
        // An already cancelled signal shows nothing.
        if (cancel.isCanceled) return
        val s = Session(realPrompt, crypto, executor, callback)
        synchronized(lock) { session = s }
        // The app cancelling tears the prompt down; the platform then reports ERROR_CANCELED.
        cancel.setOnCancelListener {
            if (end(s)) s.executor.execute {
                s.callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Authentication canceled")
            }
        }
    }

    companion object {
        private val lock = Any()
        private var session: Session? = null

        private fun end(s: Session): Boolean = synchronized(lock) { (session === s).also { if (it) session = null } }

        private fun take(): Session = synchronized(lock) {
            checkNotNull(session) { "no biometric prompt is showing" }.also { session = null }
        }

        /** The prompt showing now, or null. */
        @JvmStatic val showing: BiometricPrompt? get() = synchronized(lock) { session?.prompt }

        /** The CryptoObject the app gave the prompt showing now. */
        @JvmStatic val crypto: BiometricPrompt.CryptoObject? get() = synchronized(lock) { session?.crypto }

        /** A strong biometric touch: success, carrying the CryptoObject the app gave. */
        @JvmStatic fun touch() {
            val s = take()
            s.executor.execute {
                s.callback.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(s.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
                )
            }
        }

        /** The person dismisses the prompt (back, or a tap outside it). */
        @JvmStatic fun cancel() {
            val s = take()
            s.executor.execute {
                s.callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication canceled by user")
            }
        }

        /** The person presses the prompt's negative button: its listener is called, not the callback. */
        @JvmStatic fun pressNegative() {
            val s = take()
            val button = ReflectionHelpers.getField<Any>(s.prompt, "mNegativeButtonInfo")
            val executor = ReflectionHelpers.getField<Executor>(button, "executor")
            val listener = ReflectionHelpers.getField<DialogInterface.OnClickListener>(button, "listener")
            executor.execute { listener.onClick(null, DialogInterface.BUTTON_NEGATIVE) }
        }

        /** BiometricManager reports a usable strong biometric (BIOMETRIC_SUCCESS). */
        @JvmStatic fun ready() {
            val manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
            Shadow.extract<ShadowBiometricManager>(manager).apply {
                setAuthenticatorType(0)
                setCanAuthenticate(true)
            }
        }

        @Resetter @JvmStatic fun reset() {
            synchronized(lock) { session = null }
        }
    }
}
