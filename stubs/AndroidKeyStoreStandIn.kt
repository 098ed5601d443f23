// Stands in for the Android keystore (a device; Robolectric has none): a plain JCA provider named "AndroidKeyStore"
// offering a KeyStore and an AES KeyGenerator that takes KeyGenParameterSpec, with the keys held in memory as plain
// AES keys (the Cipher itself comes from the JVM's providers). data/KeystoreSecureStore and data/KeystoreBiometricKey
// run through it unchanged once install() has registered it (test set-up or the start); remove() unregisters it and
// drops the keys, since java.security.Security is JVM-wide and outlives a Robolectric sandbox.
package com.melrora.wallet.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "in-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.$NAME", StandInKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGeneratorSpi::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(LinkedHashMap())

        fun install() {
            remove()
            Security.insertProviderAt(AndroidKeyStoreStandIn(), 1)
        }

        fun remove() {
            Security.removeProvider(NAME)
            keys.clear()
        }
    }
}

class StandInKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the current time on every call, whereas Android's keystore gives the time the entry
     * was created.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    // The default getEntry(alias, null) would ask for a password.
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
    override fun engineEntryInstanceOf(alias: String, entryClass: Class<out KeyStore.Entry>) =
        alias in keys && entryClass.isAssignableFrom(KeyStore.SecretKeyEntry::class.java)
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        require(stream == null)
    }
}

class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("needs KeyGenParameterSpec")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("expected KeyGenParameterSpec, got $params")
        random?.let { this.random = it }
    }
    override fun engineGenerateKey(): SecretKey {
        val s = checkNotNull(spec) { "not initialised" }
        // Only the alias and size are read from the spec. Purposes, block modes and
        // user-authentication settings are ignored, which Android's keystore enforces. The key's
        // bytes are readable, whereas an Android keystore key does not expose them.
        val key = SecretKeySpec(ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also(random::nextBytes), "AES")
        AndroidKeyStoreStandIn.keys[s.keystoreAlias] = key
        return key
    }
}
