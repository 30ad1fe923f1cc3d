// A stand-in for the device's Android Keystore: a JCA provider named "AndroidKeyStore" holding software P-256 keys.
package com.galteno.stubs.host

import android.hardware.biometrics.BiometricManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import org.robolectric.RuntimeEnvironment

/**
 * The provider and its store. Keys live in memory for the process, alias -> key pair and the
 * [KeyGenParameterSpec] they were made from; the private keys are ordinary software EC keys of the
 * other providers (Conscrypt under Robolectric, else SunEC), so `Signature.getInstance("SHA256withECDSA")`
 * signs with them.
 *
 * Install with [install] before each test (it replaces any earlier copy, e.g. one from another
 * Robolectric sandbox, and starts with no keys); [reset] empties it without reinstalling.
 */
class HostKeyStore : Provider(NAME, "1.0", "Android Keystore stand-in (software P-256 keys)") {
    init {
        service("KeyStore", NAME) { Store() }
        service("KeyPairGenerator", "EC") { Generator() }
        service("KeyFactory", "EC") { Factory() }
    }

    private fun service(type: String, algorithm: String, make: () -> Any) =
        putService(object : Service(this, type, algorithm, "${HostKeyStore::class.java.name}\$$type", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = make()
        })

    /** One stored key. */
    private class Entry(val pair: KeyPair, val spec: KeyGenParameterSpec, val level: Int, val made: Date)

