// Stand-in for the device's "AndroidKeyStore" security provider, where KeyStoreCipher keeps the key
// pair that encrypts MainApplication's install id; the JVM and Robolectric lack it.
// Software RSA: a KeyStore type "AndroidKeyStore" holding key pairs in memory (per process), and a
// KeyPairGenerator "RSA" that makes a pair with the JVM's own RSA generator and stores it under the
// alias of the spec it was initialized with (KeyGenParameterSpec / KeyPairGeneratorSpec, read through
// their getKeystoreAlias()/getKeySize(), so no Android classes are needed here).
// Call AndroidKeyStoreProvider.install() before MainApplication is created.
package androidkeystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.InvalidAlgorithmParameterException
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

@Suppress("DEPRECATION")
class AndroidKeyStoreProvider : Provider(NAME, 1.0, "Software stand-in for the Android keystore") {

    companion object {
        const val NAME = "AndroidKeyStore"

        private class Entry(val pair: KeyPair, val created: Date)

        /** The "device" keystore: alias to key pair, kept for the life of the process. */
        private val entries: MutableMap<String, Entry> = Collections.synchronizedMap(LinkedHashMap())

        /** Registers the provider unless one named "AndroidKeyStore" is already there. */
        @JvmStatic
        fun install() {
            if (Security.getProvider(NAME) == null) {
                Security.insertProviderAt(AndroidKeyStoreProvider(), Security.getProviders().size + 1)
            }
        }
    }

    init {
        val provider = this
        putService(object : Provider.Service(provider, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StoreSpi()
        })
        putService(object : Provider.Service(provider, "KeyPairGenerator", "RSA", GeneratorSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = GeneratorSpi()
        })
    }

    /** Stands in for the certificate the device keystore makes for a generated pair: carries its public key. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = throw SignatureException("stand-in certificate is not signed")
        override fun verify(key: PublicKey?, sigProvider: String?) = throw SignatureException("stand-in certificate is not signed")
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class StoreSpi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
                throw UnsupportedOperationException("the AndroidKeyStore cannot be written to a stream")
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.pair?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { PublicKeyCertificate(it.pair.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) {
            val publicKey = chain?.firstOrNull()?.publicKey
            if (key !is java.security.PrivateKey || publicKey == null) throw KeyStoreException("needs a private key and its certificate")
            entries[alias] = Entry(KeyPair(publicKey, key), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
                throw KeyStoreException("encoded keys are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
                throw KeyStoreException("certificate entries are not supported")
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? =
                entries.entries.firstOrNull { it.value.pair.public == cert?.publicKey }?.key
    }

    class GeneratorSpi : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 2048
        private var random: SecureRandom? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
                throw InvalidAlgorithmParameterException("the AndroidKeyStore needs a spec naming the alias")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params ?: throw InvalidAlgorithmParameterException("no spec")
            alias = readProperty(spec, "getKeystoreAlias") as? String
                    ?: throw InvalidAlgorithmParameterException("spec without keystore alias: ${spec.javaClass.name}")
            (readProperty(spec, "getKeySize") as? Int)?.takeIf { it > 0 }?.let { keySize = it }
            this.random = random
        }

        override fun generateKeyPair(): KeyPair {
            val name = alias ?: throw IllegalStateException("not initialized")
            // The JVM's own RSA generator (any provider but this one) makes the pair.
            val software = Security.getProviders("KeyPairGenerator.RSA").first { it.name != NAME }
            val generator = KeyPairGenerator.getInstance("RSA", software)
            if (random != null) generator.initialize(keySize, random) else generator.initialize(keySize)
            return generator.generateKeyPair().also { entries[name] = Entry(it, Date()) }
        }

        private fun readProperty(spec: AlgorithmParameterSpec, getter: String): Any? =
                try {
                    spec.javaClass.getMethod(getter).invoke(spec)
                } catch (e: NoSuchMethodException) {
                    null
                }
    }
}
