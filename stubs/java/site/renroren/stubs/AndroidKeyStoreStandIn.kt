// Stand-in (tests and the start command only) for the device's Android keystore: a JCA provider named
// "AndroidKeyStore" with its KeyStore and AES KeyGenerator, as EncryptedDeviceStore uses them. Keys are
// generated from a KeyGenParameterSpec and kept in this JVM's memory under their alias (a device keeps
// them in secure hardware); Cipher work is done by the JDK's own AES/GCM.
package site.renroren.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Registers a provider whose KeyStore and AES KeyGenerator share one alias map, so a key generated
 * here can be read back through any KeyStore instance of this provider.
 */
object AndroidKeyStoreStandIn {
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Registers the provider once per JVM (after the JDK's own, so plain lookups are unchanged). */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(Keystore())
    }

    private const val NAME = "AndroidKeyStore"

    private class Keystore : Provider(NAME, "1.0", "Stand-in for the Android keystore") {
        init {
            putService(Spi(this, "KeyStore", NAME) { Store() })
            putService(Spi(this, "KeyGenerator", "AES") { Generator() })
        }
    }

    private class Spi(provider: Provider, type: String, algorithm: String, private val create: () -> Any) :
        Provider.Service(provider, type, algorithm, "site.renroren.stubs.AndroidKeyStoreStandIn", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("Only secret keys are kept")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Imported key material is not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are not supported")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The Android keystore cannot be exported")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "The Android keystore loads from the device only" }
        }
    }

    /** Like the device's generator it needs a KeyGenParameterSpec, whose alias names the stored key. */
    private class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialised" }
            val bits = spec.keySize.takeIf { it > 0 } ?: 256
            require(bits in setOf(128, 192, 256)) { "Unsupported AES key size" }
            // The key is a SecretKeySpec whose raw bytes can be read, unlike a device keystore
            // key, whose encoded form is null. The spec's purposes, block modes and paddings are
            // neither checked nor kept, so any cipher may use the key, while the device refuses
            // uses outside them.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }
}
