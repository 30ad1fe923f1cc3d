/*
 * Manages EC signing keys in the Android Keystore. It generates keys with a StrongBox fallback,
 * looks them up, deletes them, reports their hardware properties, signs either directly or behind
 * a biometric prompt, and verifies signatures. Each keystore operation loads a new KeyStore
 * instance, so nothing is cached between calls. Biometric signing first initializes a Signature,
 * then unlocks that same instance through authenticate and awaitPrompt, and only then runs update
 * and sign on the IO dispatcher. awaitPrompt turns the callback-based prompt into one suspending
 * result: the authenticated Signature or an exception.
 */
package com.galteno.app.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import com.galteno.app.core.P256PublicKey
import com.galteno.app.core.Prompt
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Access to the Android Keystore: key generation, lookup by alias, signing and verification,
 * and the biometric prompt that unlocks user-authenticated keys.
 */
object AndroidKeystore {
    /**
     * The same provider name is used for the keystore, the key generator and the KeyFactory in
     * report, so keys are created and read back from the Android Keystore.
     */
    const val PROVIDER = "AndroidKeyStore"
    /**
     * Signing and verification both use this algorithm, so a signature made here verifies against
     * the matching public key in verify.
     */
    private const val ALGORITHM = "SHA256withECDSA"

    /** A freshly loaded keystore instance. */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(PROVIDER).apply { load(null) }

    /** Generate a fresh key per [plan], return its public half. Replaces any existing key. */
    @SuppressLint("InlinedApi")
    fun make(plan: KeyPlan, strongBoxPresent: Boolean): P256PublicKey {
        // The existing entry is removed before generation starts, so if generation then fails, the
        // old key is already gone.
        delete(plan.alias)
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        val pair = try {
            // StrongBox is requested only when the device reports it and the plan prefers it;
            // either flag being false skips it.
            val wantStrongBox = strongBoxPresent && plan.strongBoxPreferred
            generator.initialize(KeySpecs.build(plan, wantStrongBox))
            generator.generateKeyPair()
        } catch (e: StrongBoxUnavailableException) {
            // StrongBox unavailable: generate again without it.
            generator.initialize(KeySpecs.build(plan, false))
            // This retry runs inside the catch, so a failure here is not handled by the sibling
            // catch below and propagates to the caller.
            generator.generateKeyPair()
        } catch (e: InvalidAlgorithmParameterException) {
            // Rejected parameters become NoStrongBiometric only for plans that require user
            // authentication; any other plan rethrows the original exception.
            if (plan.userAuthenticationRequired) throw NoStrongBiometric()
            throw e
        }
        // The encoded form of the generated public key is X.509 SubjectPublicKeyInfo, which is why
        // fromSpki can parse it.
        return P256PublicKey.fromSpki(pair.public.encoded)
    }

    /**
     * A missing alias, or an entry that is not a private key, ends in an IllegalStateException
     * naming the alias.
     */
    fun privateKey(alias: String): PrivateKey =
        (keyStore().getKey(alias, null) as? PrivateKey) ?: error("no key $alias")

    /**
     * This reads the public key from the certificate stored with the key entry, not from the
     * private key.
     */
    fun publicKey(alias: String): P256PublicKey =
        P256PublicKey.fromSpki(keyStore().getCertificate(alias).publicKey.encoded)

    /**
     * Absent aliases are a no-op, which lets make call this without checking first.
     */
    fun delete(alias: String) {
        val ks = keyStore()
        if (ks.containsAlias(alias)) ks.deleteEntry(alias)
    }

    fun contains(alias: String): Boolean = keyStore().containsAlias(alias)

    /**
     * Collections.list copies the enumeration into a list.
     */
    fun aliases(): List<String> = Collections.list(keyStore().aliases())