    companion object {
        const val NAME = "AndroidKeyStore"

        /** The level new keys report; SOFTWARE (what they are), or e.g. TRUSTED_ENVIRONMENT to act as a TEE device. */
        @Volatile var securityLevel: Int = KeyProperties.SECURITY_LEVEL_SOFTWARE

        /** Whether StrongBox exists; without it a spec asking for StrongBox fails as on such a device. */
        @Volatile var strongBox: Boolean = false

        private val entries = LinkedHashMap<String, Entry>()

        /** Puts this provider in place of any "AndroidKeyStore" provider, with no keys: a fresh device. */
        @JvmStatic fun install() {
            reset()
            Security.removeProvider(NAME)
            Security.addProvider(HostKeyStore())
        }

        /** Forgets every key and returns to the defaults. */
        @JvmStatic fun reset() {
            synchronized(entries) { entries.clear() }
            securityLevel = KeyProperties.SECURITY_LEVEL_SOFTWARE
            strongBox = false
        }

        private fun entry(alias: String): Entry? = synchronized(entries) { entries[alias] }

        /**
         * Every-use biometric keys need an enrolled strong biometric; the platform refuses the spec
         * otherwise. Outside Robolectric there is no BiometricManager to ask: taken as enrolled.
         */
        private fun strongBiometricEnrolled(): Boolean = runCatching {
            RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)!!
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
        }.getOrDefault(true)
    }

    /** The minimal certificate of a key: only its public key. */
    private class HostCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = throw CertificateEncodingException("the stand-in certificate has no encoding")
        override fun verify(key: PublicKey): Unit = throw UnsupportedOperationException("stand-in certificate")
        override fun verify(key: PublicKey, sigProvider: String?): Unit = throw UnsupportedOperationException("stand-in certificate")
        override fun toString(): String = "stand-in certificate of $key"
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("InputStream not supported")
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entry(alias)?.pair?.private
        override fun engineGetCertificate(alias: String): Certificate? = entry(alias)?.let { HostCertificate(it.pair.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entry(alias)?.let { KeyStore.PrivateKeyEntry(it.pair.private, arrayOf(HostCertificate(it.pair.public))) }
        override fun engineGetCreationDate(alias: String): Date? = entry(alias)?.made
        override fun engineContainsAlias(alias: String): Boolean = entry(alias) != null
        override fun engineAliases(): Enumeration<String> = synchronized(entries) { Collections.enumeration(entries.keys.toList()) }
        override fun engineSize(): Int = synchronized(entries) { entries.size }
        override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = synchronized(entries) {
            entries.entries.firstOrNull { it.value.pair.public == cert.publicKey }?.key
        }

        override fun engineDeleteEntry(alias: String) {
            synchronized(entries) { entries.remove(alias) }
        }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?): Unit =
            throw KeyStoreException("keys are made with KeyPairGenerator and a KeyGenParameterSpec")

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?): Unit =
            throw KeyStoreException("keys are made with KeyPairGenerator and a KeyGenParameterSpec")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate): Unit =
            throw KeyStoreException("no certificate entries")

        override fun engineStore(stream: OutputStream?, password: CharArray?): Unit = throw UnsupportedOperationException("not storable")
    }

    private class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?): Unit =
            throw InvalidParameterException("a KeyGenParameterSpec is required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val s = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
            val curve = s.algorithmParameterSpec
            if (curve != null && (curve !is ECGenParameterSpec || curve.name !in P256)) {
                throw InvalidAlgorithmParameterException("only P-256 is made here: $curve")
            }
            if (s.keySize != -1 && s.keySize != 256) throw InvalidAlgorithmParameterException("only 256-bit keys")
            val everyUse = s.isUserAuthenticationRequired && s.userAuthenticationValidityDurationSeconds <= 0
            if (everyUse && s.userAuthenticationType == KeyProperties.AUTH_BIOMETRIC_STRONG && !strongBiometricEnrolled()) {
                throw InvalidAlgorithmParameterException(IllegalStateException(
                    "At least one biometric must be enrolled to create keys requiring user authentication for every use"))
            }
            spec = s
        }

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            if (s.isStrongBoxBacked && !strongBox) throw StrongBoxUnavailableException("Failed to generate key pair.")
            // Software EC from the other providers, never this one: under Robolectric's Conscrypt mode
            // SunEC's generator cannot even be made, so the first that works serves.
            val pair = Security.getProviders("KeyPairGenerator.EC").filter { it.name != NAME }.firstNotNullOf { p ->
                runCatching {
                    KeyPairGenerator.getInstance("EC", p).apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
                }.getOrNull()
            }
            val level = if (s.isStrongBoxBacked) KeyProperties.SECURITY_LEVEL_STRONGBOX else securityLevel
            synchronized(entries) { entries[s.keystoreAlias] = Entry(pair, s, level, Date()) }
            return pair
        }
    }

    private class Factory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            if (keySpec != KeyInfo::class.java) throw InvalidKeySpecException("only KeyInfo: $keySpec")
            val e = synchronized(entries) { entries.values.firstOrNull { it.pair.private === key || it.pair.public === key } }
                ?: throw InvalidKeySpecException("not a key of this store")
            @Suppress("UNCHECKED_CAST")
            return info(e) as T
        }

        /** What the platform reads back for a key made from [Entry.spec]. */
        private fun info(e: Entry): KeyInfo {
            val s = e.spec
            val secure = e.level != KeyProperties.SECURITY_LEVEL_SOFTWARE
            val auth = s.isUserAuthenticationRequired
            return KeyInfo(
                s.keystoreAlias, secure, KeyProperties.ORIGIN_GENERATED, 256,
                s.keyValidityStart, s.keyValidityForOriginationEnd, s.keyValidityForConsumptionEnd,
                s.purposes, s.encryptionPaddings, s.signaturePaddings,
                if (s.isDigestsSpecified) s.digests else arrayOf(), s.blockModes,
                auth, if (auth) s.userAuthenticationValidityDurationSeconds else 0,
                if (auth) s.userAuthenticationType else 0,
                auth && secure, s.isUserAuthenticationValidWhileOnBody, s.isUnlockedDeviceRequired,
                s.isUserPresenceRequired, auth && s.isInvalidatedByBiometricEnrollment, s.isUserConfirmationRequired,
                e.level, KeyProperties.UNRESTRICTED_USAGE_COUNT,
            )
        }

        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey =
            throw InvalidKeySpecException("keys are made with KeyPairGenerator and a KeyGenParameterSpec")

        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey =
            throw InvalidKeySpecException("keys are made with KeyPairGenerator and a KeyGenParameterSpec")

        override fun engineTranslateKey(key: Key?): Key = throw InvalidKeyException("keys cannot be imported")
    }
}

private val P256 = setOf("secp256r1", "prime256v1", "P-256", "NIST P-256")
