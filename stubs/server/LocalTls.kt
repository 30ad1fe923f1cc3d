// A stand-in for a server's TLS identity: a self-signed P-256 certificate for 127.0.0.1 and localhost that this JVM trusts.
package com.galteno.stubs.server

import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.ExtensionsGenerator
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import java.io.File
import java.math.BigInteger
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * A key and its self-signed certificate (SAN IP 127.0.0.1 and DNS localhost). [context] serves it and,
 * as a client, trusts it together with the JDK's own roots; [trust] makes that context the JVM's default,
 * so the phone's HttpURLConnection-based client accepts the local server.
 */
class LocalTls private constructor(private val key: PrivateKey, val certificate: X509Certificate) {
    /** Serves [certificate] and trusts it beside the JDK's roots. */
    val context: SSLContext = SSLContext.getInstance("TLS").apply {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store(withKey = true), PASSWORD.toCharArray())
        val jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        jdk.init(null as KeyStore?)
        val roots = store(withKey = false)
        jdk.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }
            .forEachIndexed { i, c -> roots.setCertificateEntry("jdk$i", c) }
        val trusts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trusts.init(roots)
        init(keys.keyManagers, trusts.trustManagers, SecureRandom())
    }

    /** Every default TLS client of this JVM trusts the certificate from now on. */
    fun trust() {
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    /** A PKCS12 store with the key ("server") and the certificate ("local"); it also serves as a trust store. */
    private fun store(withKey: Boolean): KeyStore = KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setCertificateEntry("local", certificate)
        if (withKey) setKeyEntry("server", key, PASSWORD.toCharArray(), arrayOf(certificate))
    }

    /** Writes the store to [file], for another JVM's `-Djavax.net.ssl.trustStore`. */
    fun save(file: File) = file.outputStream().use { store(withKey = true).store(it, PASSWORD.toCharArray()) }

    companion object {
        /** The store's password, also for `-Djavax.net.ssl.trustStorePassword`. */
        const val PASSWORD = "changeit"

        /** One identity per JVM, trusted as soon as it is first used. */
        val shared: LocalTls by lazy { make().also { it.trust() } }

        /** The identity kept in [file], made and kept there when the file does not exist yet; trusted at once. */
        fun at(file: File): LocalTls {
            val tls = if (file.exists()) {
                val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
                LocalTls(ks.getKey("server", PASSWORD.toCharArray()) as PrivateKey, ks.getCertificate("server") as X509Certificate)
            } else {
                make().also { it.save(file) }
            }
            return tls.also { it.trust() }
        }

        /** A fresh key pair and its certificate, valid from a day ago for ten years. */
        fun make(): LocalTls {
            val pair = JcaP256.newKeyPair()
            val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
            val name = X500Name("CN=localhost")
            val now = System.currentTimeMillis()
            val names = GeneralNames(
                arrayOf(GeneralName(GeneralName.dNSName, "localhost"), GeneralName(GeneralName.iPAddress, "127.0.0.1")),
            )
            val tbs = V3TBSCertificateGenerator().run {
                setSerialNumber(ASN1Integer(BigInteger(63, SecureRandom())))
                setIssuer(name)
                setSubject(name)
                setStartDate(Time(Date(now - 86_400_000L)))
                setEndDate(Time(Date(now + 3_650L * 86_400_000L)))
                setSignature(algorithm)
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
                setExtensions(ExtensionsGenerator().apply { addExtension(Extension.subjectAlternativeName, false, names) }.generate())
                generateTBSCertificate()
            }
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(pair.private)
                update(tbs.getEncoded("DER"))
                sign()
            }
            val der = DERSequence(ASN1EncodableVector().apply { add(tbs); add(algorithm); add(DERBitString(signature)) }).encoded
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
            return LocalTls(pair.private, cert)
        }
    }
}