    /** Read back where a key actually lives and what it enforces. */
    fun report(alias: String): KeyReport {
        // This throws the same error as privateKey when the alias is absent.
        val key = privateKey(alias)
        // Asking a provider-backed KeyFactory for a KeyInfo spec is how the key's stored
        // properties are read back.
        val factory = KeyFactory.getInstance(key.algorithm, PROVIDER)
        val info = factory.getKeySpec(key, KeyInfo::class.java)
        // From API 31 the exact level is available. STRONGBOX and TEE are kept apart, and an
        // unrecognized value maps to UNKNOWN.
        val level = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (info.securityLevel) {
                android.security.keystore.KeyProperties.SECURITY_LEVEL_STRONGBOX -> SecurityLevel.STRONGBOX
                android.security.keystore.KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> SecurityLevel.TEE
                android.security.keystore.KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> SecurityLevel.SECURE_HARDWARE
                android.security.keystore.KeyProperties.SECURITY_LEVEL_SOFTWARE -> SecurityLevel.SOFTWARE
                else -> SecurityLevel.UNKNOWN
            }
        } else {
            // Before API 31 only a boolean exists, so StrongBox and TEE keys both report
            // SECURE_HARDWARE.
            @Suppress("DEPRECATION")
            if (info.isInsideSecureHardware) SecurityLevel.SECURE_HARDWARE else SecurityLevel.SOFTWARE
        }
        // This is null below API 30, meaning not known. The comparison is equality, so a type
        // combining strong biometric with device credential yields false.
        val strongOnly = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            info.userAuthenticationType == KeyProperties.AUTH_BIOMETRIC_STRONG else null
        val validity = info.userAuthenticationValidityDurationSeconds
        // Per-use authentication is encoded as validity 0 from API 30 and as -1 before it. For
        // example, a key with a 30-second validity gives false on either branch.
        val everyUse = info.isUserAuthenticationRequired &&
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) validity == 0 else validity == -1)
        return KeyReport(
            securityLevel = level,
            userAuthenticationRequired = info.isUserAuthenticationRequired,
            strongBiometricOnly = strongOnly,
            everyUse = everyUse,
            invalidatedByBiometricEnrollment = info.isInvalidatedByBiometricEnrollment,
            authenticationEnforcedByHardware = info.isUserAuthenticationRequirementEnforcedBySecureHardware,
        )
    }

    /** Verify a signature against [publicKey]; any crypto failure counts as invalid. */
    fun verify(publicKey: P256PublicKey, message: ByteArray, signature: ByteArray): Boolean =
        try {
            // Verification uses the default-provider EC KeyFactory rather than the keystore, since
            // it only needs the public key bytes.
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(publicKey.toSpki()))
            Signature.getInstance(ALGORITHM).run {
                initVerify(key)
                update(message)
                verify(signature)
            }
        } catch (e: GeneralSecurityException) {
            // Bad key encodings and malformed signatures raise GeneralSecurityException
            // subclasses, so they yield false instead of propagating.
            false
        }

    /**
     * Sign with a user-presence key, presenting the system biometric prompt from [activity].
     * Crypto-bound: [BiometricPrompt.CryptoObject] ties this auth to the one signature.
     */
    suspend fun signWithBiometric(
        activity: Activity,
        alias: String,
        message: ByteArray,
        prompt: Prompt,
    ): ByteArray {
        // The Signature is initialized before the prompt because the CryptoObject must carry this
        // exact instance for authentication to unlock it.
        val sig = Signature.getInstance(ALGORITHM).also { it.initSign(privateKey(alias)) }
        val authedSig = authenticate(activity, sig, prompt)
        // The Signature returned by the prompt callback is the one updated and signed; signing
        // runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            authedSig.update(message)
            authedSig.sign()
        }
    }

    /** Sign without a prompt, off the main thread. */
    suspend fun signPlain(alias: String, message: ByteArray): ByteArray = withContext(Dispatchers.IO) {
        // The body is the blocking helper, moved onto the IO dispatcher.
        signPlainHere(alias, message)
    }

    /** The blocking part of [signPlain]. */
    fun signPlainHere(alias: String, message: ByteArray): ByteArray {
        // No prompt is involved, so this depends on the key allowing use without a fresh
        // authentication.
        val sig = Signature.getInstance(ALGORITHM).also { it.initSign(privateKey(alias)) }
        sig.update(message)
        return sig.sign()
    }

    /**
     * Authenticate, bound to a [Signature]. Resolves with the authenticated signature; a cancel
     * throws [BiometricCancelled], and so does a prompt requested while [Prompt.inFront] is false.
     */
    private suspend fun authenticate(activity: Activity, sig: Signature, prompt: Prompt): Signature = awaitPrompt { cancel, declined, callback ->
        if (!prompt.inFront()) {
            // Resuming through declined before any prompt is built means a backgrounded app never
            // shows one and fails with BiometricCancelled.
            declined()
            return@awaitPrompt
        }
        // Callbacks, including the negative button, run on the activity's main thread.
        val executor = activity.mainExecutor
        val builder = BiometricPrompt.Builder(activity)
            .setTitle(prompt.title)
            .setSubtitle(prompt.subtitle)
            // The negative button declines the prompt.
            .setNegativeButton("Cancel", executor) { _, _ -> declined() }
        // The description is set only when it is non-empty.
        if (prompt.description.isNotEmpty()) builder.setDescription(prompt.description)
        // setAllowedAuthenticators exists only from API 30; below that the builder's default
        // authenticators apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Strong biometrics only.
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        // Passing the CancellationSignal from awaitPrompt lets coroutine cancellation dismiss the
        // shown prompt.
        builder.build().authenticate(BiometricPrompt.CryptoObject(sig), cancel, executor, callback)
    }

    /**
     * Arms a [CancellationSignal] and bridges the [BiometricPrompt] callback onto the coroutine.
     * Every resume checks `isActive`, so the continuation resumes at most once.
     */
    internal suspend fun awaitPrompt(show: PromptShow): Signature = suspendCancellableCoroutine { cont ->
        val cancellation = CancellationSignal()
        // If the awaiting coroutine is cancelled, the prompt is cancelled too.
        cont.invokeOnCancellation { cancellation.cancel() }

        // Both the negative button and the not-in-front path resume through this lambda.
        val declined = {
            if (cont.isActive) cont.resumeWithException(BiometricCancelled())
        }

        // show runs synchronously inside suspendCancellableCoroutine, before the coroutine
        // suspends.
        show.show(cancellation, declined, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The authenticated Signature comes back through the result's CryptoObject.
                val authed = result.cryptoObject?.signature
                if (!cont.isActive) return // cancelled mid-completion — don't double-resume
                if (authed == null) {
                    // A success without a signature still fails the coroutine instead of leaving
                    // it suspended.
                    cont.resumeWithException(IllegalStateException("no signature"))
                } else {
                    cont.resume(authed)
                }
            }

            // The negative button goes through declined, not through this error path.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                if (!cont.isActive) return
                cont.resumeWithException(
                    when (errorCode) {
                        // Both system and user cancellation map to BiometricCancelled. Any other
                        // code, such as a lockout, becomes an IllegalStateException carrying the
                        // code.
                        BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
                        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
                        -> BiometricCancelled()
                        else -> IllegalStateException("biometric error $errorCode")
                    },
                )
            }
        })
    }

    /**
     * Whether a strong biometric can be used now. Below API 29 the state is unknown; from API 30
     * strong biometrics are requested explicitly.
     */
    @SuppressLint("ObsoleteSdkInt")
    fun biometricState(activity: Activity): BiometricState {
        // BiometricManager first appeared in API 29, so older devices get UNKNOWN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return BiometricState.UNKNOWN
        // A missing system service is treated as having no hardware.
        val manager = activity.getSystemService(BiometricManager::class.java)
            ?: return BiometricState.NO_HARDWARE
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 29 the no-argument check is used, which does not specify a biometric
            // strength.
            manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        } else {
            @Suppress("DEPRECATION")
            manager.canAuthenticate()
        }
        // Result codes not listed here, such as hardware temporarily unavailable, collapse into
        // UNAVAILABLE.
        return when (result) {
            BiometricManager.BIOMETRIC_SUCCESS -> BiometricState.READY
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricState.NONE_ENROLLED
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> BiometricState.NO_HARDWARE
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> BiometricState.UPDATE_REQUIRED
            else -> BiometricState.UNAVAILABLE
        }
    }

    /**
     * This feature flag is what callers pass to make as strongBoxPresent.
     */
    fun hasStrongBox(activity: Activity): Boolean =
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)

    /** Shows the prompt; [declined] and [callback] settle the awaiting coroutine. */
    fun interface PromptShow {
        // An implementation must eventually call declined or drive the callback; otherwise the
        // awaiting coroutine stays suspended until it is cancelled.
        fun show(
            cancel: CancellationSignal,
            declined: () -> Unit,
            callback: BiometricPrompt.AuthenticationCallback,
        )
    }
}
