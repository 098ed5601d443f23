package com.melrora.wallet.data

import android.content.Context
import android.app.KeyguardManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import androidx.core.util.AtomicFile
import com.melrora.wallet.kit.security.SecureStore
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Encrypts one value per file under noBackupFilesDir/secure. An AES-GCM key is generated inside
 * AndroidKeyStore; every blob carries its own IV and authentication tag and AtomicFile replaces it
 * atomically.
 *
 * Blob layout: [format][GCM-IV length][GCM-IV][ciphertext+tag]. The logical key is bound as
 * additional authenticated data, so a blob copied to another slot fails to decrypt. Key errors
 * on an unlocked device are reported as keyInvalidated; a locked device never reports them so.
 */
class KeystoreSecureStore(
    context: Context,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : SecureStore {
    /**
     * Blobs stay out of backups, since a restored blob could not be decrypted without its Keystore
     * key on the new device.
     */
    private val directory = File(context.noBackupFilesDir, DIRECTORY)
    private val keyguard = context.applicationContext.getSystemService(KeyguardManager::class.java)
    private val mutex = Mutex()
    private val keyStore by lazy { KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) } }
    /**
     * Set once legacy entries no longer need migration in this process: the legacy alias was absent,
     * the migration pass finished, or the store was cleared.
     */
    private var migrated = false

    /**
     * Migration runs before every read, so legacy blobs are rewritten before they are served; a
     * missing file yields null rather than an error.
     */
    override suspend fun read(key: String): ByteArray? = io {
        migrateLegacyEntries()
        val file = fileFor(key); if (!file.exists()) null else decrypt(key, AtomicFile(file).readFully())
    }

    override suspend fun write(key: String, value: ByteArray) = io {
        // The directory may not exist before the first write.
        directory.mkdirs(); writeBlob(fileFor(key), encrypt(key, value))
    }

    /**
     * AtomicFile.delete also removes any temporary or backup file left by an interrupted write.
     */
    override suspend fun delete(key: String) = io { AtomicFile(fileFor(key)).delete() }

    /**
     * Files left by AtomicFile carry an extra suffix after ".bin", so the suffix filter skips
     * them.
     */
    override suspend fun keys(): Set<String> = io {
        directory.listFiles().orEmpty()
            .filter { it.name.endsWith(".bin") }
            .map { it.name.removeSuffix(".bin") }
            .filter { it.matches(KEY_PATTERN) }
            .toSet()
    }

    override suspend fun clear() = io {
        directory.listFiles().orEmpty().forEach { it.delete() }
        // Remove both the active and the legacy alias.
        for (alias in listOf(KEY_ALIAS, LEGACY_KEY_ALIAS)) {
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
        }
        // Both aliases are gone, so there is nothing left to migrate.
        migrated = true
    }

    private fun writeBlob(target: File, blob: ByteArray) {
        val file = AtomicFile(target)
        val stream = file.startWrite()
        try {
            stream.write(blob)
            file.finishWrite(stream)
        } catch (exception: IOException) {
            // Discards the partial file, so the previous blob remains intact.
            file.failWrite(stream)
            throw exception
        }
    }

    private fun migrateLegacyEntries() {
        // Failures leave migrated false, so the pass is retried on the next read, and the read
        // still goes ahead.
        if (migrated) return
        try {
            migrateLegacyEntriesOnce()
        } catch (exception: IOException) {
        } catch (exception: GeneralSecurityException) {
        }
    }

    /**
     * Re-encrypts every legacy-format blob under the current key. The legacy alias is deleted only
     * when no blob was left behind because of an invalidated key; any other key error stops the pass
     * so it is retried on a later read.
     */
    private fun migrateLegacyEntriesOnce() {
        if (!keyStore.containsAlias(LEGACY_KEY_ALIAS)) {
            migrated = true
            return
        }
        var pending = false
        for (file in directory.listFiles().orEmpty()) {
            val name = file.name.removeSuffix(".bin")
            if (!file.name.endsWith(".bin") || !name.matches(KEY_PATTERN)) continue
            val blob = AtomicFile(file).readFully()
            // Current-format and empty blobs are skipped, so a pass re-run after an interruption
            // only touches what is left.
            if (blob.firstOrNull() != LEGACY_FORMAT) continue
            try {
                val plaintext = decrypt(name, blob)
                try {
                    writeBlob(file, encrypt(name, plaintext))
                } finally {
                    // The plaintext is zeroed whether or not the rewrite succeeded.
                    plaintext.fill(0)
                }
            } catch (exception: SecureStoreException) {
                // A non-invalidation error, such as a locked device, leaves migrated false so the
                // whole pass runs again later.
                if (!exception.keyInvalidated) return
                pending = true
            }
        }
        // Keeps the legacy key while any blob still depends on it.
        if (!pending) keyStore.deleteEntry(LEGACY_KEY_ALIAS)
        migrated = true
    }

    /**
     * Every operation, including migration and the migrated flag, runs under one mutex, so reads
     * and writes never interleave.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(dispatcher) { mutex.withLock { block() } }

    private fun fileFor(key: String): File {
        // The pattern admits no dots or separators, so a key cannot name a file outside the
        // directory.
        require(key.matches(KEY_PATTERN)) { "invalid secure store key" }
        return File(directory, "$key.bin")
    }

    private fun encrypt(key: String, plaintext: ByteArray): ByteArray = guarded {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, secretKey()); updateAAD(key.toByteArray())
        }
        val encrypted = cipher.doFinal(plaintext)
        // With a 12-byte IV, a 10-byte value becomes 2 + 12 + 10 + 16 = 40 bytes.
        byteArrayOf(FORMAT, cipher.iv.size.toByte()) + cipher.iv + encrypted
    }

    private fun decrypt(key: String, blob: ByteArray): ByteArray = guarded {
        // Selects the decryption key by format, so a blob written under the legacy alias is not decrypted under the current one.
        val alias = when (blob.firstOrNull()) {
            FORMAT -> KEY_ALIAS; LEGACY_FORMAT -> LEGACY_KEY_ALIAS
            else -> throw SecureStoreException(false)
        }
        if (blob.size < 2) throw SecureStoreException(false)
        // A length byte above 127 reads as negative and is rejected below.
        val ivLength = blob[1].toInt()
        // An empty value still leaves a full 16-byte tag, so 2 + ivLength + TAG_BYTES is the
        // smallest valid blob.
        if (ivLength <= 0 || blob.size < 2 + ivLength + TAG_BYTES)
            throw SecureStoreException(false)
        val iv = blob.copyOfRange(2, 2 + ivLength)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // A missing key is reported as invalidated; a 128-bit tag length matches TAG_BYTES.
        cipher.init(Cipher.DECRYPT_MODE, existingKey(alias) ?: throw SecureStoreException(true), GCMParameterSpec(128, iv))
        cipher.updateAAD(key.toByteArray())
        // Ciphertext and tag follow the header and the IV.
        cipher.doFinal(blob, 2 + ivLength, blob.size - 2 - ivLength)
    }

    /**
     * SecureStoreException passes through unchanged, so its flag is not reclassified; a missing
     * KeyguardManager counts as unlocked.
     */
    private fun <T> guarded(block: () -> T): T = try {
        block()
    } catch (exception: SecureStoreException) {
        throw exception
    } catch (exception: GeneralSecurityException) {
        throw classify(exception, keyguard?.isDeviceLocked == true)
    }

    private fun existingKey(alias: String): SecretKey? =
        (keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey

    /**
     * The key is created on the first encrypt, not at construction.
     */
    private fun secretKey(): SecretKey = existingKey(KEY_ALIAS) ?: generateKey()

    /** Tries StrongBox first, then the TEE with and, failing that, without the unlocked-device requirement. */
    private fun generateKey(): SecretKey {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return generateKey(strongBox = true, unlockedDeviceRequired = true)
            } catch (exception: StrongBoxUnavailableException) {
                // StrongBox is absent; fall back to the TEE.
            }
        }
        // If the TEE refuses the unlocked-device requirement, the key is created without it and
        // stays usable while locked.
        return try {
            generateKey(strongBox = false, unlockedDeviceRequired = true)
        } catch (exception: GeneralSecurityException) {
            generateKey(strongBox = false, unlockedDeviceRequired = false)
        } catch (exception: IllegalStateException) {
            generateKey(strongBox = false, unlockedDeviceRequired = false)
        }
    }

    private fun generateKey(strongBox: Boolean, unlockedDeviceRequired: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).setRandomizedEncryptionRequired(true)
        // Both options need API 28; on older versions neither is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (strongBox) spec.setIsStrongBoxBacked(true)
            if (unlockedDeviceRequired) spec.setUnlockedDeviceRequired(true)
        }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
            init(spec.build())
        }.generateKey()
    }

    companion object {
        const val DIRECTORY = "secure"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "melrora_wallet_secure_store_v2"
        const val LEGACY_KEY_ALIAS = "melrora_wallet_secure_store_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val FORMAT: Byte = 2
        // Blobs encrypted under the legacy alias; migrateLegacyEntries rewrites them under the current key.
        const val LEGACY_FORMAT: Byte = 1
        const val TAG_BYTES = 16
        /**
         * Also bounds file names to 68 characters, including ".bin".
         */
        val KEY_PATTERN = Regex("[a-z0-9_]{1,64}")

        // Key loss and authentication failures count as an invalidated key only while the device is unlocked.
        fun classify(exception: GeneralSecurityException, locked: Boolean): SecureStoreException = SecureStoreException(
            keyInvalidated = !locked && (
                exception is KeyPermanentlyInvalidatedException ||
                    exception is UnrecoverableKeyException ||
                    exception is AEADBadTagException
                ),
            cause = exception,
        )
    }
}
